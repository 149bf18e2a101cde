/*
 * Stand-in for the formula library com.japisoft.formula, which is not available. The value of an
 * evaluation or of a resolved symbol.
 */
package com.japisoft.formula;

public class Variant {
	private final Object value;

	public Variant(double p_value) {
		value = p_value;
	}

	Variant(Object p_value) {
		value = p_value;
	}

	Object getValue() {
		return value;
	}

	public String getStringValue() {
		return String.valueOf(value);
	}
}
