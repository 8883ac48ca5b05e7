/* Stand-in for the FUSE-J API (package fuse), which no registry serves: only the members that this project calls. */
package fuse;

/** Receives the entries of a directory. */
public interface FuseDirFiller {

    void add(String name, long inode, int mode);
}
