/*
 * Resolves formula symbols and functions: only the symbol "NaN" is known and maps to Double.NaN,
 * any other symbol throws SymbolResolverException, and every function lookup returns null.
 */
package PrireDex.Workflow.Activity;

import com.japisoft.formula.FunctionResolver;
import com.japisoft.formula.ListOfArgument;
import com.japisoft.formula.SymbolResolver;
import com.japisoft.formula.SymbolResolverException;
import com.japisoft.formula.Variant;

public class NaNResolver implements SymbolResolver, FunctionResolver {
	public Variant getValue( String symbol ) {
		if ( "NaN".equals( symbol ) ) {
			return new Variant( Double.NaN );
		}
		
		throw new SymbolResolverException( "Unknown " + symbol );
	}
	
	public Variant getValue(String function, ListOfArgument args) {
		return null;
	}
}
