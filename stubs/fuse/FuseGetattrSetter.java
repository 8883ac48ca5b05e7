/* Stand-in for the FUSE-J API (package fuse), which no registry serves: only the members that this project calls. */
package fuse;

/** Receives the attributes of a file, times in seconds. */
public interface FuseGetattrSetter {

    void set(long inode, int mode, int nlink, int uid, int gid, int rdev, long size, long blocks,
             int atime, int mtime, int ctime);
}
