/*
 * Supplies the forward target that serves /index.html for the root.
 */
package app.api;

public class IndexPage {

    public String getViewPath() {
        return "forward:/index.html";
    }
}
