/*
 * Sets out what a script API library provides: its namespace, and one dispatch method that maps a
 * function name and arguments to an array of results.
 */
package com.solvavo.libintf;

/**
 * A library of script APIs. The script engine calls execute with a function name of the namespace.
 */
public abstract class JSLibrary {

	public abstract String getNameSpace();

	public abstract Object[] execute(String functionName, Object[] args);
}
