package com.jalrivio.transport.async;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Background thread that drains a byte queue and writes to an {@link OutputStream}.
 *
 * <p>Callers enqueue data with {@link #transmit(byte[])} or {@link #transmit(String)} and
 * return immediately; the background thread batches whatever has accumulated in the
 * queue and writes it in a single call.
 */
public class AsyncTransmitter {

    private static final Logger LOG = LogManager.getLogger(AsyncTransmitter.class);

    /**
     * drain() returns quietly after this long even if bytes remain queued.
     */
    private static final long DRAIN_TIMEOUT_MS = 5_000L;

    private final OutputStream outputStream;
    private final String name;
    private final BlockingQueue<Byte> transmitQueue;
    private volatile boolean running;
    /**
     * Bytes handed to transmit() and not yet written; drain() waits on it because the queue is
     * already empty while a batch is being written.
     */
    private final AtomicInteger unwritten = new AtomicInteger();
    private volatile long lastSpokenTo;
    private volatile IOException failure;
    private Thread thread;

    public AsyncTransmitter(OutputStream outputStream, String name) {
        this.outputStream = outputStream;
        this.name = name;
        this.transmitQueue = new LinkedBlockingQueue<>();
    }

    /**
     * Blocks until all queued data has been flushed to the output stream, the transmitter stops,
     * or the drain timeout elapses.
     *
     * @throws IOException if the transmitter has failed
     */
    public void drain() throws IOException {
        long deadline = System.currentTimeMillis() + DRAIN_TIMEOUT_MS;
        // Returns early without error if the transmitter stops or the deadline passes; only a
        // recorded failure is raised.
        while (running && System.currentTimeMillis() < deadline
               && unwritten.get() > 0) {
            try {
                // Polls every millisecond rather than waiting on a signal from the writer thread.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // On interrupt, returns with the interrupt flag set and without waiting for the
                // queue to empty.
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (failure != null) {
            throw new IOException("Transmitter failed during drain", failure);
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** Returns the wall-clock time (ms) of the last successful write, or 0 if nothing sent yet. */
    public long getLastSpokenTo() {
        return lastSpokenTo;
    }

    /** Starts the transmit thread. */
    public void start() {
        running = true;
        thread = new Thread(this::writeLoop, name + "-TX");
        thread.setDaemon(true);
        thread.start();
    }

    /** Signals the transmit thread to stop and joins it with a 2-second timeout. */
    public void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    /**
     * Enqueues {@code data} for transmission in the background.
     * Returns immediately; use {@link #drain()} to wait until it has been written.
     *
     * @throws IOException if the transmitter has already failed
     */
    public void transmit(byte[] data) throws IOException {
        // Checks for failure only at entry; bytes queued after the writer dies stay in the queue
        // unsent.
        if (failure != null) {
            throw new IOException("Transmitter has failed", failure);
        }
        unwritten.addAndGet(data.length);
        // Bytes of one call are offered one at a time, so concurrent callers' data may interleave.
        for (byte b : data) {
            transmitQueue.offer(b);
        }
    }

    /**
     * Enqueues {@code data} encoded as ISO-8859-1 for transmission.
     * Returns immediately; use {@link #drain()} to wait until it has been written.
     *
     * @throws IOException if the transmitter has already failed
     */
    public void transmit(String data) throws IOException {
        transmit(data.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void writeLoop() {
        List<Byte> batch = new ArrayList<>();
        while (running) {
            try {
                // The 100 ms poll lets the loop notice that running was cleared even when the
                // queue stays empty.
                Byte first = transmitQueue.poll(100, TimeUnit.MILLISECONDS);
                if (first == null) continue;
                batch.clear();
                batch.add(first);
                // Takes everything queued now, so several transmit calls may go out in one write.
                transmitQueue.drainTo(batch);
                byte[] data = new byte[batch.size()];
                for (int i = 0; i < batch.size(); i++) {
                    data[i] = batch.get(i);
                }
                outputStream.write(data);
                outputStream.flush();
                unwritten.addAndGet(-data.length);
                lastSpokenTo = System.currentTimeMillis();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (IOException e) {
                if (running) {
                    LOG.error(name + "-TX: Write error", e);
                }
                failure = e;
                // After a write error the thread ends and everything still queued is dropped.
                running = false;
                break;
            }
        }
    }

}
