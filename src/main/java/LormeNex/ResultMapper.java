package LormeNex;

/**
 * Maps a statement's rows to a {@link QueryResult}, the rows kept as the engine gives them.
 */
class ResultMapper {
}
