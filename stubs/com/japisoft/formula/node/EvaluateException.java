/*
 * Stand-in for the formula library com.japisoft.formula, which is not available. Thrown when an
 * expression cannot be evaluated.
 */
package com.japisoft.formula.node;

public class EvaluateException extends Exception {
	private static final long serialVersionUID = 1L;

	public EvaluateException(String p_message) {
		super(p_message);
	}
}
