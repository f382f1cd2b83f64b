/*
 * Stand-in for Adobe AIR's FREFunction (com.adobe.fre), which no package registry serves.
 */
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
