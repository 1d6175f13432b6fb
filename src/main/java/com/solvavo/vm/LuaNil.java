/*
 * A single instance stands for nil; the private constructor keeps it the only one, so compare it
 * with ==.
 */
package com.solvavo.vm;

/**
 * The script's nil.
 */
public final class LuaNil {

	public static final LuaNil nil = new LuaNil();

	private LuaNil() {
	}
}
