/* Stand-in for the FUSE-J API (package fuse), which no registry serves: only the members that this project calls. */
package fuse;

/** Receives the size of an extended attribute's value. */
public interface FuseSizeSetter {

    void setSize(int size);
}
