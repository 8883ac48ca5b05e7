package cysaRen;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * An CysaRen cache of directory structure and contents.
 *
 */
public class CysaRenCache {

    /* the underlying CysaRen implementation */
    private CysaRen fs;

    /**
     * Callers must lock this map before reading or filling it; getDirectorys holds that lock while
     * it checks whether the map is empty.
     */
    HashMap<String, Map.Entry> directorys = new HashMap<String, Map.Entry>();

    public CysaRenCache(CysaRen fs) {
        this.fs = fs;
    }

    public HashMap<String, Map.Entry> getDirectorys() throws IOException {

        synchronized (directorys){
            if (directorys.isEmpty())
            {

            }
        }
    return directorys;
    }


    }
