package LormeNex;

import java.util.List;

/**
 * A connection that locks tables for the rest of its transaction.
 */
interface LockableConnection {
	void lockTables(List<TableRef> tables, int mode) throws Exception;

	/**
	 * It takes no table list, so callers cannot release only some of the locked tables.
	 */
	void unlockTables() throws Exception;
}
