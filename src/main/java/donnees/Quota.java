/*
 * Pair of public ints, taille and taille_max, set by the constructor in that order.
 */
package donnees;

public class Quota {

	public int taille;
	public int taille_max;
	
	public Quota(int t, int m)
	{
		taille = t;
		taille_max = m;
	}
}
