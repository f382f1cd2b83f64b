/*
 * Converts JSON object text into nested HashMaps, ArrayLists and plain values, and a HashMap back
 * into JSON text. fromJson passes the parsed root to toMap, which sends every value through
 * toValue, and toValue recurses into nested objects and arrays.
 */
package com.gardaza.ane.java;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * JSON text to and from HashMap. Nested objects become HashMap, arrays ArrayList, whole numbers
 * Integer or Long.
 */
public class Hashon {
	public static Hashon createInstance() {
		return new Hashon();
	}

	/** Null when the text is not a JSON object. */
	public HashMap<String, Object> fromJson(String json) {
		try {
			return toMap(new JSONObject(json));
		} catch (Exception e) {
			LogHelper.e("Hashon", "fromJson() error=" + e.toString());
			return null;
		}
	}

	public String fromHashMap(HashMap<String, Object> map) {
		return new JSONObject(map).toString();
	}

	private static HashMap<String, Object> toMap(JSONObject object) throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toValue(object.get(key)));
		}
		return map;
	}

	private static Object toValue(Object value) throws Exception {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toValue(array.get(i)));
			}
			return list;
		}
		// JSONObject.NULL becomes a Java null, so a key that holds JSON null stays in the map with
		// a null value instead of being dropped.
		return value == JSONObject.NULL ? null : value;
	}
}
