/*
 * Record pairing a cached file id with the date string stored when it was cached.
 */
package cache;

public class structCache {
	
	int idFichier;
	public String date;
	
}
