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
    InputStream in;
    /** Where in stands in the file. */
    long position;
    ByteArrayOutputStream out;
    CysaRen fs;


    public void open(int flags) throws IOException {


            out = new ByteArrayOutputStream();


    }

    public void read(ByteBuffer bb, long offset)
            throws IOException {

        if (in == null){
            return;
    }
            // Read up to the buffer's remaining space from the input stream
            byte[] buff = new byte[bb.remaining()];
            // The stream first skips to offset from where it stands, backwards too where it can,
            // as a file's stream does. -1 at end of stream adds nothing.
            position += in.skip(offset - position);
            int nread = in.read(buff);
            if (nread > 0) {
                position += nread;
                bb.put(buff, 0, nread);
            }
        if (log.isDebugEnabled()) {
            log.debug("read " + bb.position() + "/" + bb.capacity()
                    + " requested bytes");
        }
    }


    public void write(ByteBuffer bb, long offset) throws IOException {

        // Append
        byte[] buff = new byte[bb.remaining()];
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
