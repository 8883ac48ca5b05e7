/*
 * Keeps files downloaded through an Appel instance in a directory on disk, named by their numeric
 * id, and tracks them in an in-memory list of id and date records. miseEnCache downloads a file
 * with telechargerFichier, then fetches its last-update string with derniereMAJfichier and records
 * it. fichierDsCache needs both a list entry and the file on disk. fichierAjour compares the
 * stored date with a fresh one from Appel. getContent and getMime read a cached file by id, and
 * clear empties only the list.
 */
package cache;

import dialogue.Appel;

import donnees.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public  class Cache {

	     /**
	      * Absolute path of the cache directory; each cached file sits directly under it, named by
	      * its id.
	      */
	     private String chemin;
	     private Appel apl;
	    
	     /**
	      * One entry per cached id, kept that way by the removeIf step in miseEnCache.
	      */
	     private List<structCache> listeCache = new ArrayList<structCache>();
	     
	     public Cache(Appel instanceAppel,String cheminCache)
	     {
	    	 File fb = new File(cheminCache);
	    	 chemin = fb.getAbsolutePath();
	    	 System.out.println("Chemin cache : "+chemin);
	    	 // Creates the directory and any missing parents when it is absent.
	    	 if(!fb.exists())
	    	 {
	    		fb.mkdirs();
	    	 }
	    	 apl = instanceAppel;
	     }
	     
	     /**
	      * Returns the code from telechargerFichier, where 0 is treated as success, or 13 when the
	      * date lookup fails after a successful download; in that case the file is on disk but no
	      * new entry is recorded.
	      */
	     public  int miseEnCache(int idFichier) throws IOException{
	         int codeRetour =0;
	         
	         // For example, a cache at /tmp/c and id 42 gives /tmp/c/42.
	         String cheminFichierLocal =chemin+"/"+idFichier;
	         System.out.println("Mise en cache Fic :"+cheminFichierLocal);
	          	 
	    	 codeRetour  = apl.telechargerFichier(idFichier, cheminFichierLocal);
	    	 if(codeRetour ==0)
	    		 {
	    		 		structCache sc = new structCache();
	    		 		sc.idFichier=idFichier;
	    		 		R r =apl.derniereMAJfichier(idFichier);
	    		 		// The date is recorded only when derniereMAJfichier reports code 0.
	    		 		if(r.code ==0)
	    		 		{
	    		 			sc.date = r.s;
	    		 		}
	    		 		else
	    		 		{
	    		 			return 13;
	    		 		}
	    		 		// Re-caching an id replaces its entry, so lookups see the latest date.
	    		 		listeCache.removeIf(stc -> stc.idFichier == idFichier);
	    		 		listeCache.add(sc);
	    		 }
	    	 return codeRetour;
	     } 
	     
	     
	     /**
	      * Allocates exactly size bytes and does one read call, so a 4-byte file read with size 10
	      * gives 4 data bytes followed by 6 zeros; size of 0 or less, or a missing file, gives an
	      * empty array.
	      */
	     public byte[] getContent(int idFic ,int size) throws IOException{

	         String chemin =this.chemin+"/"+idFic;
	         if (size > 0 && (new File(chemin)).exists()) {
	        	 byte[] buf = new byte[size];
	        	 try (InputStream in = new FileInputStream(chemin)) {
	                 synchronized (in) {
	                     in.read(buf, 0, buf.length);
	                 }
	             }
	             return buf;
	          }
	          else
	          {
	        	  return new byte[0];
	          }
	     }  
	     
	     /**
	      * Returns "repertoire" for a directory, "fichier inexistant" for a missing path,
	      * otherwise the content type reported by a file URL connection, or the exception message
	      * if that fails, so every outcome comes back as a plain string.
	      */
	     public String getMIMEType(File file){
             if (file.isDirectory()) {
                 return "repertoire";
             }
             if (!file.exists()) {
                 return "fichier inexistant";
             }
             String type = "";
             try {
                 URL url = file.toURL();
                 URLConnection connection = url.openConnection();
                 type =  connection.getContentType();
                 // Closes the stream that reading the content type opened.
                 connection.getInputStream().close();
             } 
             catch (MalformedURLException mue) {
            	   return  mue.getMessage();
             } 
             catch (IOException ioe) {
            	   return  ioe.getMessage();
             }
             return type;
         }


	     
		/**
		 * Builds the same chemin/id path that miseEnCache writes to.
		 */
		public  String getMime(Integer idFic){
			String chemin =this.chemin+"/"+idFic.toString();
			return getMIMEType(new File(chemin));
		}

		/**
		 * A list entry alone is not enough: the file must still exist on disk.
		 */
		public boolean fichierDsCache(int idFichier) 
		{	
			for(structCache stc : listeCache)
			{
				if(stc.idFichier ==idFichier)
				{
					String chemin = this.chemin+"/"+idFichier;
					return (new File(chemin)).exists();
				}
			}
			return false;
		}
		 /**
		  * True only when the file is cached and its stored date string equals the current one
		  * from derniereMAJfichier; a failed lookup or an IOException gives false.
		  */
		 public boolean fichierAjour(int idFichier) 
		 {
			 if(!(fichierDsCache(idFichier)))
			 {
				 return false;
			 }
			 for(structCache stc : listeCache)
				{
					try
					{
						if(stc.idFichier ==idFichier)
						{
							 R r =apl.derniereMAJfichier(idFichier);
							 if(r.code ==0)
							 {
							 	return  stc.date.equals(r.s);
							 }
							 else
							 {
								 return false;
							 }
						}
						
					}
					catch(IOException e)
					{
						e.printStackTrace();
						return false;
					}
				}
				return false;
		 }

	     /**
	      * Returns 1 when the id is cached and 0 otherwise.
	      */
	     public int saveFile(int idFichier, String cheminFichierLocal) {
			if(fichierDsCache(idFichier))
			{
				return 1;
			}
			return 0;
		}
		/**
		 * Files on disk stay, but fichierDsCache returns false for every id until miseEnCache
		 * records it again.
		 */
		public void clear() {
			  listeCache.clear();
			
		}
		
	      
}
