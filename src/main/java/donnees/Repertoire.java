/*
 * Directory node in a tree. It holds its own metadata, its child directories in listeRep, its
 * files in listeFichier, and a direct reference to its parent node alongside the numeric
 * idRepParent. ajouterFichier and ajouterSousRep only append to the lists; neither sets the
 * child's parent reference, so both links have to be set separately. toString walks the subtree,
 * printing files first and then subdirectories.
 */
package donnees;

import java.util.ArrayList;
import java.util.List;

public class Repertoire {

	public int idRep , idRepParent;
	public int idProprietaire;
	public String nom;
	public String derniereModif;
	public int droits;
	public int id_groupe;
	/**
	 * Both lists are created at field initialisation, so either constructor starts with empty
	 * children.
	 */
	public List<Repertoire> listeRep =  new ArrayList<Repertoire>();
	public List<Fichier> listeFichier = new ArrayList<Fichier>();
	public Repertoire repParent;
	
	public Repertoire()
	{
		idRep = 0;
		idRepParent = 0;
		nom="";
		droits = 0;
		idProprietaire = 0;
		derniereModif ="";
		id_groupe =0;
		// A null repParent means no parent node is linked; parent() then returns null.
		repParent =null;
	}
	
	public Repertoire(int id_rep,int rep_parent,String nom,int droits,int proprietaire,String derniere_modif,int id_groupe,Repertoire repParent)
	{
		idRep=id_rep;
		idRepParent=rep_parent;
		this.nom=nom;
		this.droits=droits;
		idProprietaire=proprietaire;
		derniereModif=derniere_modif;
		this.id_groupe=id_groupe;
		this.repParent = repParent;
	}
	
	public String toString()
	{
		String s = "(Repertoire) " ;
		s+="idRep: "+idRep;
		s+=" idRepParent: "+idRepParent;
		s+=" idProprietaire: "+idProprietaire;
		s+=" nom: "+nom;
		s+=" derniereModif: "+derniereModif;
		s+=" droits: "+droits;
		s+=" id_groupe: "+id_groupe;
		for(Fichier f : listeFichier)
		{
			s+="\n"+f.toString();
		}
		// Each child's text repeats its own files and children, so the output covers the whole
		// subtree, one node per line.
		for(Repertoire sr : listeRep)
		{
			s+="\n"+sr.toString();
		}
		
		return s;
	}
	
	public void ajouterFichier(Fichier fichier)
	{
		this.listeFichier.add(fichier);
	}
	
	/**
	 * Appends without checking for duplicates and leaves sousRep.repParent unchanged.
	 */
	public void ajouterSousRep(Repertoire sousRep)
	{
		this.listeRep.add(sousRep);
	}
	
	public Repertoire parent()
	{
		return this.repParent;
	}

}
