/*
 * Stand-in for the formula library com.japisoft.formula, which is not available. The arguments of
 * a function call.
 */
package com.japisoft.formula;

import java.util.ArrayList;

public class ListOfArgument extends ArrayList<Variant> {
	private static final long serialVersionUID = 1L;
}
