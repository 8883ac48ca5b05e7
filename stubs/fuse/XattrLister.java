/* Stand-in for the FUSE-J API (package fuse), which no registry serves: only the members that this project calls. */
package fuse;

/** Receives the names of a file's extended attributes. */
public interface XattrLister {

    void add(String xattrName);
}
