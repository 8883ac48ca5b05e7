/*
 * Plain record of file metadata kept in public fields. The no-argument constructor sets the
 * numbers to 0 and the strings to "", so its toString output shows no null. The full constructor
 * copies its nine arguments as given.
 */
package donnees;

public class Fichier {

	public int id_fic, rep_parent, taille, id_proprietaire, droits;
	public String nom, type, date_creation, derniere_modif;

	public Fichier()
	{
		id_fic=0;
		rep_parent=0;
		taille=0;
		id_proprietaire=0;
		nom="";
		droits=0;
		type="";
		date_creation="";
		derniere_modif="";
	
	}
	
	public Fichier(int ID , int repParent , int size , int idProprietaire , String nomf , int droitsf , String typef , String dateCreationf , String derniereModif)
	{
		id_fic = ID;
		rep_parent = repParent;
		taille = size;
		id_proprietaire = idProprietaire;
		nom = nomf;
		droits = droitsf;
		type = typef;
		date_creation = dateCreationf;
		derniere_modif = derniereModif;
	}
	
	public String toString()
	{
		String s = "Fichier -->" ;
		
		// Produces a single line; "Fichier -->" is followed directly by "id_fic: " with no space.
		s+="id_fic: "+id_fic+" rep_parent: "+rep_parent+" taille: "+taille+" id_proprietaire: "+id_proprietaire+" nom: "+nom+" droits: "+droits+" type: "+type+" date_creation: "+date_creation+" derniere_modif: "+derniere_modif;
		
		return s;
	}
}
