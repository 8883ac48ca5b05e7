/*
 * Two integer constants, FICHIER and DOSSIER, with the distinct values 1 and 2.
 */
package constantes;

public class Type {

	public static final int FICHIER =1;
	public static final int DOSSIER = 2;
	
}
