package LormeNex;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the procedure parameters read from the cache.
 */
class ParamCollector {
	private final List<ProcedureParamInfo> items = new ArrayList<ProcedureParamInfo>();

	void add(ProcedureParamInfo info) {
		items.add(info);
	}

	ProcedureParamInfo[] toArray() {
		// Returns a new array in insertion order; later adds do not change it.
		return items.toArray(new ProcedureParamInfo[0]);
	}
}
