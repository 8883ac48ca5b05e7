/*
 * Holder for two public int fields, droits and derniere_Modif, set by the constructor in that
 * order.
 */
package donnees;

public class AttrD {

	public int droits, derniere_Modif;
	
	public AttrD(int d,int m)
	{
		droits = d;
		derniere_Modif=m;
	}
	
}
