/*
 * Response holding a code and a fixed table of name and value string pairs, sized to nbParam rows
 * by the constructor. Each row is filled by setParam at index num. get scans the rows in order and
 * returns the value of the first row whose name matches, or null if none does. Because get calls
 * equals on each stored name, every row before a match must already be set.
 */
package donnees;

public class Reponse {
	private int code;
	private String[][] parametres;

	public Reponse(int nbParam)
	{
		parametres= new String[nbParam][2];
	}
	
	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
	
	public String get(String nom){
		for(int i=0;i<parametres.length;i++)
			  if(parametres[i][0].equals(nom))
				  return parametres[i][1];
			  return null;
	}

	/**
	 * num must be between 0 and nbParam - 1, or the array access throws.
	 */
	public void setParam(String nom, String valeur, int num) {
		parametres[num][0]=nom;
		parametres[num][1]=valeur;
	}
	
	/**
	 * Rows that were never set print "null" for both name and value.
	 */
	public String toString()
	{
		String retour="";
		
		retour="Code erreur : "+code+"\n";
		
		for(int i=0;i<parametres.length;i++)
		{
			retour+="Nom : "+parametres[i][0]+" | valeur : "+parametres[i][1]+"\n";
		}
		return retour;
	}
}
