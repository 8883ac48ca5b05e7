/*
 * Directory tree node with the same metadata fields as Repertoire but no parent reference. Its
 * child directories are SousRep instances in listeRep, and its files are in listeFichier; both
 * lists are filled only by appending through ajouterSousRep and ajouterFichier. toString prints
 * the node's own fields, then each file, then each subdirectory recursively, one per line. The
 * no-argument constructor sets numbers to 0 and strings to "".
 */
package donnees;

import java.util.ArrayList;
import java.util.List;

public class SousRep {

	public int idRep , idRepParent;
	public int idProprietaire, droits, id_groupe;
	public String nom, derniereModif;
	/**
	 * Both lists are initialised at declaration, so either constructor starts with empty children.
	 */
	public List<SousRep> listeRep = new ArrayList<SousRep>();
	public List<Fichier> listeFichier = new ArrayList<Fichier>();
	
	public SousRep()
	{
		idRep = 0;
		idRepParent = 0;
		idProprietaire = 0;
		nom="";
		derniereModif = "";
		droits = 0;
		id_groupe =0;
	}
	
	public void ajouterFichier(Fichier fichier)
	{
		this.listeFichier.add(fichier);
	}
	
	public void ajouterSousRep(SousRep sousRep)
	{
		this.listeRep.add(sousRep);
	}
	
	/**
	 * The argument order differs from the field declarations: idProprietaire comes before nom, and
	 * droits comes after derniereModif.
	 */
	public SousRep(int idRep,int idRepParent,int idProprietaire,String nom,String derniereModif,int droits,int id_groupe)
	{
		this.idRep=idRep;
		this.idRepParent=idRepParent;
		this.idProprietaire = idProprietaire;
		this.nom=nom;
		this.derniereModif=derniereModif;
		this.droits=droits;
		this.id_groupe = id_groupe;
	}
	
	public String toString()
	{
		String s = "SousRep -->";
		
		s+="idRep: "+idRep;
		s+=" idRepParent: "+idRepParent;
		s+=" idProprietaire: "+idProprietaire;
		s+=" nom: "+nom;
		s+=" derniereModif: "+derniereModif;
		s+=" droits: "+droits;
		s+=" id_groupe: "+id_groupe;
		
		for(Fichier f : this.listeFichier)
		{
			s+="\n"+f.toString();
		}
		
		// Recursion covers the whole subtree below this node.
		for(SousRep sr : this.listeRep)
		{
			s+="\n"+sr.toString();
		}
		
		
		return s;
	}
	
}
