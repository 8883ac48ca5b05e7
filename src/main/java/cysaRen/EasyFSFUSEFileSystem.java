package cysaRen;

import fuse.Filesystem3;
import fuse.FuseDirFiller;
import fuse.FuseException;
import fuse.FuseGetattrSetter;
import fuse.FuseOpenSetter;
import fuse.FuseStatfsSetter;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * Main class for the CysaRen FUSE Filesystem
 *
 */
public class EasyFSFUSEFileSystem implements Filesystem3 {

    /* -- constants -- */

    private long BLOCK_SIZE = 8096;
    private long NAME_LENGTH = 2048;
    private String clearCache = ".cache";



    /**
     * Creates a new instance of EasyFSFUSEFileSystem
     *
     */



    public EasyFSFUSEFileSystem(String uname, String pass) {


    }

    /**
     * Changes the permission bits of the file <code>path</code> to
     * <code>mode</code>.
     *
     * @param path  the name of the file.
     * @param mode  the permission bits. This contains the same bits as
     *              'chmod'.
     * @return an <code>int</code> value.
     */
    public int chmod(String path, int mode) throws FuseException {
        // Returned for every path, leaving the file untouched. chown, link, mknod, readlink,
        // rmdir, symlink, truncate, unlink and utime return the same 524, so callers see one code
        // for all of them.
        return 524;
    }

    /**
     * Changes the owner and group of the file <code>path</code>. In general
     * this is not of any interest.
     *
     * @param path  the name of the file.
     * @param uid   the new <code>uid</code> of the file's owner.
     * @param gid   the new <code>gid</code> of the file's owning group.
     * @return an <code>int</code> value.
     */
    public int chown(String path, final int uid, final int gid)
            throws FuseException {
        return 524;
    }

    /**
     * Flushes a file.
     *
     * @param path name of the file.
     * @param fh   file handle.
     * @return an <code>int</code> value
     */
    public int flush(String path, Object fh) throws FuseException {
        // This class holds no per-file buffers, so flush and fsync have nothing to push out and
        // report 0 at once.
        return 0;
    }

    /**
     * Synchronizes a file.
     *
     * @param path        name of the file.
     * @param fh          file handle.
     * @param isDatasync  whether only the data is to be synchronized.
     * @return an <code>int</code> value
     */
    public int fsync(String path, Object fh, boolean isDatasync)
            throws FuseException {
        return 0;
    }

    /**
     * Gets the file attributes.
     *
     * @param path  path to the file.
     * @param at  attribute values for the file.
     * @return an <code>int</code> value.
     */
    public int getattr(String path, final FuseGetattrSetter at)
            throws FuseException {

        // Every path, the root included, gets ENOENT, and the setter is never filled.
        return FuseException.ENOENT;
    }

    /**
     * Reads the directory referred to by <code>path</code>.
     *
     * @param path  path to the directory.
     * @param df   an object which will be called with the information on each
     *             entry in the directory.
     * @return an <code>int</code> value
     */
    public int getdir(String path, final FuseDirFiller df)
            throws FuseException {


        // The filler is never called, so a successful listing has no entries.
        return 0;
    }

    /**
     * Creates a link.
     *
     * @param from  existing file.
     * @param to    name of the link.
     * @return an <code>int</code> value
     */
    public int link(String from, String to) throws FuseException {
        return 524;
    }

    /**
     * Creates a new directory with permissions <code>mode</code>.
     *
     * @param path  name of the directory to be created.
     * @param mode  the requested permissions.
     * @return an error code.
     */
    public int mkdir(String path, final int mode) throws FuseException {
        return 0;
    }

    /**
     * Creates a device node. This is for creating a normal file the parameter
     * <code>rdev</code> can be ignored.
     *
     * @param path  name of the file to be created.
     * @param mode  the requested permissions.
     * @param rdev  the minor/major numbers of the newly created file.
     *              This is only of interest for device peudo-files.
     * @return an <code>int</code> value.
     */
    public int mknod(String path, final int mode, final int rdev)
            throws FuseException {
        return 524;
    }

    /**
     * Opens a file.
     *
     * @param path  name of the file to be opened.
     * @param flags open flags.
     * @param openSetter receives the open options for the file.
     * @return an <code>int</code> value
     */
    public int open(String path, int flags, FuseOpenSetter openSetter)
            throws FuseException {
        try {
            // With direct I/O, each read and write goes to this class rather than being served
            // from the kernel page cache.
            openSetter.setDirectIO(true);
            openSetter.setKeepCache(true);
        } catch (Exception e) {
                // Any exception from the setter ends the open with EBADF instead of propagating
                // as a FuseException.
                return FuseException.EBADF;
        }

        return 0;
    }

    /**
     * Reads a portion of a file.
     *
     * @param path  name of the file to be read.
     * @param fh    file handle.
     * @param buf   buffer which will contain the data that has been read.
     * @param offset the offset within the file, at which to start to read.
     * @return an error code.
     */
    public int read(String path, Object fh, ByteBuffer buf, long offset)
            throws FuseException {


        // Returns 0 without touching buf, so its position stays where the caller left it.
        return 0;
    }

    /**
     * Reads the object referenced by <code>path</code> into the buffer
     * <code>buf</code>.
     *
     * @param path name of the link to be read.
     * @param buf  pre-allocated buffer object to fill.
     * @return an <code>int</code> value.
     */
    public int readlink(String path, CharBuffer buf) throws FuseException {
        return 524;
    }

    /**
     * Releases a file.
     *
     * @param path path to the file.
     * @param fh file handle value returned from open.
     * @param flags open flags.
     * @return an <code>int</code> value.
     */
    public int release(String path, Object fh, int flags) throws FuseException {
        // fh and flags are not inspected.
        return 0;
    }

    /**
     * Renames from <code>from</code> to <code>to</code>.
     *
     * @param from  the name of the file or directory to be renamed.
     * @param to    the new name.
     * @return an error code.
     */
    public int rename(String from, String to) throws FuseException {

        // Both names go to stderr and 0 is returned; no entry is moved.
        System.err.println("RENAME: " + from + " - " + to);
        return 0;
    }

    /**
     * Removes an (empty) directory.
     *
     * @param path  the path to the directory to be removed.
     * @return an <code>int</code> value.
     */
    public int rmdir(String path) throws FuseException {
        return 524;
    }

    /**
     * Gets file system statistics.
     *
     * @param stats object to be filled.
     * @return an <code>int</code> value.
     */
    public int statfs(final FuseStatfsSetter stats) throws FuseException {
        // Returns 0 without calling any method on stats.
        return 0;
    }

    /**
     * Creates a symbolic link.
     *
     * @param from  target of the link.
     * @param to    name of the link.
     * @return an <code>int</code> value
     */
    public int symlink(String from, String to) throws FuseException {
        return 524;
    }

    /**
     * Truncates the file <code>path</code> to <code>size</code> bytes.
     *
     * @param path  the name of the file.
     * @param size  the new size.
     * @return an <code>int</code> value.
     */
    public int truncate(String path, long size) throws FuseException {
        return 524;

    }

    /**
     * Removes a file.
     *
     * @param path the name of the file.
     * @return an <code>int</code> value.
     */
    public int unlink(String path) throws FuseException {
        return 524;
    }

    /**
     * Changes the access and modification times of a file.
     *
     * @param path  path to the file.
     * @param atime new access time.
     * @param mtime new modification time.
     * @return an <code>int</code> value.
     */
    public int utime(String path, int atime, int mtime) throws FuseException {
        return 524;

    }

    /**
     * Writes a portion of a file.
     *
     * @param path  name of the file to be written.
     * @param fh    file handle.
     * @param isWritepage whether the write comes from a page write.
     * @param buf   buffer which contains the data to be written.
     * @param offset the offset within the file, at which to start to write.
     * @return an error code.
     */
    public int write(String path, Object fh, boolean isWritepage,
                     ByteBuffer buf, long offset) throws FuseException {



        // Returns 0 without consuming buf, so its position does not advance.
        return 0;
    }
}
