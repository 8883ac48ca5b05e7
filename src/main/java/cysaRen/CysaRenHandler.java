package cysaRen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles an individual open CysaRen file.
 *
 */
public class CysaRenHandler {

    private static final Log log = LogFactory.getLog(CysaRenFuse.class);
    private static final String MediaContent = null;
    InputStream in;
    ByteArrayOutputStream out;
    CysaRen fs;
    static Class logClass;


    public void open(int flags) throws IOException {


            out = new ByteArrayOutputStream();


    }

    public void read(ByteBuffer bb, long offset)
            throws IOException {

        if (in == null){
            return;
    }
            // Read up to the buffer's capacity from the input stream
            byte[] buff = new byte[bb.capacity()];
            // One call reads at most the buffer's capacity and ignores offset, so reads continue
            // from the stream's position; -1 at end of stream adds nothing.
            int nread = in.read(buff);
            if (nread > 0) {
                bb.put(buff, 0, nread);
            }
        if (log.isDebugEnabled()) {
            log.debug("read " + bb.position() + "/" + bb.capacity()
                    + " requested bytes");
        }
    }


    public void write(ByteBuffer bb, long offset) throws IOException {

        // Append
        byte[] buff = new byte[bb.capacity()];
        // Needs capacity bytes remaining, or a BufferUnderflowException is thrown; a buffer at
        // position 0 with limit equal to capacity qualifies.
        bb.get(buff);

        out.write(buff);
    }

    public boolean close() throws IOException {
        // True only when at least one byte was written since open.
        if (out.size() > 0)
            return true;
        else
            return false;
    }
}
