package LormeNex;

/**
 * The literal kinds under the name the metadata cache uses.
 */
class SqlType extends LiteralType {
}
