/*
 * Stand-in for the formula library com.japisoft.formula, which is not available. Thrown by a
 * resolver for a symbol it does not know.
 */
package com.japisoft.formula;

public class SymbolResolverException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SymbolResolverException(String p_message) {
		super(p_message);
	}
}
