/*
 * Checks that CysaRenHandler's read fills the buffer from the given offset of its input stream,
 * whether that offset lies after or before the previous read.
 */
package cysaRen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CysaRenHandlerTest {

    @Test
    void readsFromTheOffset(@TempDir Path dir) throws Exception {
        Path fichier = Files.writeString(dir.resolve("f"), "abcdef");
        CysaRenHandler handler = new CysaRenHandler();
        handler.in = new FileInputStream(fichier.toFile());
        ByteBuffer bb = ByteBuffer.allocate(3);
        handler.read(bb, 3);
        assertEquals("def", new String(bb.array()));
        // clear puts the position back to 0, so the second read fills the same three bytes again.
        bb.clear();
        handler.read(bb, 0);
        assertEquals("abc", new String(bb.array()));
    }
}
