package beldetia.jchem.file;

import java.io.PrintStream;

/**
 * Follows the progress of a long task: its text, note and position between a minimum and a
 * maximum. The task asks it whether it was cancelled, and logs its errors through it.
 */
public class ProgressWriter {

    private final String message;
    private final long minimum;
    private long maximum;
    private long progress;
    private String text;
    private String note;
    private volatile boolean canceled;
    private final PrintStream log = System.err;

    public ProgressWriter(String message, long minimum, long maximum) {
        this.message = message;
        this.minimum = minimum;
        this.maximum = maximum;
        this.progress = minimum;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getProgress() {
        return progress;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    /**
     * Back to the start, for the next part of the task.
     */
    public void reset() {
        progress = minimum;
        note = null;
    }

    /**
     * Asks the task to stop; it sees this through isCanceled.
     */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Writes the message, and the stack trace where there is one, to the error stream.
     */
    public void log(int level, String msg, Throwable t) {
        log.println((message == null ? "" : message + ": ") + msg);
        if (t != null) {
            t.printStackTrace(log);
        }
    }

    public void close() {
        progress = maximum;
    }

}
