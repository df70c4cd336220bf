package LormeNex;

/**
 * The parameters of a meta query statement.
 */
class ParamList extends ParameterList {
}
