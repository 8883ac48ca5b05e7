/*
 * One database entry holding id, path, nom, type, date and an inUse flag that starts false. The
 * two compare methods match either both fields exactly or the concatenation of path and nom. get
 * packs only the id and type into a BddReponse. setUse and getUse hold the flag that Bdd.truncate
 * reads.
 */
package donnees;

public class BddContent {

	private int id;
	private String path;
	private String nom;
	private int type;
	private String date;
	private boolean inUse;
	
	public BddContent(int id, String path, String nom, int type, String date)
	{
		inUse=false;
		this.id = id;
		this.path = path;
		this.nom= nom;
		this.type = type;
		this.date = date;
	}
	
	public boolean compare(String path , String nom)
	{
		if(this.path.equals(path ) && this.nom.equals(nom))
			return true;
		else
			return false;
	}
	
	/**
	 * No separator is inserted: path "/a/" and nom "b.txt" match "/a/b.txt", but path "/a" does
	 * not.
	 */
	public boolean compare(String path)
	{
		String plocal = this.path + this.nom;
		if(plocal.equals(path) )
			return true;
		else
			return false;
	}
	
	/**
	 * A new BddReponse is built on every call from the current id and type.
	 */
	public BddReponse get()
	{
		return new BddReponse(this.id ,this.type);
	}

	public int getId()
	{
		return this.id;
	}
	
	public String getNom()
	{
		return this.nom;
	}
	
	public String getDate()
	{
		return this.date;
	}
	
	public void setDate(String date)
	{
		this.date=date;
	}
	
	public void setNom(String nom)
	{
		this.nom = nom;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public int getType()
	{
		return this.type;
	}
	
	public void setUse(boolean b)
	{
		this.inUse=b;
	}
	
	public boolean getUse()
	{
		return this.inUse;
	}
}
