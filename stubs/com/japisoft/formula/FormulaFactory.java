/*
 * Stand-in for the formula library com.japisoft.formula, which is not available. It makes
 * formulas whose evaluation is handed on to Apache Commons JEXL, so expressions use JEXL's
 * syntax.
 */
package com.japisoft.formula;

public class FormulaFactory {
	private static final FormulaFactory instance = new FormulaFactory();

	public static FormulaFactory getInstance() {
		return instance;
	}

	public Formula getNewFormula(String p_expression) {
		return new Formula(p_expression);
	}
}
