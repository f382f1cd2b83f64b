/*
 * Stand-in for Adobe AIR's FREExtension (com.adobe.fre), which no package registry serves.
 */
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
