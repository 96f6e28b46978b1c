/*
 * Shared mutable list holding one country code in both upper and lower case.
 */
package tct.datahub.config;

import java.util.ArrayList;

public class CountryCodes {
    public final static ArrayList<String> codes = new ArrayList<>();

    static {
        codes.add("RU");
        codes.add("ru");
    }

    public static ArrayList<String> getCodes() {
        return codes;
    }
}
