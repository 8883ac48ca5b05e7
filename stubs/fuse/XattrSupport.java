/* Stand-in for the FUSE-J API (package fuse), which no registry serves: only the members that this project calls. */
package fuse;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Extended attributes, for a Filesystem3 that also implements this interface.
 */
public interface XattrSupport {

    int getxattrsize(String path, String name, FuseSizeSetter sizeSetter) throws FuseException;

    int getxattr(String path, String name, ByteBuffer dst) throws FuseException, BufferOverflowException;

    int listxattr(String path, XattrLister lister) throws FuseException;

    int setxattr(String path, String name, ByteBuffer value, int flags) throws FuseException;

    int removexattr(String path, String name) throws FuseException;
}
