package LormeNex;

/**
 * Moves element indexes in names to another ordinal base.
 */
class IndexOffsets {
	/**
	 * A name part made only of digits is an element index; with a base above 0 it becomes index +
	 * base in a new name. Any other name, or a base of 0 or less, returns the same instance.
	 */
	static ObjectName offsetName(ObjectName name, int ordinalBase) {
		if (name == null || ordinalBase <= 0)
			return name;
		String[] parts = name.getParts().clone();
		boolean changed = false;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null && parts[i].matches("\\d+")) {
				parts[i] = String.valueOf(Long.parseLong(parts[i]) + ordinalBase);
				changed = true;
			}
		}
		return changed ? new ObjectName(parts) : name;
	}
}
