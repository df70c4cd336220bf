package LormeNex;

/**
 * Rewrites a meta query for the driver's own engine: each asys_X table becomes sys_X.
 */
class ServerSideRewriter extends MetaQueryRewriter {
	private final ConnectionProperties source;

	ServerSideRewriter(ConnectionProperties source) {
		this.source = source;
	}

	@Override
	String rewrite(String query) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
