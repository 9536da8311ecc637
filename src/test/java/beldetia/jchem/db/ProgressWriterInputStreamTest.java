/*
 * Checks that reading through ProgressWriterInputStream advances its progress writer by the bytes
 * consumed. It also checks that cancelling fails the read, or, once a FileToSQLHandler is
 * connected, stops that handler instead.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InterruptedIOException;

import org.junit.jupiter.api.Test;

class ProgressWriterInputStreamTest {

    /**
     * Wraps 100 zero bytes with a total of 100, so progress equals the bytes consumed.
     */
    private static ProgressWriterInputStream stream() {
        return new ProgressWriterInputStream("reading", new ByteArrayInputStream(new byte[100]), 100);
    }

    @Test
    void readingMovesTheProgressWriter() throws Exception {
        ProgressWriterInputStream in = stream();
        in.read();
        assertEquals(1, in.getProgressWriter().getProgress());
        in.read(new byte[10]);
        in.read(new byte[10], 0, 5);
        // 1 + 10 + 5 = 16, and skipping 4 brings progress to 20.
        assertEquals(16, in.getProgressWriter().getProgress());
        in.skip(4);
        assertEquals(20, in.getProgressWriter().getProgress());
        FileToSQLHandler handler = new FileToSQLHandler();
        in.connectFileToSQLHandler("import", handler);
        in.read();
        // Once a handler is connected, the text is built from the handler's counters, all zero
        // here.
        assertEquals("import processed: 0, imported: 0, duplicates: 0, empty: 0 ",
                in.getProgressWriter().getText());
        in.close();
    }

    @Test
    void cancellingStopsTheReadOrTheConnectedHandler() throws Exception {
        ProgressWriterInputStream in = stream();
        in.read(new byte[7]);
        in.getProgressWriter().cancel();
        InterruptedIOException e = assertThrows(InterruptedIOException.class, () -> in.read());
        // bytesTransferred is 8, one past the 7 bytes read before the cancel.
        assertEquals(8, e.bytesTransferred);

        ProgressWriterInputStream withHandler = stream();
        FileToSQLHandler handler = new FileToSQLHandler();
        withHandler.connectFileToSQLHandler("import", handler);
        withHandler.getProgressWriter().cancel();
        assertFalse(handler.isStopped());
        // With a handler connected, the cancelled read still returns a zero byte and stops the
        // handler rather than throwing.
        assertEquals(0, withHandler.read());
        assertTrue(handler.isStopped());
    }
}
