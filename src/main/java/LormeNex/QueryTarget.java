package LormeNex;

/**
 * A part of a statement that inputs can be read from, such as a WHERE condition.
 */
interface QueryTarget {
}
