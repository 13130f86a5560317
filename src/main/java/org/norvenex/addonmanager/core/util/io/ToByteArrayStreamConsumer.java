package org.norvenex.addonmanager.core.util.io;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads a stream to its end into memory. It can run on the caller's thread or on its own
 * {@link Thread}, e.g. to drain a process output while another one is read.
 */
public class ToByteArrayStreamConsumer implements Runnable {

    private final InputStream in;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private Exception exception = null;

    public ToByteArrayStreamConsumer(InputStream in) {
        this.in = in;
    }

    public void run() {
        byte[] buffer = new byte[8192];
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (Exception ex) {
            exception = ex;
        }
    }

    /**
     * @return the bytes read so far
     */
    public byte[] getByteArray() {
        return out.toByteArray();
    }

    /**
     * @return the exception met while reading, null if none
     */
    public Exception getException() {
        return exception;
    }

}
