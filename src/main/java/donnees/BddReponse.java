package donnees;

/**
 * Answer of a Bdd lookup: the entry's id and its type (1 a file, 2 a directory).
 */
public record BddReponse(int id, int type) {
}
