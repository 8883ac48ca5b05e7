/*
 * In-memory list of BddContent entries, searched linearly in insertion order, where every lookup
 * returns the first match. Entries can be found by path and nom, by path alone, or by id. add does
 * not check for duplicates. ouvre and ferme set the inUse flag of every entry with a given id.
 * truncate then drops each entry whose flag is false, so an entry survives a truncate only if
 * ouvre was called on it.
 */
package donnees;

import java.util.ArrayList;
import java.util.List;

public class Bdd {

	public List<BddContent> listeEntites =  new ArrayList<BddContent>();
	
	public Bdd()
	{}
	
	public void add(BddContent entite)
	{	
		listeEntites.add(entite);
	}
	
	/**
	 * Removes every entry with this id.
	 */
	public void del(int id)
	{
		// The i-- after a removal rechecks the entry that shifted into slot i: for ids [5,5,7],
		// del(5) removes at index 0 twice and keeps 7.
		for(int i=0 ; i<listeEntites.size() ; i++)
			if( listeEntites.get(i).getId() == id )
				listeEntites.remove(i--);
	}
	
	/**
	 * Needs an exact match on both path and nom; returns the first match's id and type, or null.
	 */
	public BddReponse searchId(String path ,String nom)
	{
		for(int i=0 ; i<listeEntites.size() ; i++)
		{
			if( listeEntites.get(i).compare( path ,nom ) )
				return listeEntites.get(i).get();
		}
		return null;
	}
	
	/**
	 * Matches getPath exactly, without nom, and returns 0 rather than null when nothing matches.
	 */
	public Integer searchId(String path)
	{
		for(int i=0 ; i<listeEntites.size() ; i++)
		{
			if( listeEntites.get(i).getPath().equals(path) )
				return listeEntites.get(i).getId();
		}
		return 0;
	}
	
	/**
	 * Same match as searchId(String), but returns the first match's id and type, or null.
	 */
	public BddReponse searchIdfrompath(String path)
	{
		for(int i=0 ; i<listeEntites.size() ; i++)
		{
			if( listeEntites.get(i).getPath().equals(path) )
				return listeEntites.get(i).get();
		}
		
		return null;
	}

	/**
	 * Reports only whether any entry has this id.
	 */
	public boolean searchId(int id)
	{
		for(int i=0 ; i<listeEntites.size() ; i++)
		{
			if( listeEntites.get(i).getId() == id )
				return true;
		}
		
		return false;
	}
	
	public String getPath(int id)
	{
		for(int i=0 ; i<listeEntites.size() ; i++)
		{
			if(listeEntites.get(i).getId() == id)
			{
				return listeEntites.get(i).getPath();
			}
		}
		return null;
	}
	
	public String getNom(int id)
	{
		for(int i=0 ; i<listeEntites.size() ; i++)
		{
			if(listeEntites.get(i).getId() == id)
			{
				return listeEntites.get(i).getNom();
			}
		}
		return null;
	}
	
	public String getDate(int id)
	{
		for(int i=0 ; i<listeEntites.size() ; i++)
		{
			if(listeEntites.get(i).getId() == id)
			{
				return listeEntites.get(i).getDate();
			}
		}
		return null;
	}
	
	/**
	 * Marks every entry with this id as in use; ferme clears the same flag, and truncate reads it.
	 */
	public void ouvre(int id)
	{
		for(int i=0 ; i<listeEntites.size() ; i++)
		{
			if(listeEntites.get(i).getId() == id)
			{
				listeEntites.get(i).setUse(true);
			}
		}
	}
	
	public void ferme(int id)
	{
		for(int i=0 ; i<listeEntites.size() ; i++)
		{
			if(listeEntites.get(i).getId() == id)
			{
				listeEntites.get(i).setUse(false);
			}
		}
	}
	
	/**
	 * New entries start not in use, so without ouvre a truncate removes them.
	 */
	public void truncate()
	{
		for(int i=0 ;i<listeEntites.size() ;i++)
		{
			if(listeEntites.get(i).getUse() == false)
			{
				listeEntites.remove(i);
				// the next entry has shifted into position i
				i--;
			}
		}
	}
}
