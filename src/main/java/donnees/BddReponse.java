package donnees;

/**
 * Answer of a Bdd lookup: the entry's id and its type (Type.FICHIER or Type.DOSSIER).
 */
public record BddReponse(int id, int type) {
}
