/*
 * Holds string constants naming native methods; each constant's value is exactly its own field
 * name.
 */
package com.gardaza.screenrecoder;

public class NativeMethodName {
	public static final String helloWorld = "helloWorld";
	public static final String helloWorldAsync = "helloWorldAsync"; // 异步提示
	public static final String startRecord = "startRecord";
	public static final String stopRecord = "stopRecord";
}
