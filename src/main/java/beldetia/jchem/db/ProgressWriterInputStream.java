package beldetia.jchem.db;

import beldetia.jchem.file.ProgressWriter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Provide simple and automatic management of ProgressWriter used with 
 * FileToSQLHandler objects while processing inputstreams.
 */

public class ProgressWriterInputStream extends FilterInputStream {

    /** Number of bytes read */
    private int nread = 0;
    /**
     * Holds the bytes available when the stream was wrapped, or 0 if that call failed. reset uses
     * it to work out the position.
     */
    private int size = 0;

    /** ProgressWriter associated with this object */
    private ProgressWriter pw;

    /** FileToSQLHandler associated with this object. This may be null! */
    private FileToSQLHandler handler;
    /** Text informations passed to this object for the progress meter 
     *  to display what kind of the work is underway. This may be empty also! */
    private String handlerText;

    /**
     * Constructor.
     * @param message Message to be displayed in progress meter
     * @param in IntputStream to be processed
     * @param inputSize Total size of stream, used as the maximal value
     * of the progress range
     */
    public ProgressWriterInputStream(String message, InputStream in, long inputSize) {
	super(in);
        try {
	    size = in.available();
        } catch (IOException ioe) {
            size = 0;
        }

        // The progress range runs from 0 to inputSize, which is separate from size.
        pw = new ProgressWriter(message, 0L, inputSize);
    }

    /** Connect the given FileToSQLHandler object to this inputstream. 
     *  In this way, the progress meter could get more details about 
     *  the task
     * @param message Parts of message to be displayed in the progress meter
     *        only related with this handler
     * @param handler FileToSQLHandler object to be passed connected
     */
    public void connectFileToSQLHandler(String message, FileToSQLHandler handler) {
        this.handler = handler;
        handlerText = message;
    }

    /** Return the ProgressWriter associated with this object. When the user 
     *  cancels the task, the progress writer gets cancelled and it can 
     *  be detected and handled.
     * @return ProgressWriter object associated with this ProgresWriterInputStream
     */
    public ProgressWriter getProgressWriter() {
        return pw;
    }
            

    public int read() throws IOException {
	int c = in.read();
	if (c >= 0) {
	    nread++;
            pw.setProgress(nread);
            if (handler != null) {
                pw.setText(composeHandlerDataString(handler));
            }
        }
        // This check runs after every read, even one that hits end of stream.
        cancelCheck();
        return c;
    }

    public int read(byte[] b) throws IOException {
        int nr = in.read(b);
        if (nr > 0) {
            nread += nr;
            pw.setProgress(nread);
            if (handler != null) {
                pw.setText(composeHandlerDataString(handler));
            }
        }
        cancelCheck();
        return nr;
    }
  
    public synchronized int read (byte b[], int off, int len) throws IOException
    {
        int nr = in.read(b,off,len);
        if (nr > 0) {
            nread += nr;
            pw.setProgress(nread);
            if (handler != null) {
                pw.setText(composeHandlerDataString(handler));
            }
        }
        cancelCheck();
        return nr;
    }

    /**
     * Skipped bytes count as progress, but no cancel check is made here. The long count is cast to
     * int.
     */
    public long skip(long n) throws IOException {
	long nr = in.skip(n);
	if (nr > 0)
        {
	    nread += (int)nr;
            pw.setProgress(nread);
            if (handler != null) {
                pw.setText(composeHandlerDataString(handler));
            }
        }
	return nr;
    }


    /**
     * The wrapped stream is closed first. If that close throws, the progress writer is left open.
     */
    public void close() throws IOException
    {
        in.close();
        pw.close();
    }
    /**
     * Repositions this stream to the position at the time the
     * <code>mark</code> method was last called on this input stream.
     * Setting reset at the beginning sets the progress meter to zero 
     * respectively.
     */
    public synchronized void reset () throws IOException
    {
        in.reset();
	// Position is the wrapped size minus the bytes still available. With size 1000 and 700
	// available after reset, progress goes back to 300.
	nread = size - in.available();
        pw.setProgress(nread);
        if (handler != null) {
            pw.setText(composeHandlerDataString(handler));
        }
    }

    /**
     * With no handler, a cancel throws InterruptedIOException carrying the bytes read so far. With
     * a handler, the handler is told to stop and the read returns normally.
     */
    private void cancelCheck() throws InterruptedIOException {
        if (pw.isCanceled()) {
            if (handler == null) {
                InterruptedIOException x = new InterruptedIOException("Work has been cancelled.");
                x.bytesTransferred = nread;
                throw x;
            }
            else {
                handler.stop();
            }
        }
    }

    private String composeHandlerDataString(FileToSQLHandler handler) 
    {
        return handlerText  + " processed: " + handler.getProcessed() +
                ", imported: " + handler.getImported() +
                ", duplicates: " + handler.getDuplicates() +
                ", empty: "+ handler.getEmpty() + " ";
    }
}
