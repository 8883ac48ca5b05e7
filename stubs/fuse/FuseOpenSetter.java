/* Stand-in for the FUSE-J API (package fuse), which no registry serves: only the members that this project calls. */
package fuse;

/** Receives what open decides: the handle given back to the later calls, and the open options. */
public interface FuseOpenSetter {

    void setFh(Object fh);

    void setDirectIO(boolean directIO);

    void setKeepCache(boolean keepCache);
}
