/*
 * Holds the name, source paths and destination of an archive request; the fields are public, so
 * they can be read or set without the accessors.
 */
package app.model;

public class ArchiveRequest {

    public String name;
    public String[] paths;
    public String destination;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPaths(String[] paths) {
        this.paths = paths;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String[] getPaths() {
        return paths;
    }

    public String getDestination() {
        return destination;
    }
}
