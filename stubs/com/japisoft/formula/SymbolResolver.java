/*
 * Stand-in for the formula library com.japisoft.formula, which is not available. Gives the value
 * of a symbol the formula does not hold, or throws SymbolResolverException.
 */
package com.japisoft.formula;

public interface SymbolResolver {
	Variant getValue(String p_symbol);
}
