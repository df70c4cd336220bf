package LormeNex;

/**
 * A node of the SQL tree, under the name the metadata cache uses; every node is an {@link Expr}.
 */
abstract class Expression implements QueryTarget {
}
