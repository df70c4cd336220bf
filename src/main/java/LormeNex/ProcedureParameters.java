/*
 * Gives indexed access to the fields of each listed parameter under other names: getDirection
 * reads the parameter's type, getOrdinal its index and getProcedureName its procedure.
 */
package LormeNex;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a stored procedure.
 */
class ProcedureParameters {
	private final List<ProcedureParamInfo> items = new ArrayList<ProcedureParamInfo>();

	int size() {
		return items.size();
	}

	String getId(int i) {
		return items.get(i).getId();
	}

	/**
	 * The direction code comes from ProcedureParamInfo.getType, not getDataType.
	 */
	int getDirection(int i) {
		return items.get(i).getType();
	}

	String getCatalog(int i) {
		return items.get(i).getCatalog();
	}

	String getSchema(int i) {
		return items.get(i).getSchema();
	}

	String getProcedureName(int i) {
		return items.get(i).getProcedure();
	}

	String getParameterName(int i) {
		return items.get(i).getName();
	}

	int getOrdinal(int i) {
		return items.get(i).getIndex();
	}

	int getDataType(int i) {
		return items.get(i).getDataType();
	}
}
