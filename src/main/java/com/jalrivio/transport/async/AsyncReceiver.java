package com.jalrivio.transport.async;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Background thread that reads an {@link InputStream} and enqueues the received bytes for
 * callers. Uses a bulk-read loop to drain available bytes in one system call.
 *
 * <p>Provides two read methods, consumers must choose according to their reply type or purpose:
 * <ul>
 *   <li>{@link #readFixedLength(int, long)} - block until exactly {@code n} bytes have arrived
 *       (binary fixed-length replies)
 *   <li>{@link #readLine(long)} - block until a {@code \n} byte is seen (ASCII terminated
 *       replies)
 * </ul>
 *
 * <p>The background reader fills an unbounded byte queue; the read methods consume from the same
 * queue, so at most one consumer should read at a time or replies will be split between callers.
 */
public class AsyncReceiver {

    private static final Logger LOG = LogManager.getLogger(AsyncReceiver.class);

    private static final int READ_BUFFER_SIZE = 8192;

    private final InputStream inputStream;
    private final String name;
    /**
     * Unbounded, so a device that keeps sending while nobody reads grows memory without limit.
     */
    private final BlockingQueue<Byte> receiveQueue;
    private volatile boolean running;
    private volatile long lastHeardFrom;
    /**
     * Set by the reader thread on end of stream or read error; readers only report it once the
     * queue has run dry, so data received before the failure is still delivered.
     */
    private volatile IOException failure;
    private Thread thread;

    public AsyncReceiver(InputStream inputStream, String name) {
        this.inputStream = inputStream;
        this.name = name;
        this.receiveQueue = new LinkedBlockingQueue<>();
    }

    /** Returns the number of bytes currently queued in the receive queue. */
    public int available() {
        return receiveQueue.size();
    }

    /** Returns the wall-clock time (ms) of the last successful read, or 0 if nothing received yet. */
    public long getLastHeardFrom() {
        return lastHeardFrom;
    }

    public boolean isRunning() {
        return running;
    }

    /** Clears the receive queue immediately, discarding any buffered data. */
    public void purge() {
        // Racing with the reader thread, so bytes arriving during or just after the call may
        // remain queued.
        receiveQueue.clear();
    }

    /**
     * Reads exactly {@code length} bytes, blocking until all are received or the timeout expires.
     *
     * @param length        number of bytes to read
     * @param timeoutMillis maximum wait in milliseconds
     * @return a new byte array containing exactly {@code length} bytes
     * @throws IOException if fewer than {@code length} bytes arrive within the timeout
     */
    public byte[] readFixedLength(int length, long timeoutMillis) throws IOException {
        // A length of 0 returns an empty array at once without touching the queue; a negative
        // length throws NegativeArraySizeException.
        byte[] buffer = new byte[length];
        int pos = 0;
        // One deadline covers the whole read, so the timeout bounds the total wait rather than the
        // gap between bytes.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (pos < length) {
            long remaining = deadline - System.currentTimeMillis();
            // A timeout of 0 or less fails before any queued byte is taken, even if enough bytes
            // are already waiting.
            if (remaining <= 0) {
                throw new IOException(
                    "Receive timed out after " + timeoutMillis + " ms (got " + pos + "/" + length + " bytes)");
            }
            try {
                Byte b = receiveQueue.poll(remaining, TimeUnit.MILLISECONDS);
                if (b == null) {
                    // A timed-out poll after the reader failed reports the failure as the cause
                    // instead of a plain timeout.
                    if (failure != null) {
                        throw new IOException("Receiver has failed", failure);
                    }
                    throw new IOException(
                        "Receive timed out after " + timeoutMillis + " ms (got " + pos + "/" + length + " bytes)");
                }
                buffer[pos++] = b;
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption after
                // catching the IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Receive interrupted", e);
            }
        }
        return buffer;
    }

    /**
     * Reads a line terminated by {@code \n}.
     * The terminator is not included; leading and trailing whitespace is stripped by trim().
     *
     * @param timeoutMillis maximum wait in milliseconds
     * @return the line as an ASCII (ISO-8859-1) string, without the terminator
     * @throws IOException if the timeout expires before a line terminator is received
     */
    public String readLine(long timeoutMillis) throws IOException {
        StringBuilder sb = new StringBuilder();
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                throw new IOException("Receive timed out waiting for line terminator");
            }
            try {
                Byte b = receiveQueue.poll(remaining, TimeUnit.MILLISECONDS);
                if (b == null) {
                    if (failure != null) {
                        throw new IOException("Receiver has failed", failure);
                    }
                    throw new IOException("Receive timed out waiting for line terminator");
                }
                // Masking maps each byte to a char 0-255, the same as ISO-8859-1 decoding.
                char c = (char) (b & 0xFF);
                if (c == '\n') {
                    // trim() also removes a trailing '\r', so "OK\r\n" yields "OK"; a line made
                    // only of whitespace yields "".
                    return sb.toString().trim();
                }
                sb.append(c);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Receive interrupted", e);
            }
        }
    }

    /** Starts the receive thread. */
    public void start() {
        running = true;
        // Daemon thread, so a receiver left running does not keep the JVM alive.
        thread = new Thread(this::readLoop, name + "-RX");
        thread.setDaemon(true);
        thread.start();
    }

    /** Signals the receive thread to stop and joins it with a 2-second timeout. */
    public void stop() {
        // Cleared before the interrupt so the loop exits and a read error caused by shutdown is
        // not logged.
        running = false;
        if (thread != null) {
            thread.interrupt();
            try {
                // If the thread is still blocked in read after 2 s it is abandoned; closing the
                // stream afterwards is what unblocks it.
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    private void readLoop() {
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        while (running) {
            try {
                // Returning 0, or an InterruptedIOException such as jSerialComm's
                // SerialPortTimeoutException, means the port's receive timeout expired with no
                // data; the loop then re-checks running.
                int n = inputStream.read(buffer);
                // End of stream stops the loop permanently; there is no restart, and start() must
                // be called again with a new thread.
                if (n == -1) {
                    LOG.debug(name + "-RX: End of stream");
                    failure = new IOException("End of stream on " + name);
                    running = false;
                    break;
                }
                if (n > 0) {
                    lastHeardFrom = System.currentTimeMillis();
                    for (int i = 0; i < n; i++) {
                        receiveQueue.offer(buffer[i]);
                    }
                }
            } catch (InterruptedIOException e) {
                continue;
            } catch (IOException e) {
                if (running) {
                    LOG.error(name + "-RX: Read error", e);
                }
                failure = e;
                running = false;
                break;
            }
        }
    }

}
