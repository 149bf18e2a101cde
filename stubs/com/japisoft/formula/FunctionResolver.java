/*
 * Stand-in for the formula library com.japisoft.formula, which is not available. Gives the value
 * of a function call; JEXL evaluation does not consult it.
 */
package com.japisoft.formula;

public interface FunctionResolver {
	Variant getValue(String p_function, ListOfArgument p_arguments);
}
