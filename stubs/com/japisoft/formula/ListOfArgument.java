/*
 * Stand-in for the formula library com.japisoft.formula, which is not available. The arguments of
 * a function call; JEXL evaluation does not pass any.
 */
package com.japisoft.formula;

public class ListOfArgument {
}
