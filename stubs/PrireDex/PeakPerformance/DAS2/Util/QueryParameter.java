/*
 * Stand-in for the maker's data-access library (PrireDex.PeakPerformance.DAS2), which is not
 * available. Named query values, kept in the order they are put; DAS2 binds them in that order.
 */
package PrireDex.PeakPerformance.DAS2.Util;

import java.util.LinkedHashMap;

public class QueryParameter extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
