/* Stand-in for the FUSE-J API (package fuse), which no registry serves: only the members that this project calls. */
package fuse;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * The operations of a filesystem mounted by FuseMount. Each returns 0 on success or a positive
 * errno number.
 */
public interface Filesystem3 {

    int getattr(String path, FuseGetattrSetter getattrSetter) throws FuseException;

    int readlink(String path, CharBuffer link) throws FuseException;

    int getdir(String path, FuseDirFiller filler) throws FuseException;

    int mknod(String path, int mode, int rdev) throws FuseException;

    int mkdir(String path, int mode) throws FuseException;

    int unlink(String path) throws FuseException;

    int rmdir(String path) throws FuseException;

    int symlink(String from, String to) throws FuseException;

    int rename(String from, String to) throws FuseException;

    int link(String from, String to) throws FuseException;

    int chmod(String path, int mode) throws FuseException;

    int chown(String path, int uid, int gid) throws FuseException;

    int truncate(String path, long size) throws FuseException;

    int utime(String path, int atime, int mtime) throws FuseException;

    int statfs(FuseStatfsSetter statfsSetter) throws FuseException;

    int open(String path, int flags, FuseOpenSetter openSetter) throws FuseException;

    int read(String path, Object fh, ByteBuffer buf, long offset) throws FuseException;

    int write(String path, Object fh, boolean isWritepage, ByteBuffer buf, long offset) throws FuseException;

    int flush(String path, Object fh) throws FuseException;

    int release(String path, Object fh, int flags) throws FuseException;

    int fsync(String path, Object fh, boolean isDatasync) throws FuseException;
}
