package LormeNex;

/**
 * An operand of an expression; every concrete node of the SQL tree is a term.
 */
abstract class Term extends Expr {
}
