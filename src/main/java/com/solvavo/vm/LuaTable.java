/*
 * A HashMap with keys of any type, whose getTable reads absent keys as nil.
 */
package com.solvavo.vm;

import java.util.HashMap;

/**
 * A script table, filled by the script engine.
 */
public class LuaTable extends HashMap<Object, Object> {

	// A missing key reads as the script's nil
	public Object getTable(Object key) {
		// A key that is stored with a null value still gives null, because getOrDefault falls back
		// only for absent keys.
		return getOrDefault(key, LuaNil.nil);
	}
}
