package LormeNex;

/**
 * Returns the zero-based index of the first argument within the value, searching from an optional start index.
 */
public class IndexOfFunction extends AbstractFunction implements ScalarFunction{
	/* constructors */

	public IndexOfFunction() {
		super();
	}

	/* methods */
	@Override
	public String evaluate(String val, String[] args) throws MailChimpException {
		if(args.length < 1)
			throw new MailChimpException(StringUtil.nameOf(this), "You must set at least one parameter.");

		int start = 0;
		if(args.length > 1) {
			start = StringUtil.parseIntOr(args[1], 0);
		}
		// The start index is clamped to between 0 and length-1. For "abc", a start of 10 becomes
		// 2, and -4 becomes 0. For an empty value, min gives -1 and max then gives 0. An
		// unparsable start counts as 0.
		start = Math.min(start, (val.length() - 1));
		start = Math.max(start, 0);

		return StringUtil.intToString(val.indexOf(args[0], start));
	}
}
