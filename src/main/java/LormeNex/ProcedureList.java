/*
 * Gives indexed access to the name, catalog and schema of each listed procedure; an index outside
 * 0 to size()-1 throws from the list.
 */
package LormeNex;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored procedures of the source.
 */
class ProcedureList {
	private final List<ProcedureInfo> items = new ArrayList<ProcedureInfo>();

	int size() {
		return items.size();
	}

	String getName(int i) {
		return items.get(i).getName();
	}

	String getCatalog(int i) {
		return items.get(i).getCatalog();
	}

	String getSchema(int i) {
		return items.get(i).getSchema();
	}
}
