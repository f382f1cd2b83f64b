/*
 * Stand-in for Adobe AIR's FREObject (com.adobe.fre), which no package registry serves. It holds
 * the one string value that the extensions read and return.
 */
package com.adobe.fre;

public class FREObject {
    private final String value;

    private FREObject(String value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public String getAsString() {
        return value;
    }
}
