/*
 * An unchecked exception that carries a numeric code for the script, such as 1400 or 1401 for bad
 * arguments.
 */
package com.solvavo.vm;

/**
 * An error thrown to the script, with its error code.
 */
public class LuaError extends RuntimeException {

	public final int code;

	public LuaError(String message, int code) {
		super(message);
		this.code = code;
	}
}
