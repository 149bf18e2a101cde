/*
 * Stand-in for the maker's utility library (PrireDex.PeakPerformance.Utility.Collections), which
 * is not available. A map that keeps insertion order and is also read and trimmed by position.
 * Null keys and values are allowed; putting a key again keeps its place.
 */
package PrireDex.PeakPerformance.Utility.Collections;

import java.util.ArrayList;
import java.util.HashMap;

public class ListHashMap<K, V> {
	private final ArrayList<K> keys = new ArrayList<K>();
	private final HashMap<K, V> values = new HashMap<K, V>();

	public V put(K p_key, V p_value) {
		if (!values.containsKey(p_key)) {
			keys.add(p_key);
		}
		return values.put(p_key, p_value);
	}

	public V get(K p_key) {
		return values.get(p_key);
	}

	public V get(int p_index) {
		return values.get(keys.get(p_index));
	}

	public V remove(int p_index) {
		return values.remove(keys.remove(p_index));
	}

	public int size() {
		return keys.size();
	}
}
