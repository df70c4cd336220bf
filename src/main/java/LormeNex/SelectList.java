package LormeNex;

/**
 * The items of a SELECT.
 */
class SelectList extends ExprList<SelectItem> {
}
