/*
 * Writes log lines to a text file on a background thread, rotating the file once it grows large.
 * Each info, warning or error call enqueues a formatted line, plus a stack-trace string when an
 * exception is given, into a static queue shared by all instances; a single static thread drains
 * it into a static writer and flushes. Each instance has its own enabled flag, and a static count
 * of enabled instances keeps the thread alive until the last one stops. setLogFile chooses the
 * target file; until then drained lines are dropped.
 */
package ru.beldavo.rtuprototype.common;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

/**
 * Debug calls are discarded; info, warning and error calls are queued only while this instance's
 * logging is enabled.
 */
public class Logger implements LoggerInterface {

    private static final String DEFAULT_TAG = "RTU_LOG";

    private static Thread THREAD;
    /**
     * Number of instances currently started; the writer thread is stopped only when this reaches
     * zero.
     */
    private static final AtomicInteger ENABLED_COUNT = new AtomicInteger(0);
    private static final ConcurrentLinkedQueue<String> QUEUE = new ConcurrentLinkedQueue<String>();
    /**
     * Starts with no file, so nothing is written until setLogFile names one.
     */
    private static final LogWriter WRITER = new LogWriter((String) null);

    private boolean mIsLogfileEnabled =  false;

    /**
     * Starts logger to File. Can be stopped and started
     * at runtime
     */
    public synchronized void startLogger() {
        // Repeated calls on an already started instance do nothing and do not bump the count.
        if (!mIsLogfileEnabled) {
            mIsLogfileEnabled = true;
            ENABLED_COUNT.incrementAndGet();

            // A running writer thread is interrupted and a fresh thread takes over the shared
            // queue.
            if (THREAD != null) {
                THREAD.interrupt();
            }
            THREAD = new Thread(new WritingTask());
            THREAD.start();
        }
    }

    /**
     * Stops logger to File. Can be stopped and started
     * at runtime
     */
    public synchronized void stopLogger(){
        if (mIsLogfileEnabled) {
            mIsLogfileEnabled = false;

            // While other instances stay enabled the thread keeps running and their lines are
            // still written.
            if (ENABLED_COUNT.decrementAndGet() == 0) {
                if (THREAD != null) {
                    THREAD.interrupt();
                }
                // Lines still queued when the thread stops stay in the static queue and are
                // written once a later startLogger starts a new thread.
                THREAD = null;
            }
        }
    }

    /**
     * Switches the log file; a trailing ".txt" is stripped from the name
     * @param file File name
     */
    public void setLogFile(String file) {
        // Affects every instance because the writer is static.
        WRITER.switchWriter(file);
    }

    @Override
    public void d(String message) {
        d(DEFAULT_TAG, message, null);
    }

    @Override
    public void d(String tag, String message) {
        d(tag, message, null);
    }

    @Override
    public void d(String message, Exception e) {
        d(DEFAULT_TAG, message, e);
    }

    @Override
    public void d(String tag, String message, Exception e) {
        // debug messages are not logged
    }

    @Override
    public void i(String message) {
        i(DEFAULT_TAG, message, null);
    }

    @Override
    public void i(String tag, String message) {
        i(tag, message, null);
    }

    @Override
    public void i(String message, Exception e) {
        i(DEFAULT_TAG, message, e);
    }

    @Override
    public void i(String tag, String message, Exception e) {
        if (mIsLogfileEnabled) {
            // The message line is queued first and the stack trace as a separate entry; entries
            // from other threads may land between them.
            QUEUE.offer(buildLogString("[i] ", tag, message));

            if (e != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                try {
                    e.printStackTrace(pw);
                    QUEUE.offer(sw.toString());
                } catch (Exception ex) {
                    //ignore
                } finally{
                    try {
                        pw.close();
                    } catch (Exception ex) {
                        //ignore
                    }
                }

            }
        }
    }

    @Override
    public void w(String message) {
        w(DEFAULT_TAG, message, null);
    }

    @Override
    public void w(String tag, String message) {
        w(tag, message, null);
    }

    @Override
    public void w(String message, Exception e) {
        w(DEFAULT_TAG, message, e);
    }

    @Override
    public void w(String tag, String message, Exception e) {
        if (mIsLogfileEnabled) {
            QUEUE.offer(buildLogString("[w] ", tag, message));

            if (e != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);

                try {
                    e.printStackTrace(pw);
                    QUEUE.offer(sw.toString());
                } catch (Exception ex) {
                    //ignore
                } finally{
                    try {
                        pw.close();
                    } catch (Exception ex) {
                        //ignore
                    }
                }
            }
        }
    }

    @Override
    public void e(String message) {
        e(DEFAULT_TAG, message, null);
    }

    @Override
    public void e(String tag, String message) {
        e(tag, message, null);
    }

    @Override
    public void e(String message, Exception e) {
        e(DEFAULT_TAG, message, e);
    }

    @Override
    public void e(String tag, String message, Exception e) {
        if (mIsLogfileEnabled) {
            // Same layout as the info and warning methods; only the prefix differs.
            QUEUE.offer(buildLogString("[e] ", tag, message));

            if (e != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);

                try {
                    e.printStackTrace(pw);
                    QUEUE.offer(sw.toString());
                } catch (Exception ex) {
                    //ignore
                } finally{
                    try {
                        pw.close();
                    } catch (Exception ex) {
                        //ignore
                    }
                }
            }
        }
    }

    public static String buildLogString(String type, String tag, String message) {
        long time = System.currentTimeMillis();
        final Date currentDate = new Date(time);
        // Example: type "[w] ", tag "Net" and message "retry" give "[w] " + the Date text + " (" +
        // the epoch millis + ") RTU_LOG Net retry" and a newline; DEFAULT_TAG is included even
        // when the tag repeats it.
        final String resultMessage = type + currentDate.toString() + " (" + time  + ") " + DEFAULT_TAG + " "  + tag + " " + message + "\n";
        return resultMessage;
    }

    private static class WritingTask implements Runnable {
        @Override
        public void run() {
            // The interrupt flag is read and cleared on every pass and OR-ed in, so an interrupt
            // ends the loop once the current drain and flush finish.
            for (boolean isInterrupted = Thread.interrupted(); !isInterrupted; isInterrupted |= Thread.interrupted()) {
                String s;
                // Drains everything queued before flushing once; a failed write is logged, that
                // line is lost, and draining goes on.
                while ((s = QUEUE.poll()) != null) {
                    try {
                        WRITER.write(s);
                    } catch (IOException e) {
                        Log.e(DEFAULT_TAG, "Can't write log", e);
                    }
                }
                try {
                    WRITER.flush();
                } catch (IOException e) {
                    Log.e(DEFAULT_TAG, "Can't write log", e);
                }
                // The drain loop only exits on null, so this sleeps 250 ms between passes unless
                // an interrupt was seen; an interrupt during the sleep ends the loop.
                if (s == null && !isInterrupted) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        isInterrupted = true;
                    }
                }
            }
        }
    }

    /**
     * Appends to "<name>.txt" and counts characters written since the file was opened so it can
     * rotate the file.
     */
    private static class LogWriter extends Writer {

        private volatile FileWriter mWrapped;
        private volatile String mFilename;

        /**
         * Counts chars, not bytes, so the rotation threshold is in characters.
         */
        private volatile int mWrittenChars = 0;

        public LogWriter(String name) {
            mFilename = name;
            // Unlike switchWriter, this does not strip ".txt" from the name; an open failure
            // leaves the writer with no file.
            if (name != null) {
                try {
                    mWrapped = new FileWriter(name + ".txt", true);
                } catch (IOException ignored) {
                    mFilename = null;
                    mWrapped = null;
                }
            }
        }

        public void switchWriter(String name) {
            // The old writer is kept so it can be flushed and closed after the new one is
            // installed, letting writes move over before the old file closes.
            FileWriter oldW = mWrapped;
            mFilename = name;
            if (name != null) {
                // Example: "app.txt" becomes base "app" and opens "app.txt"; a name of exactly
                // ".txt" is kept and opens ".txt.txt".
                if (name.endsWith(".txt") && name.length() > 4) {
                    mFilename = name.substring(0, name.length() - 4);
                }

                try {
                    // Opened in append mode, so switching to an existing file continues it.
                    mWrapped = new FileWriter(mFilename + ".txt", true);
                } catch (IOException e) {
                    mFilename = null;
                    mWrapped = null;
                    Log.e(DEFAULT_TAG, "Can't switch log writer", e);
                }
            } else {
                // A null name turns writing off; later lines are dropped.
                mWrapped = null;
            }

            // The counter restarts for the new file even when append mode reopened existing
            // content.
            mWrittenChars = 0;
            if (oldW != null) {
                try {
                    oldW.flush();
                } catch (IOException ignored) {
                }
                try {
                    oldW.close();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public void close() throws IOException {
            if (mWrapped != null) {
                mWrapped.close();
            }
        }

        @Override
        public void flush() throws IOException {
            final FileWriter w = mWrapped;
            if (w != null) {
                w.flush();
            }
        }

        @Override
        public void write(char[] buf, int offset, int count) throws IOException {
            if (mWrapped != null) {
                mWrapped.write(buf, offset, count);
                mWrittenChars += count;
                rotateLogs();
            }
        }

        @Override
        public void write(String str, int offset, int count) throws IOException {
            // Local copy so a concurrent switch cannot null the field between the check and the
            // write.
            final FileWriter w = mWrapped;
            if (w != null) {
                w.write(str, offset, count);
                mWrittenChars += count;
                rotateLogs();
            }
        }

        private void rotateLogs() {
            // Threshold is 10 * 1024 * 1024 = 10,485,760 characters since the file was opened or
            // last rotated.
            if (mWrittenChars > 10 * 1024 * 1024) {
                // Reset first so a failed rotation is retried only after another 10,485,760
                // characters rather than on every write.
                mWrittenChars = 0;

                final FileWriter wrapped = mWrapped;
                if (wrapped == null || mFilename == null) {
                    return;
                }

                // Only one older generation is kept: the previous "_old" file is deleted before
                // the current file is copied over it.
                final File oldLogFile = new File(mFilename + "_old.txt");
                oldLogFile.delete();

                try {
                    wrapped.flush();
                    final File currentLogFile = new File(mFilename + ".txt");
                    FileUtils.copyFile(currentLogFile, oldLogFile);
                    currentLogFile.delete();
                    // Reopens a fresh "<name>.txt" and closes the writer that pointed at the
                    // deleted file.
                    switchWriter(mFilename);
                } catch (IOException e) {
                    // On failure the current writer stays open and the counter stays reset.
                    Log.e(DEFAULT_TAG, "Can't rotate logs", e);
                }
            }
        }
    }
}
