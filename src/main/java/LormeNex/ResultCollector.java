package LormeNex;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the indexes read from the cache.
 */
class ResultCollector {
	private final List<IndexInfo> items = new ArrayList<IndexInfo>();

	void add(IndexInfo info) {
		items.add(info);
	}

	IndexInfo[] toArray() {
		// A new array, in the order the indexes were added.
		return items.toArray(new IndexInfo[0]);
	}
}
