/*
 * Runs CysaRen's filesystem operations directly against Serveur loaded from demo.xml, the test
 * calling them as the kernel would. A second Appel on the same account, autre, reads the server's
 * tree to check what reached it and changes that tree behind CysaRen's back. All tests share one
 * server and one CysaRen, so each test creates its entries under names that no other test uses.
 */
package cysaRen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cache.Cache;

import dialogue.Appel;

import donnees.Fichier;
import donnees.Quota;
import donnees.Repertoire;

import fuse.FuseException;
import fuse.FuseOpenSetter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import serveur.Serveur;

/**
 * The filesystem's operations through CysaRen against the stand-in server, the test playing the
 * kernel's part. CysaRen's path table is static: one CysaRen for the whole class.
 */
class CysaRenTest {

    static Serveur serveur;
    static int port;
    static String url;
    static CysaRen fs;
    /** Another client of the same account. */
    static Appel autre;

    @BeforeAll
    static void monter() throws Exception {
        serveur = new Serveur("stubs/serveur/demo.xml");
        // demarrer(0) returns the port it bound. That port is kept so serverOutOfReachIsAnIoError
        // can restart the server on the same port, which fs's url still names.
        port = serveur.demarrer(0);
        url = "http://127.0.0.1:" + port + "/serveur/parse_requetes.php";
        fs = new CysaRen("demo", "demo", url, null);
        autre = new Appel(null, "demo", "demo", url);
        // lets the refresh thread's first pass end before the tree changes
        Thread.sleep(500);
    }

    @AfterAll
    static void arreter() {
        serveur.arreter();
    }

    /** mode, size and inode of path. */
    static long[] attributs(String path) throws FuseException {
        // Index 0 holds the mode, 1 the size and 2 the inode. An array is used because the setter
        // lambda can only write through effectively final locals.
        long[] a = new long[3];
        // A missing path does not come back as an errno here: getattr throws FuseException, which
        // tests catch with assertThrows.
        assertEquals(0, fs.getattr(path, (inode, mode, nlink, uid, gid, rdev, size, blocks, atime, mtime, ctime) -> {
            a[0] = mode;
            a[1] = size;
            a[2] = inode;
        }));
        return a;
    }

    static Map<String, Integer> lister(String path) throws FuseException {
        // Maps each name to its mode. A name given twice keeps its last mode.
        Map<String, Integer> noms = new HashMap<String, Integer>();
        assertEquals(0, fs.getdir(path, (name, inode, mode) -> noms.put(name, mode)));
        return noms;
    }

    static Object ouvrir(String path) throws FuseException {
        Object[] fh = new Object[1];
        // Only the handle is kept. The direct-I/O and keep-cache choices are ignored.
        assertEquals(0, fs.open(path, 0, new FuseOpenSetter() {
            public void setFh(Object h) {
                fh[0] = h;
            }

            public void setDirectIO(boolean directIO) {
            }

            public void setKeepCache(boolean keepCache) {
            }
        }));
        return fh[0];
    }

    static String lire(String path) throws FuseException {
        Object fh = ouvrir(path);
        // A single read of at most 4096 bytes at offset 0, which is enough for the demo files. The
        // buffer's position after the read gives how many bytes came back.
        ByteBuffer buf = ByteBuffer.allocate(4096);
        assertEquals(0, fs.read(path, fh, buf, 0));
        // The handle is released before decoding, so each lire leaves no open handle behind.
        fs.release(path, fh, 0);
        return new String(buf.array(), 0, buf.position(), StandardCharsets.UTF_8);
    }

    /** The server's entry of that name, found anywhere in the account's tree. */
    static Object surServeur(String nom) throws Exception {
        // Walks the tree breadth first from the root that autre receives, so it sees the server's
        // state rather than fs's own tree.
        List<Repertoire> reps = new ArrayList<Repertoire>();
        reps.add((Repertoire) autre.demanderArb());
        // An index loop, because addAll below grows the list while it is walked; a for-each would
        // throw ConcurrentModificationException.
        for (int i = 0; i < reps.size(); i++) {
            Repertoire r = reps.get(i);
            // A directory's own name is tested before its files, and the first match wins. null
            // means that no entry of that name exists anywhere.
            if (r.nom.equals(nom)) {
                return r;
            }
            for (Fichier f : r.listeFichier) {
                if (f.nom.equals(nom)) {
                    return f;
                }
            }
            reps.addAll(r.listeRep);
        }
        return null;
    }

    @Test
    void listsAndStatsTheServersTree() throws Exception {
        assertTrue(lister("/").containsKey("demo"));
        Map<String, Integer> groupe = lister("/demo");
        // 0x8000 is the regular-file type bit and 0x4000 the directory one, each joined with the
        // octal rights 0644 or 0755.
        assertEquals(0x8000 | 0644, groupe.get("bienvenue.txt"));
        assertEquals(0x4000 | 0755, groupe.get("documents"));
        // 37 is the length of "Bienvenue dans votre espace distant.\n", the text that the next
        // test reads.
        assertEquals(37, attributs("/demo/bienvenue.txt")[1]);
    }

    @Test
    void readsTheServersBytes() throws Exception {
        assertEquals("Bienvenue dans votre espace distant.\n", lire("/demo/bienvenue.txt"));
    }

    @Test
    void createdAndWrittenFileReachesTheServer() throws Exception {
        String path = "/demo/nouveau.txt";
        // 0100644 is a regular file with rights rw-r--r--.
        assertEquals(0, fs.mknod(path, 0100644, 0));
        Object fh = ouvrir(path);
        assertEquals(0, fs.write(path, fh, false, ByteBuffer.wrap("texte".getBytes()), 0));
        // The data reaches the server here at flush: the server's copy is checked right after,
        // with size 5 for "texte".
        assertEquals(0, fs.flush(path, fh));
        fs.release(path, fh, 0);

        Fichier f = (Fichier) surServeur("nouveau.txt");
        assertEquals(5, f.taille);
        assertEquals("text/plain", f.type);
        assertEquals("texte", lire(path));
        // A missing parent gives EIO when creating a file, whereas a rename into a missing parent
        // gives ENOENT.
        assertEquals(FuseException.EIO, fs.mknod("/demo/absent/x.txt", 0100644, 0));
    }

    @Test
    void writesLandAtTheirOffsetInTheirOwnFile() throws Exception {
        fs.mknod("/demo/a", 0100644, 0);
        fs.mknod("/demo/b", 0100644, 0);
        Object a = ouvrir("/demo/a");
        Object b = ouvrir("/demo/b");
        // flip sets the limit to 10, so only "0123456789" is written, not the whole 16-byte
        // buffer.
        fs.write("/demo/a", a, false, ByteBuffer.allocate(16).put("0123456789".getBytes()).flip(), 0);
        fs.write("/demo/b", b, false, ByteBuffer.wrap("b".getBytes()), 0);
        // Two bytes at offset 4 replace "45", so "0123456789" becomes "0123XY6789". The write to b
        // in between must not reach a.
        fs.write("/demo/a", a, false, ByteBuffer.wrap("XY".getBytes()), 4);
        assertEquals(0, fs.flush("/demo/a", a));
        assertEquals(0, fs.flush("/demo/b", b));
        assertEquals("0123XY6789", lire("/demo/a"));
        assertEquals("b", lire("/demo/b"));

        // A fresh handle starts from the server's content: writing "!" at offset 10 lands after
        // the ten bytes already there.
        Object ajout = ouvrir("/demo/a");
        fs.write("/demo/a", ajout, false, ByteBuffer.wrap("!".getBytes()), 10);
        assertEquals(0, fs.flush("/demo/a", ajout));
        assertEquals("0123XY6789!", lire("/demo/a"));
    }

    @Test
    void serverOutOfReachIsAnIoError() throws Exception {
        String path = "/demo/documents/notes.txt";
        // The mode is read while the server is up, so the check below can show that a failed chmod
        // leaves it unchanged.
        long mode = attributs(path)[0];
        Object fh = ouvrir(path);
        fs.write(path, fh, false, ByteBuffer.wrap("x".getBytes()), 0);
        serveur.arreter();
        try {
            // With the server stopped, flush of the pending "x", chmod and rmdir each answer EIO.
            // rmdir gives EIO here even though the same call on a reachable server gives 39.
            assertEquals(FuseException.EIO, fs.flush(path, fh));
            assertEquals(FuseException.EIO, fs.chmod(path, 0100600));
            assertEquals(mode, attributs(path)[0]);
            assertEquals(FuseException.EIO, fs.rmdir("/demo/documents"));
        } finally {
            // The server is restarted on the same port in finally, so fs and autre can reach it
            // again in the other tests.
            serveur.demarrer(port);
        }
    }

    @Test
    void makesADirectoryOnTheServer() throws Exception {
        assertEquals(0, fs.mkdir("/demo/d", 0755));
        // The mask 0xf000 keeps only the type bits of the mode.
        assertEquals(0x4000, attributs("/demo/d")[0] & 0xf000);
        assertTrue(surServeur("d") instanceof Repertoire);
        // 17 is EEXIST: a second mkdir of the same path is refused.
        assertEquals(17, fs.mkdir("/demo/d", 0755));
    }

    @Test
    void renamesAndMovesFilesAndDirectories() throws Exception {
        // Four renames in turn: the file is renamed, then moved into r1, then r1 is renamed to r2
        // and moved under documents, carrying f2 with it.
        fs.mkdir("/demo/r1", 0755);
        fs.mknod("/demo/f1", 0100644, 0);
        assertEquals(0, fs.rename("/demo/f1", "/demo/f2"));
        assertEquals(0, fs.rename("/demo/f2", "/demo/r1/f2"));
        assertEquals(0, fs.rename("/demo/r1", "/demo/r2"));
        assertEquals(0, fs.rename("/demo/r2", "/demo/documents/r2"));

        assertEquals(0x8000, attributs("/demo/documents/r2/f2")[0] & 0xf000);
        assertThrows(FuseException.class, () -> attributs("/demo/f1"));
        // The target's parent does not exist, so the rename answers ENOENT.
        assertEquals(FuseException.ENOENT, fs.rename("/demo/bienvenue.txt", "/demo/absent/b.txt"));
        // On the server, f2's parent id must equal r2's id, which shows the moves reached the
        // server and not only fs's tree.
        assertEquals(((Repertoire) surServeur("r2")).idRep, ((Fichier) surServeur("f2")).rep_parent);
    }

    @Test
    void deletesAndRefusesANonEmptyDirectory() throws Exception {
        fs.mknod("/demo/x", 0100644, 0);
        fs.mkdir("/demo/vide", 0755);
        assertEquals(0, fs.unlink("/demo/x"));
        assertEquals(0, fs.rmdir("/demo/vide"));
        assertEquals(null, surServeur("x"));
        assertEquals(null, surServeur("vide"));
        assertThrows(FuseException.class, () -> attributs("/demo/vide"));
        fs.mknod("/demo/y", 0100644, 0);
        // y is deleted through autre, so fs's tree still holds it. The unlink then fails on the
        // server, and fs answers ENOENT.
        assertEquals(0, autre.supprimerFichier(((Fichier) surServeur("y")).id_fic));
        assertEquals(FuseException.ENOENT, fs.unlink("/demo/y"));

        // 39 is ENOTEMPTY, since documents holds notes.txt. The refused directory stays listed.
        assertEquals(39, fs.rmdir("/demo/documents"));
        assertTrue(lister("/demo").containsKey("documents"));
    }

    @Test
    void changesRightsOfFilesAndDirectories() throws Exception {
        assertEquals(0, fs.chmod("/demo/bienvenue.txt", 0100600));
        assertEquals(0100600, attributs("/demo/bienvenue.txt")[0]);
        // The server keeps the octal rights' digits as a decimal number: mode 0100600 gives 600,
        // and 040750 below gives 750.
        assertEquals(600, ((Fichier) surServeur("bienvenue.txt")).droits);
        assertEquals(0, fs.chmod("/demo/documents", 040750));
        assertEquals(750, ((Repertoire) surServeur("documents")).droits);
    }

    @Test
    void reportsTheQuotaAsBlocks() throws Exception {
        int[] stat = new int[3];
        assertEquals(0, fs.statfs((blockSize, blocks, free, avail, files, filesFree, namelen) -> {
            stat[0] = blockSize;
            stat[1] = blocks;
            stat[2] = free;
        }));
        Quota q = (Quota) autre.getQuota();
        // With a 1048576-byte quota and 512-byte blocks there are 2048 blocks in all. Free blocks
        // are the unused bytes divided by 512, rounded down.
        assertEquals(512, stat[0]);
        assertEquals(1048576 / 512, stat[1]);
        assertEquals((1048576 - q.taille) / 512, stat[2]);
    }

    @Test
    void showsExtendedAttributesAndRefusesChanges() throws Exception {
        List<String> noms = new ArrayList<String>();
        assertEquals(0, fs.listxattr("/demo/documents/notes.txt", noms::add));
        // containsAll is used, so names beyond these five don't fail the test.
        assertTrue(noms.containsAll(List.of("mimetype", "description", "ctime", "utime", "size")));
        ByteBuffer taille = ByteBuffer.allocate(16);
        assertEquals(0, fs.getxattr("/demo/documents/notes.txt", "size", taille));
        // "22" is the length of "Notes du groupe demo.\n". The text that
        // staleCachedCopyIsFetchedAgain uploads is also 22 bytes, so this value holds whichever
        // test runs first.
        assertEquals("22", new String(taille.array(), 0, taille.position()));
        // An unknown name gives ENOATTR. The buffer is reused, and its content is not checked.
        assertEquals(FuseException.ENOATTR, fs.getxattr("/demo/documents/notes.txt", "absent", taille));

        // setxattr, symlink and link are each refused with EROFS.
        assertEquals(FuseException.EROFS, fs.setxattr("/demo/documents/notes.txt", "a", ByteBuffer.allocate(1), 0));
        assertEquals(FuseException.EROFS, fs.symlink("/demo/documents/notes.txt", "/demo/lien"));
        assertEquals(FuseException.EROFS, fs.link("/demo/documents/notes.txt", "/demo/dur"));
    }

    @Test
    void fsyncRebuildsTheTreeOnlyWhenTheServerChanged() throws Exception {
        Object fh = ouvrir("/demo/bienvenue.txt");
        fs.fsync("/demo/bienvenue.txt", fh, false);
        // Two fsyncs with no change on the server in between must leave the inode of documents as
        // it was, which shows the tree was not rebuilt.
        long inode = attributs("/demo/documents")[2];
        fs.fsync("/demo/bienvenue.txt", fh, false);
        assertEquals(inode, attributs("/demo/documents")[2]);

        // autre creates a file in directory 121. That id is documents, since autre.txt shows up
        // under /demo/documents below.
        assertEquals(0, autre.touchFile("autre.txt", 121, 644).code);
        // fs has not yet seen the change, so the path is still missing.
        assertThrows(FuseException.class, () -> attributs("/demo/documents/autre.txt"));
        // This fsync finds that the server changed and rebuilds the tree: the new file appears,
        // and documents gets a new inode.
        assertEquals(0, fs.fsync("/demo/bienvenue.txt", fh, false));
        assertEquals(0x8000 | 0644, attributs("/demo/documents/autre.txt")[0]);
        assertNotEquals(inode, attributs("/demo/documents")[2]);
    }

    @Test
    void missingPathIsNoSuchEntry() {
        FuseException e = assertThrows(FuseException.class, () -> attributs("/demo/absent"));
        // The exception's message is checked, not just its type.
        assertEquals("No Such Entry", e.getMessage());
    }

    @Test
    void staleCachedCopyIsFetchedAgain() throws Exception {
        String path = "/demo/documents/notes.txt";
        assertEquals("Notes du groupe demo.\n", lire(path));
        // A separate Cache over the .cache folder, using autre. 123 is notes.txt's id: uploading
        // to 123 changes what lire(path) returns below.
        Cache cache = new Cache(autre, ".cache");
        assertEquals(0, cache.miseEnCache(123));
        ByteArrayOutputStream contenu = new ByteArrayOutputStream();
        contenu.write("Notes mises a jour !\n\n".getBytes());
        assertEquals(0, autre.upContenu(123, contenu, "text/plain"));
        // After the upload, fichierAjour reports the cached copy as out of date.
        assertFalse(cache.fichierAjour(123));
        // fs must fetch the new content instead of serving its old copy.
        assertEquals("Notes mises a jour !\n\n", lire(path));
        // Caching again brings the copy back up to date.
        assertEquals(0, cache.miseEnCache(123));
        assertTrue(cache.fichierAjour(123));
    }
}
