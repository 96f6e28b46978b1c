/*
 * Reports the SDK as enabled unconditionally, without checking anything.
 */
package tct.datahub.config;

public class SdkSwitch {
    public static boolean isEnabled() {
        return true;
    }
}
