/* Stand-in for the FUSE-J API (package fuse), which no registry serves: only the members that this project calls. */
package fuse;

/** Receives the filesystem's statistics; blocksAvail below 0 means as many as blocksFree. */
public interface FuseStatfsSetter {

    void set(int blockSize, int blocks, int blocksFree, int blocksAvail, int files, int filesFree, int namelen);
}
