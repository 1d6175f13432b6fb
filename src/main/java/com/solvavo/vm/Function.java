/*
 * Lets Java code call a script function with an argument array and get its results.
 */
package com.solvavo.vm;

/**
 * A script function value, as handed to an API.
 */
public interface Function {

	Object[] execute(Object[] args);
}
