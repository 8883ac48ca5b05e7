/*
 * Holder for four public int fields, set by the constructor in the order droits, taille,
 * date_creation, derniere_Modif.
 */
package donnees;

public class AttrF {
	
	public int droits, taille, date_creation, derniere_Modif;

	
	public AttrF(int d,int t ,int c,int m)
	{
		droits = d;
		taille = t;
		date_creation=c;
		derniere_Modif = m;
	}
}
