/*
 * Stand-in for the formula library com.japisoft.formula, which is not available. One expression
 * with its symbols; evaluate hands it to Apache Commons JEXL. A symbol is looked up first among
 * the values set on the formula, then in the added resolvers in order.
 */
package com.japisoft.formula;

import com.japisoft.formula.node.EvaluateException;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;

public class Formula {
	private static final JexlEngine engine = new JexlBuilder().strict(true).silent(false).create();
	private final String expression;
	private final HashMap<String, Object> symbols = new HashMap<String, Object>();
	private final ArrayList<SymbolResolver> resolvers = new ArrayList<SymbolResolver>();

	Formula(String p_expression) {
		expression = p_expression;
	}

	public void setSymbolValue(String p_name, long p_value) {
		symbols.put(p_name, p_value);
	}

	public void setSymbolValue(String p_name, double p_value) {
		symbols.put(p_name, p_value);
	}

	public void setSymbolValue(String p_name, boolean p_value) {
		symbols.put(p_name, p_value);
	}

	public void setSymbolValue(String p_name, String p_value) {
		symbols.put(p_name, p_value);
	}

	public void addSymbolResolver(SymbolResolver p_resolver) {
		resolvers.add(p_resolver);
	}

	public Variant evaluate() throws EvaluateException {
		try {
			return new Variant(engine.createExpression(expression).evaluate(new Context()));
		} catch (RuntimeException e) {
			throw new EvaluateException(expression + " : " + e.getMessage());
		}
	}

	private class Context implements JexlContext {
		@Override
		public boolean has(String p_name) {
			return symbols.containsKey(p_name) || resolve(p_name) != null;
		}

		@Override
		public Object get(String p_name) {
			if (symbols.containsKey(p_name)) {
				return symbols.get(p_name);
			}
			Variant l_value = resolve(p_name);
			return l_value == null ? null : l_value.getValue();
		}

		@Override
		public void set(String p_name, Object p_value) {
			symbols.put(p_name, p_value);
		}

		private Variant resolve(String p_name) {
			for (SymbolResolver l_resolver : resolvers) {
				try {
					return l_resolver.getValue(p_name);
				} catch (SymbolResolverException e) {
					// not this resolver's symbol
				}
			}
			return null;
		}
	}
}
