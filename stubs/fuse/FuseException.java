/* Stand-in for the FUSE-J API (package fuse), which no registry serves: only the members that this project calls. */
package fuse;

/**
 * An error of a filesystem operation, carrying the errno that the kernel receives.
 */
public class FuseException extends Exception {

    public static final int ENOENT = 2;
    public static final int EIO = 5;
    public static final int EBADF = 9;
    public static final int EAGAIN = 11;
    public static final int ENOTDIR = 20;
    public static final int EROFS = 30;
    public static final int ENOATTR = 61;

    /** The errno; EIO until initErrno sets it. */
    int errno = EIO;

    public FuseException(String message) {
        super(message);
    }

    public FuseException initErrno(int errno) {
        this.errno = errno;
        return this;
    }
}
