package cysaRen;

import cache.Cache;

import constantes.Type;

import com.sun.security.auth.module.UnixSystem;

import dialogue.Appel;

import donnees.Bdd;
import donnees.BddContent;
import donnees.BddReponse;
import donnees.Fichier;
import donnees.Quota;
import donnees.R;
import donnees.Repertoire;

import fuse.Filesystem3;
import fuse.FuseDirFiller;
import fuse.FuseException;
import fuse.FuseGetattrSetter;
import fuse.FuseMount;
import fuse.FuseOpenSetter;
import fuse.FuseSizeSetter;
import fuse.FuseStatfsSetter;
import fuse.XattrLister;
import fuse.XattrSupport;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CysaRen mounts a remote disk space as a fuse filesystem whose tree is kept in memory.
 */
public class CysaRen implements Filesystem3, XattrSupport {

    /** Logger. */
    private static final Log log = LogFactory.getLog(CysaRen.class);

    /** Program name. */
    public static final String PROGRAM_NAME = System.getProperty("program.name", "cysaren");

    /** The server that main uses when none is given. */
    static final String SERVEUR_DEFAUT = "http://fuse.example/serveur/parse_requetes.php";

    /** Number of bytes in a block. */
    private static final int BLOCK_SIZE = 512;

    /** Maxium filename length. */
    private static final int NAME_LENGTH = 1024;

    /** Bdd with path ans inode for file and directory. */
    private static Bdd bdd = new Bdd();

    /** Cache. */
    private Cache cache;

    /** Appel ws. */
    private Appel ap;

    /** The root directory. */
    private Directory root;

    /**
     * Abstract node definition.
     */
    private static class Node {

        /** Nodes counter. */
        static int nfiles = 0;

        /** Node name. */
        String name;

        /** Node mode (eg. rights and filetype). */
        int mode;

        /** Node extended attributes. */
        Map<String, byte[]> xattrs = new HashMap<String, byte[]>();

        /**
         * Common constructor.
         * @param name  the node name.
         * @param mode  the node mode.
         * @param xattrs additional extended attributes
         *          to be set as the node creation key/value pairs.
         */
        Node(String name, int mode, String... xattrs) {
            this.name = name;
            this.mode = mode;
            // Varargs are read as key/value pairs. With an odd count, the last key has no value
            // and is ignored. Values are stored as bytes in the platform default charset.
            for (int i = 0; i < xattrs.length - 1; i += 2) {
                this.xattrs.put(xattrs[i], xattrs[i + 1].getBytes());
            }
            // Counts every node ever built across all trees. It is never decremented, so refreshes
            // keep adding to it. statfs reports this count.
            nfiles = nfiles + 1;
        }

        /** String representation. */
        public String toString() {
            String cn = getClass().getName();
            // Nested class names contain "$", so this prints, for example, "$Directory[ name=...,
            // mode=755(OCT) ]".
            return cn.substring(cn.indexOf("$")) + "[ name=" + name + ", mode=" + Integer.toOctalString(mode) + "(OCT) ]";
        }
    }

    /**
     * Directory definition.
     */
    private static class Directory extends Node {

        /** This directory's files. */
        Map<String, Node> files = new LinkedHashMap<String, Node>();

        /** Constructor. */
        Directory(String name, int mode, String ... xattrs) {
            super(name, mode, xattrs);
        }

        /**
         * Registers a new file to the directory.
         * @param node  the file to add (directory, symlink or regular file).
         */
        void add(Node node) {
            files.put(node.name, node);
        }


        /** {@inheritDoc} */
        public String toString() {
            return super.toString() + " with " + files.size() + " files";
        }
    }

    /**
     * Regular file definition.
     */
    private static class RegularFile extends Node {

        /** The file's content. */
        byte[] content;

        /** Constructor. */
        RegularFile(String name, int mode, byte[] content, String ... xattrs) {
            super(name, mode, xattrs);
            this.content = content;
        }
    }

    /**
     * Symbolik link definition.
     */
    private static class Link extends Node {

        /** Path to the original file. */
        String link;

        /** Constructor. */
        Link(String name, int mode, String link, String ... xattrs) {
            super(name, mode, xattrs);
            this.link = link;
        }
    }

    /**
     * A file handle "maps" file path to an Node
     * implementation and is used for optimisation.
     * It is returned by the open() call and is passed
     * to the read(), write() and flush() calls.
     */
    private static class FileHandle {

        /** The node related to this filehandle. */
        Node node;

        /** Buffer for current write, one per handle so open files don't mix their data. */
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        /** Constructor. */
        FileHandle(Node node) {
            this.node = node;
            log.debug("  " + this + " created");
        }

        /** Releases this handler. */
        void release() {
            log.debug("  " + this + " released");
        }

        /** Finalize. */
        protected void finalize() {
            log.debug("  " + this + " finalized");
        }

        /** String representation. */
        public String toString() {
            return "FH[" + node + ", hashCode=" + hashCode() + "]";
        }
    }


    /**
     * Looks up a Node for a given path.
     * @param path  the path of the node to find.
     * @return  the corresponding Node or null if
     *          the Node is not found.
     */
    private Node lookup(String path) {
        // Only the exact string "/" maps to root. The tree's top entry is the group directory
        // below it.
        if (path.equals("/")) {
            return root; // express the case of the root for optimization
        }
        File f = new File(path);
        // Recursion ends only at "/". A missing or non-directory ancestor makes the whole lookup
        // return null.
        Node parent = lookup(f.getParent());
        Node node = (parent instanceof Directory)
            ? ((Directory) parent).files.get(f.getName())
            : null;
        if (log.isDebugEnabled()) {
            log.debug("  lookup(\"" + path + "\") returning: " + node);
        }
        return node;
    }

    public void CreerFics(String arb, Directory root, List<Fichier> listefic)
    {
        for(Fichier fic : listefic) {
            try {
            	// Server rights arrive as an octal digit string. A leading "0" is added and the
            	// string is parsed in radix 8, so "755" becomes 0755, which is 493. The extra zero
            	// does not change the value.
            	String droits_fuse = "0"+fic.droits;
                int droits = Integer.parseInt(droits_fuse, 8);
                // When the cache reports an "unknown" type, the file is labelled text/plain.
                if (cache.getMime(fic.id_fic).contains("unknown")) {
                root.add(new RegularFile(fic.nom, droits, cache.getContent(fic.id_fic,fic.taille),
                    "mimetype", "text/plain",
                    "description", "a file",
                    "ctime", fic.date_creation,
                    "utime", fic.derniere_modif,
                    "size", fic.taille+""));
                }
                else {
                    root.add(new RegularFile(fic.nom, droits, cache.getContent(fic.id_fic,fic.taille),
                        "mimetype", cache.getMime(fic.id_fic),
                        "description", "a file",
                        "ctime", fic.date_creation,
                        "utime", fic.derniere_modif,
                        "size", fic.taille+""));
                }

            } catch (IOException e) {
                log.error("Creation fichier : "+fic.nom);
            }

		// This runs outside the try, so the path entry is recorded even when reading the content
		// failed. Type.FICHIER marks a file.
		bdd.add(new BddContent(fic.id_fic,arb+"/"+fic.nom,fic.nom,Type.FICHIER,fic.derniere_modif));
        }
    }
    public void CreerReps(String arb, Directory root, List<Repertoire> listerep){
        for(Repertoire rep : listerep) {
        	String droits_fuse = "0"+rep.droits;
            int droits = Integer.parseInt(droits_fuse, 8);
            Directory tmprep = new Directory(rep.nom, droits,
				"description", "a subdirectory",
				"utime", rep.derniereModif);
            root.add(tmprep);
            // Type.DOSSIER marks a directory. chmod, rename and the delete calls branch on this value.
            bdd.add(new BddContent(rep.idRep,arb+"/"+rep.nom,rep.nom,Type.DOSSIER,rep.derniereModif));

            // Files are added before subdirectories. listeRep may be null, but listeFichier is
            // always iterated.
            CreerFics(arb+"/"+rep.nom, tmprep, rep.listeFichier);
            if(rep.listeRep != null){
                CreerReps(arb+"/"+rep.nom, tmprep, rep.listeRep);
            }
        }
    }

/**
	 * Thread interne qui s'occupe de maintenir a jour l'arborescence.
	**/
	class MAJ extends Thread {
		private boolean threadDone = false;
		/** duree en millisecondes*/
		private int millisecondes;
		//cstr
		MAJ(int s) { millisecondes = s*1000;}
		/** Pour stopper le thread cette methode est appele par l'extérieur*/
		public void done(){threadDone = true;}
		/** On boucle jusqu'a ce que done soit lance*/
		public void run(){
			// A failed refresh is logged and tried again next time; an interrupt during sleep ends
			// the loop without a log entry.
			try{
				while(!threadDone){
					try{ refresh(); }catch (IOException e){ log.error("Refresh de l'arborescence"); }
					sleep(millisecondes);
				}
			}catch ( Exception e ){ }
		}
	}
	/**
	 * Constructs a new CysaRen object.
	 * @param proxy
	 */
    public CysaRen(String login,String password,String server,Proxy proxy) throws IOException {
    		ap = new Appel(proxy,login,password,server);
    		cache = new Cache(ap,".cache");

    		Object retour = ap.authentification();
    		// Authentication returns the group Repertoire on success. Any other reply ends the
    		// process with status -1.
    		if(retour instanceof Repertoire groupe) {
    			root = new Directory("", 0755,
    	                "description", "ROOT directory"
    	                );

    			String droits_fuse = "0"+groupe.droits;
    	            int droits = Integer.parseInt(droits_fuse, 8);
    			Directory repgrp = new Directory(groupe.nom, droits,
    					"description", "Group directory",
    					"utime", groupe.derniereModif);

    			root.add(repgrp);


    			CreerFics("/"+groupe.nom,repgrp,groupe.listeFichier);
    			bdd.add(new BddContent(groupe.idRep,"/"+groupe.nom,groupe.nom,Type.DOSSIER,groupe.derniereModif));

    			CreerReps("/"+groupe.nom,repgrp,groupe.listeRep);

    			// The periodic refresh starts only after the first tree and path table are built.
    			MAJ majarbo = new MAJ(30);
    			// The refresh thread ends with the program once the filesystem is unmounted.
    			majarbo.setDaemon(true);
    			majarbo.start();

    				log.info("created");
    		}
    		else
    		{
    			log.error("ERREUR DE CONNEXION!!!!!!!!!!!");
    			System.exit(-1);
    		}

    }
    	
    /**
     * Method to refresh file system.
     * @throws IOException 
     */
    public synchronized void refresh() throws IOException {
    	// The tree is only rebuilt when the server reports a change and sends a tree. The order
    	// is: new cache, clear the tree and the path table, then rebuild both from the reply.
    	// Filesystem calls are synchronized with this method, so none sees the tree half built.
    	if(ap.besoinMAJ())
    	{
    		Object retour = ap.demanderArb();
    		if(retour instanceof Repertoire groupe) {
    			cache = new Cache(ap,".cache");
    			root.files.clear();
    			root = null; //espere que ca clean le stock memoire mais normalement le GC est sense le faire staticment auto
    			bdd.truncate();
    	   		root = new Directory("", 0755,
    	   			"description", "ROOT directory"
    	   			);

    	   		String droits_fuse = "0"+groupe.droits;
    	            int droits = Integer.parseInt(droits_fuse, 8);
    	        	Directory repgrp = new Directory(groupe.nom, droits,
    				"description", "Group directory",
    				"utime", groupe.derniereModif);

    	        	root.add(repgrp);


    	        	CreerFics("/"+groupe.nom,repgrp,groupe.listeFichier);
    	        	bdd.add(new BddContent(groupe.idRep,"/"+groupe.nom,groupe.nom,Type.DOSSIER,groupe.derniereModif));

    	        	CreerReps("/"+groupe.nom,repgrp,groupe.listeRep);

    	        	log.info("created");
    		}
    	}else{
		log.info("Pas besoin de maj");
    	}
    }

    /** {@inheritDoc} */
    public synchronized int chmod(String path, int mode) throws FuseException {
    	int renvoi=0;
    	// Permissions reach the server as the octal digits read as a decimal number. For example,
    	// mode 0100644 gives "100644", then "644", then the int 644. Only the last three octal
    	// digits are kept, so setuid, setgid and sticky bits are not sent.
    	String perm = Integer.toOctalString(mode);
    	String mod = perm.substring(perm.length()-3, perm.length());
    	int droit = Integer.parseInt(mod);
    	try {
    		BddReponse id = bdd.searchIdfrompath(path);
    		// Other type values skip the server call, leaving renvoi at 0.
    		switch (id.type()) {
    		case Type.FICHIER : {
    			renvoi = ap.chmodF(id.id(),droit);
    			break;
    		}
    		case Type.DOSSIER : {
    			renvoi = ap.chmodD(id.id(),droit);
    			break;
    		}
    		}//switch
    	}catch (IOException e) {renvoi = FuseException.EIO; log.error("Chmod sur : "+path);}

    	if (renvoi == 0){
    		Node n = lookup(path);
    		// Keeps the file-type bits (0xf000) and replaces the permission bits (0xfff). This
    		// only happens after the server returned 0, so the local tree follows the server.
    		n.mode = (n.mode & 0xf000) | (mode & 0xfff);
			System.out.println("NMode!!!!!!!! :"+ n.mode);
    	}
	return renvoi;
    }

    /** {@inheritDoc} */
    public int chown(String path, int uid, int gid) throws FuseException {
        return 0;
    }

    /** {@inheritDoc} */
    public synchronized int getattr(String path, FuseGetattrSetter getattrSetter) throws FuseException {
        Node n = lookup(path);
        // Every entry is reported as owned by the uid and gid of the process that mounted the
        // filesystem.
        UnixSystem s = new UnixSystem();

        if (n == null) {
            throw new FuseException("No Such Entry").initErrno(FuseException.ENOENT);
        }

        int time = (int) (System.currentTimeMillis()/1000); // convert ms to sec

        if (n instanceof Directory) {
            Directory d = (Directory) n;
            int utime;
            try {
                // utime is a decimal string of seconds. A missing or unparsable value falls back
                // to the current time.
                utime = Integer.parseInt(new String(d.xattrs.get("utime")));
            } catch (Exception e) {
                utime = time;
            }

            // 0x4000 marks a directory. Its size is entries times NAME_LENGTH, rounded up to
            // blocks. For example, 3 entries give 3072 bytes and (3072+511)/512 = 6 blocks.
            getattrSetter.set(
                d.hashCode(),
                0x4000 | d.mode, 1,
                (int)s.getUid(),  (int)s.getGid(), 0,
                d.files.size() * NAME_LENGTH,
                (d.files.size() * NAME_LENGTH + BLOCK_SIZE - 1) / BLOCK_SIZE,
                time, utime, utime
            );
            return 0;
        } else if (n instanceof RegularFile) {
            RegularFile f = (RegularFile) n;
            // Regular files must carry ctime, utime and size as decimal strings. Nodes built in
            // CreerFics and mknod always do.
            int ctime = Integer.parseInt(new String(f.xattrs.get("ctime")));
            int utime = Integer.parseInt(new String(f.xattrs.get("utime")));
            // The reported size is the size xattr, not content.length.
            int size = Integer.parseInt(new String(f.xattrs.get("size")));
            getattrSetter.set(
                f.hashCode(),
                0x8000 | f.mode, 1,
                (int)s.getUid(), (int)s.getGid(), 0,
                size, (size + BLOCK_SIZE - 1) / BLOCK_SIZE,
                time, utime, ctime
            );
            return 0;
        } else if (n instanceof Link) {
            Link l = (Link) n;
            getattrSetter.set(
                l.hashCode(),
                0xa000 | l.mode, 1,
                (int)s.getUid(), (int)s.getGid(), 0,
                l.link.length(), (l.link.length() + BLOCK_SIZE - 1) / BLOCK_SIZE,
                time, time, time
            );
            return 0;
        } else {
            return FuseException.ENOENT;
        }
    }

    /** {@inheritDoc} */
    public synchronized int getdir(String path, FuseDirFiller filler) throws FuseException {
        Node n = lookup(path);
        if (n instanceof Directory) {
            for (Node child : ((Directory) n).files.values()) {
                // 0x8000 marks a regular file and 0xa000 a symlink. Nodes of any other class are
                // left out of the listing.
                int ftype = (child instanceof Directory)
                    ? 0x4000
                    : (child instanceof RegularFile)
                        ? 0x8000
                        : (child instanceof Link)
                            ? 0xa000
                            : 0;
                if (ftype > 0) {
                    filler.add(child.name, child.hashCode(), ftype | child.mode);
                }
            }
            return 0;
        } else {
            return FuseException.ENOTDIR;
        }
    }

    /** {@inheritDoc} */
    public int link(String from, String to) throws FuseException {
        return FuseException.EROFS;
    }


protected class Spath {
	String chemin="";
	String nom="";
	Spath(String new_chemin,String new_nom){
		chemin=new_chemin;
		nom=new_nom;
	}

	Spath(String cpath){
		// Splits a path into its parent (chemin) and last component (nom). For "/a/b", split gives
		// ["", "a", "b"], so nom is "b" and chemin is "/a". For "/a", chemin becomes "" rather
		// than "/". A path with no "/" leaves both fields empty. A trailing "/" is dropped by
		// split, so "/a/b/" behaves like "/a/b".
		if(cpath.indexOf("/") != -1){
			String[] split = cpath.split("/");
			nom = split[split.length - 1];

			for(int i=0 ; i < split.length -1 ; i++) {
				chemin+=split[i]+"/";
			}
			chemin=chemin.substring(0,chemin.length()-1);//enleve le "/" de la fin
		}
	}
	public String toString(){
	return(chemin+"/"+nom);
	}
}

    /** {@inheritDoc} */
    public synchronized int mkdir(String path, int mode) throws FuseException {
    	Spath p = new Spath(path);

		try{
				BddReponse id = bdd.searchIdfrompath(p.chemin);

				// The server is sent 640 in the same decimal-digits form chmod uses. The local
				// node gets the real octal 0640.
				R retour = ap.creerRepertoire(p.nom,id.id(),640);

				if(retour.code == 0) {
					Node n = lookup(p.chemin);
					Integer time = (int)(System.currentTimeMillis()/1000);
					((Directory)n).add(new Directory(p.nom, 0640,
	                         "description", "a subdirectory",
	                         "utime", time.toString()));

					bdd.add(new BddContent(retour.param,path,p.nom,Type.DOSSIER,retour.s));
				}
				return retour.code;

		} catch (IOException e) {
				log.error("Erreur creation repertoire :"+p.nom);
	  	}
		return FuseException.EIO;
    }

    /** {@inheritDoc} */
    public synchronized int mknod(String path, int mode, int rdev) throws FuseException {
    	Spath nouv = new Spath(path);
    	if (nouv.chemin.lastIndexOf("~") != nouv.chemin.length()) {
    		try {
    			// Same decimal-digits convention as mkdir: 640 here stands for rw-r-----.
    			R retour = ap.touchFile(nouv.nom,bdd.searchIdfrompath(nouv.chemin).id(),640);

    			if(retour.code==0) {
    				Node n = lookup(nouv.chemin);
    				int time = (int) (System.currentTimeMillis()/1000);

    				((Directory)n).add(new RegularFile(nouv.nom, 0640, new byte[] {},
    						"mimetype", "application/octet-stream",
    						"description", "a file",
    						"ctime", (time)+"",
    						"utime", (time)+"",
    						"size", "0"));
    				bdd.add(new BddContent(retour.param,path,nouv.nom,Type.FICHIER,retour.s));
    			}
    			return retour.code;
    		} catch (Exception e) {
				e.printStackTrace();
    			log.error("Creation fichier : "+nouv);
    			return FuseException.EIO;
    		}
		}
		return 0;
    }
    /** {@inheritDoc} */
    public synchronized int rename(String from, String to) throws FuseException {
    	// The path is resolved before any server call. Its type selects the file or directory
    	// calls: Type.FICHIER is a file, Type.DOSSIER a directory.
    	BddReponse bdrep = bdd.searchIdfrompath(from);

    	Spath bef = new Spath(from);
    	Spath aft = new Spath(to);

    	// Stays ENOENT when the target parent is unknown or the type is neither of them.
    	int retour = FuseException.ENOENT;
    	switch (bdrep.type()) {
    	case Type.FICHIER:

    		try {
        		// Same parent with a new name means a rename. Anything else is a move into the
        		// target parent, and the new name is not sent.
        		if(bef.chemin.equals(aft.chemin) && !bef.nom.equals(aft.nom)) {
        			//cas ou on ne rename qu'un fichier et que celui ci n'est pas déplacé
        			retour = ap.renommerFichier(bdrep.id(),aft.nom);
        		}
        		else {
        			//Case d'un déplacement
					BddReponse nrep = bdd.searchIdfrompath(aft.chemin);
					if(nrep != null)
						retour = ap.deplacerFichier(bdrep.id(),nrep.id());
				}
			} catch (IOException e1) {retour = FuseException.EIO; log.error("Renommage ou deplacement de : "+from+" vers :"+to);}
			break;

    		case Type.DOSSIER:
    			try {
    				if(bef.chemin.equals(aft.chemin) && !bef.nom.equals(aft.nom)) {
    					//cas ou on ne rename qu'un répertoire et que celui ci n'est pas déplacé
    					retour = ap.renommerRepertoire(bdrep.id(),aft.nom);
    				}
    				else {
    					//Case d'un déplacement
    					BddReponse nrep = bdd.searchIdfrompath(aft.chemin);
    					if(nrep != null)
    						retour = ap.deplacerRepertoire(bdrep.id(),nrep.id());
    				}
    				} catch (IOException e1) {retour = FuseException.EIO; log.error("Renommage ou deplacement de : "+from+" vers :"+to);}
    				break;

        	}

    	try {
			// The local tree is not patched here. It is rebuilt from the server, if the server
			// reports a change.
			refresh();
		} catch (IOException e) {
			log.error("Refresh Renommage ou deplacement de : "+from+" vers :"+to);
		}

    	return retour;
    }

    /** {@inheritDoc} */
    public synchronized int rmdir(String path) throws FuseException {
    	Spath nouv = new Spath(path);
    	int retour = FuseException.EIO;

    	BddReponse bdrep = bdd.searchIdfrompath(path);

    	try {
			retour = ap.supprimerRepertoire(bdrep.id());
    		// The local tree and path table change only after the server returns 0.
    		if (retour == 0) {
    			bdd.del(bdrep.id());
    			Directory d = ((Directory)lookup(nouv.chemin));
    			d.files.remove(nouv.nom);
    		}
		} catch (IOException e) {
			log.error("Rmdir : "+path);
		}

		return retour;
    }

    /** {@inheritDoc} */
    public int statfs(FuseStatfsSetter statfsSetter) throws FuseException {
    	Object stat = null;
		try {
			stat = ap.getQuota();
		} catch (IOException e) {e.printStackTrace();}

		if (!(stat instanceof Quota q)) {
			return FuseException.EIO;
		}

		// Quota sizes in bytes are converted to 512-byte blocks. For example, taille_max 1048576
		// gives 2048 blocks, and with taille 524288 there are 1024 free.
		statfsSetter.set(
			BLOCK_SIZE,          // block size
			q.taille_max/BLOCK_SIZE,  // size in blocks
			(q.taille_max - q.taille)/BLOCK_SIZE, // free blocks
			-1,                  // available blocks
			Node.nfiles,                 // number of files
			Node.nfiles,                  // free files
			NAME_LENGTH          // maximum file name length
		);
		return 0;
    }

    /** {@inheritDoc} */
    public int symlink(String from, String to) throws FuseException {
        return FuseException.EROFS;
    }

    /** {@inheritDoc} */
    public int truncate(String path, long size) throws FuseException {
        System.out.println("truncate " + path + " " + size);
        return 0; // success
    }

    /** {@inheritDoc} */
    public synchronized int unlink(String path) throws FuseException {
      Spath nouv = new Spath(path);
      BddReponse bdrep = bdd.searchIdfrompath(path);
      int retour = FuseException.EIO;
      try {
       retour = ap.supprimerFichier(bdrep.id());
       if (retour == 0){
       bdd.del(bdrep.id());
       Directory d = ((Directory)lookup(nouv.chemin));
       d.files.remove(nouv.nom);
       }
       }
       catch (IOException e) {log.error("unlink sur : "+bdrep);}
      return retour;
    }

    /** {@inheritDoc} */
    public int utime(String path, int atime, int mtime) throws FuseException {
        return 0;
    }

    /** {@inheritDoc} */
    public synchronized int readlink(String path, CharBuffer link) throws FuseException {
        Node n = lookup(path);
        if (n instanceof Link) {
            link.append(((Link) n).link);
            return 0;
        }
        return FuseException.ENOENT;
    }

    /** {@inheritDoc} */
    public synchronized int open(String path, int flags, FuseOpenSetter openSetter) throws FuseException {
        Node n = lookup(path);
        if (n != null) {
            openSetter.setFh(new FileHandle(n));
            return 0;
        }
        return FuseException.ENOENT;
    }

    public String getMime(String name) {
	// The extension is the text after the last dot, compared without case. A name with no dot is
	// compared whole, so a file named "c" gets text/plain. A name made only of dots gives an empty
	// array and null.
	String[] ext = name.split("\\.");

	if (ext.length == 0)
	    return null;

	if(ext[ext.length - 1].equalsIgnoreCase("jpg")
	   || ext[ext.length - 1].equalsIgnoreCase("jpeg"))
	    return "image/jpeg";
	else if (ext[ext.length - 1].equalsIgnoreCase("png"))
	    return "image/png";
	else if (ext[ext.length - 1].equalsIgnoreCase("gif"))
	    return "image/gif";
	else if (ext[ext.length - 1].equalsIgnoreCase("txt")
	    || ext[ext.length - 1].equalsIgnoreCase("c")
	    || ext[ext.length - 1].equalsIgnoreCase("php")
	    || ext[ext.length - 1].equalsIgnoreCase("html")
	    || ext[ext.length - 1].equalsIgnoreCase("js"))
	    return "text/plain";

	return null;
    }

    /** {@inheritDoc} */
    public synchronized int write(String path, Object fh, boolean isWritepage, ByteBuffer buf, long offset) throws FuseException {
    	// Data goes into the handle's buffer at its offset and is only sent to the server at
    	// flush.
    	byte[] buffer = new byte[buf.remaining()];
      	buf.get(buffer);

      	if (fh instanceof FileHandle) {
            // The cast assumes the handle was opened on a regular file.
            RegularFile f = (RegularFile) ((FileHandle) fh).node;
            System.out.println("MIME : "+(new String(f.xattrs.get("mimetype"))));
        }

      	ByteArrayOutputStream out = ((FileHandle) fh).out;
      	try {
      		if (offset != out.size()) {
      			// Elsewhere than at the end, the bytes go in place and a gap reads as zeros. An
      			// empty buffer first takes the file's current content, as an append needs.
      			byte[] avant = out.toByteArray();
      			if (avant.length == 0) {
      				ByteBuffer actuel = ByteBuffer.allocate(getsize(path));
      				read(path, fh, actuel, 0);
      				avant = actuel.array();
      			}
      			byte[] contenu = Arrays.copyOf(avant, Math.max(avant.length, (int) offset + buffer.length));
      			System.arraycopy(buffer, 0, contenu, (int) offset, buffer.length);
      			out.reset();
      			buffer = contenu;
      		}
            out.write(buffer);
        }
        catch (IOException e) {
            log.error("write sur : "+path);
        }


        return 0;
    }

    private int getsize (String s) {
    	RegularFile n = ((RegularFile)lookup(s));
    	return Integer.parseInt(new String(n.xattrs.get("size"))) ;
    }

    /** {@inheritDoc} */
    public synchronized int read(String path, Object fh, ByteBuffer buf, long offset) throws FuseException {
        if (fh instanceof FileHandle) {
            RegularFile f = (RegularFile) ((FileHandle) fh).node;
            BddReponse reponse = bdd.searchIdfrompath(path);
            // The file is fetched into the cache when it is absent or stale, before its content is
            // read.
            if(!cache.fichierDsCache(reponse.id()) || !cache.fichierAjour(reponse.id())) {
				try {
					cache.miseEnCache(reponse.id());
				} catch (IOException e) {log.error("mise en cache dans open sur : "+path);}
            }
            try {
				// The content length comes from the size xattr, not from the server reply.
				f.content = cache.getContent(reponse.id(),getsize(path));
			} catch (IOException e1) {log.info("read sur : "+path);}
      		// Copies from offset up to the end of the buffer or of the content, whichever comes
      		// first. For example, 1000 bytes of content, offset 800 and 4096 bytes free copy 200
      		// bytes.
      		buf.put(f.content, (int) offset, Math.min(
                buf.remaining(),
                f.content.length - (int) offset
            ));

            return 0;
        }
        return FuseException.EAGAIN;
    }

    /** {@inheritDoc} */
    public synchronized int flush(String path, Object fh) throws FuseException {
        if (fh instanceof FileHandle) {
			ByteArrayOutputStream out = ((FileHandle) fh).out;

			// If nothing was written through this handle, flush sends nothing and returns 0.
			if(out.size() != 0) {
				BddReponse reponse = bdd.searchIdfrompath(path);
				RegularFile f = (RegularFile) ((FileHandle) fh).node;

				String mime = new String(f.xattrs.get("mimetype"));
				// A type guessed from the file extension takes precedence. When there is no guess
				// and the stored type is "fichier inexistant", octet-stream is used. Otherwise the
				// stored type is kept.
				String mimeext = getMime(f.name);
				if (mimeext == null && mime.equals("fichier inexistant")) {
					mime = "application/octet-stream";
				}
				else if (mimeext != null) {
					mime = mimeext;
				}

				try {
					// upContenu returns the server's code, and 0 means success. Only the size
					// xattr is updated to the buffered byte count; the node's content is not.
					int r = ap.upContenu(reponse.id(),out,mime);
					if(r == 0){
						RegularFile n = (RegularFile)lookup(path);
						n.xattrs.put("size", String.valueOf(out.size()).getBytes());
					}
					return r;
				} catch (IOException e) {
					log.error("write sur : "+path);
					try {
						// After a failed upload, the file is fetched again so the cache matches
						// the server copy.
						cache.miseEnCache(reponse.id());
					} catch (IOException e1) {	log.info("Mise en cache write sur : "+path);}
					return FuseException.EIO;
				}
			}
            return 0;
        }

        return FuseException.EBADF;
    }

    /** {@inheritDoc} */
    public synchronized int fsync(String path, Object fh, boolean isDatasync) throws FuseException {
    	//Actualisation de l'arborescence
    		try {
				refresh();
			} catch (IOException e) {e.printStackTrace();}
        if (fh instanceof FileHandle) {
            return 0;
        }
        return FuseException.EBADF;
    }

    /** {@inheritDoc} */
    public int release(String path, Object fh, int flags) throws FuseException {
        if (fh instanceof FileHandle) {
            ((FileHandle) fh).release();
            // Runs pending finalizers so the FileHandle "finalized" debug line appears soon after
            // release.
            System.runFinalization();
            return 0;
        }
        return FuseException.EBADF;
    }

    /** {@inheritDoc} */
    public synchronized int getxattr(String path, String name, ByteBuffer dst)
    throws FuseException, BufferOverflowException {
        Node n = lookup(path);
        if (n == null) {
            return FuseException.ENOENT;
        }
        byte[] value = n.xattrs.get(name);
        if (value == null) {
            return FuseException.ENOATTR;
        }
        // Throws BufferOverflowException when the value is larger than dst's remaining space.
        dst.put(value);
        return 0;
    }

    /** {@inheritDoc} */
    public synchronized int getxattrsize(String path, String name, FuseSizeSetter sizeSetter)
    throws FuseException {
        Node n = lookup(path);
        if (n == null) {
            return FuseException.ENOENT;
        }
        byte[] value = n.xattrs.get(name);
        if (value == null) {
            return FuseException.ENOATTR;
        }
        sizeSetter.setSize(value.length);
        return 0;
    }

    /** {@inheritDoc} */
    public synchronized int listxattr(String path, XattrLister lister) throws FuseException {
        Node n = lookup(path);
        if (n == null) {
            return FuseException.ENOENT;
        }
        for (String xattrName : n.xattrs.keySet()) {
            lister.add(xattrName);
        }
        return 0;
    }

    /** {@inheritDoc} */
    public int removexattr(String path, String name) throws FuseException {
        return FuseException.EROFS;
    }

    /** {@inheritDoc} */
    public int setxattr(String path, String name, ByteBuffer value, int flags)
    throws FuseException {
        return FuseException.EROFS;
    }

    /**
     * Displays the command usage.
     */
    protected static void displayUsage() {
        System.out.println("Cysaren : a client to mount a remote disk space with fuse.");
        System.out.println();
        System.out.println("usage: " + PROGRAM_NAME + " [options]");
        System.out.println();
        System.out.println("options:");
        System.out.println("    -h, --help                Show this help message (default)");
        System.out.println("    -d, --directory=<path>    The directory to mount the filesystem");
        System.out.println("    --                        Stop processing options");
        System.out.println("    -s, --server=<url>        Specify the URL of the remote server");
        System.out.println("    -u, --user=<name>         Specify the username for authentication");
        System.out.println("    -p, --password=<name>     Specify the password for authentication");
        System.out.println("    -P, --proxy=<url>         Specify the proxy to use");
        System.out.println("    -c, --proxyport=<int>     Specify the proxy port to use");
        System.out.println("    -V, --version             Show the version and exit");
        System.out.println("    -g, --graphic             Graphic version for the command options");
        System.out.println();
        System.out.println("Use example (text mode) : ");
        System.out.println("./cysaren_mount.sh -u name -p password -d /mnt/directory -s" +
        		"http://server.example/server.php -P203.0.113.14 -c985");
    }


    /**
     * Main for the testing or to mount the fuse fs (should be better initialized by a daemon).
     * @param args
     */
    public static void main(String[] args)  {

    		boolean graphic = false;
    		boolean debug = false;
    		String dir = null;
    		String password = null;
    		String proxy = null;
    		String user = null;
    		String server = null;
    		Integer port = null;


		String sopts = "hd:u:p:s::P::c::gVD";
		LongOpt[] lopts = {
			new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'),
			new LongOpt("dir", LongOpt.REQUIRED_ARGUMENT, null, 'd'),
			new LongOpt("debug", LongOpt.REQUIRED_ARGUMENT, null, 'D'),
			new LongOpt("password", LongOpt.REQUIRED_ARGUMENT, null, 'p'),
			new LongOpt("proxy", LongOpt.OPTIONAL_ARGUMENT, null, 'P'),
			new LongOpt("proxyport", LongOpt.OPTIONAL_ARGUMENT, null, 'c'),
			new LongOpt("version", LongOpt.NO_ARGUMENT, null, 'V'),
			new LongOpt("user", LongOpt.REQUIRED_ARGUMENT, null, 'u'),
			new LongOpt("server", LongOpt.OPTIONAL_ARGUMENT, null, 's'),
		};

		Getopt getopt = new Getopt("cysaren", args, sopts, lopts);

		int code;
		while ((code = getopt.getopt()) != -1) {
		    switch(code) {
		        case 'h':
		            displayUsage();
		            System.exit(0);
		            break;
		        case 'd':
		            dir = getopt.getOptarg();
		            break;
		        case 'D':
		        	debug = true;
		        	break;
		        case 's':
		            server = getopt.getOptarg();
		            break;
		        case 'u':
		            user = getopt.getOptarg();
		            break;
		        case 'p':
		            password = getopt.getOptarg();
		            break;
		        case 'P':
		            proxy = getopt.getOptarg();
		            break;
		        case 'c':
		            // A non-numeric port throws NumberFormatException, which is not caught.
		            port = Integer.valueOf(getopt.getOptarg());
		            break;
		        case 'g':
		            graphic = true;
		            break;
		        case 'V':
		            Package cysarenPackage =
		                    Package.getPackage("cysaRen");
		            System.out.println("CysaRen " + cysarenPackage.getImplementationVersion());
		            System.out.println();
		            System.out.println("Distributable under LGPL license.");
		            System.out.println("See terms of license at gnu.org.");
		            System.out.println();
		            System.exit(0);
		            break;
		        case 1:
		            // this is a non-option argument
		            System.err.println("cysaren: unused non-option argument: " + getopt.getOptarg());
		            break;
		        case '?':
		        case ':':
		            System.exit(1);
		            break;
		        default:
		            throw new Error("unhandled option code: " + code);
		    }
		}
		// The login window is shown when user, password or directory is missing, when -g is given,
		// or when only one of proxy and port is set.
		if (dir == null || dir.equals("") || password == null || user == null
				|| graphic || ((port == null && proxy != null)
						|| (proxy == null && port != null))){
	    		try{
	    		  	CysaRenLogin frame = new CysaRenLogin(dir,password,user,server,proxy,port);
		        	while(!frame.send);

		        	// Setting graphic makes the file manager open on the mount point below.
		        	graphic = true; // allow to run the mountage script

		        	if(!frame.user.getText().equals("")) {
		        		user = frame.user.getText();
		        	}
		        	if(!frame.pass.getText().equals("")) {
		        		password = frame.pass.getText();
		        	}
		        	if(!frame.mntpoint.getText().equals("")) {
		        		dir = frame.mntpoint.getText();
		        	}
		        	if(!frame.serv.getText().equals("defaut")) {
		        		server = frame.serv.getText();
		        	}
		        	if(!frame.proxy.getText().equals("aucun")) {
		        		proxy = frame.proxy.getText();
		        	}
					if(!frame.port.getText().equals("aucun")) {
						port = Integer.valueOf(frame.port.getText());
					}
				}
				catch (Exception e) {
					System.err.println("No X11 interface defined, impossible to launch the graphic mode!");
					displayUsage();
					System.exit(-1);
				}
    		}

			else if ((dir == null || password == null || user == null) && !graphic
					|| (port == null && proxy != null)
					|| (proxy == null && port != null)) {
				displayUsage();
				System.exit(0);
			}
		String[] fusearg = new String[2];

		//Dossier ou mounter le FuseFs
		fusearg[0] = dir;

		// FUSE's -d turns on debug output and also keeps the process in the foreground, as -f
		// does.
		if (debug) fusearg[1] = "-d"; //Option fuse pour le debug
		else fusearg[1] = "-f"; //Option fuse pour rester au premier plan

		//serveur par defaut
		if (server == null || server.equals("")) server = SERVEUR_DEFAUT;
		log.info("entering");
		try {
			if (graphic) {
				System.out.println(dir);
/*commenter la ligne Runtime.getRuntime().exec(...) si vous avez un probleme
 * comme : "executeCommand : Impossible d'executer la commande: XandrosFileManager file:///mnt/cysaren Exception: java.io.IOException: No such file or directory"
 * problemme au mount du FS.
 */
				Runtime.getRuntime().exec("XandrosFileManager file://"+dir);
			}
			if(proxy != null && !proxy.equals("")) {
				// A proxy always comes with a port here, because the checks above reject one
				// without the other.
				Proxy prox = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxy,port.intValue()));
				FuseMount.mount(fusearg, new CysaRen(user,password,server,prox), log);
			}else {
				FuseMount.mount(fusearg, new CysaRen(user,password,server,null), log);
			}
		}catch (Exception e) {log.error("Impossible to mount : FuseMount.mount");}finally{log.info("exiting");}
    }
}
