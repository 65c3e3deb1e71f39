/*
 * Tests run an AsyncReceiver over three kinds of input. Piped streams act as a device that writes
 * bytes on demand, a byte array acts as a stream that ends, and a hand-written stream throws read
 * errors on cue. Each test calls start first and the after-each hook stops the receiver. Line,
 * fixed-length, purge, timeout and failure behaviour are checked through return values, exception
 * messages and isRunning.
 */
package com.jalrivio.transport.async;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AsyncReceiverTest {

    private AsyncReceiver receiver;

    /**
     * Every test must call this, because stop() below uses the field and would throw on a null
     * receiver.
     */
    private void start(InputStream in) {
        receiver = new AsyncReceiver(in, "test");
        receiver.start();
    }

    @AfterEach
    void stop() {
        receiver.stop();
    }

    @Test
    void readsLinesAndFixedLengthsAndPurges() throws Exception {
        PipedOutputStream device = new PipedOutputStream();
        start(new PipedInputStream(device));
        device.write("OK\r\n".getBytes());
        // These two bytes arrive after the line terminator and stay queued, so they become the
        // first two of the three-byte fixed read below; readLine also drops the "\r" before "\n".
        device.write(new byte[] {0, (byte) 0xFF});
        device.flush();
        assertEquals("OK", receiver.readLine(1000));
        device.write(7);
        device.flush();
        assertArrayEquals(new byte[] {0, (byte) 0xFF, 7}, receiver.readFixedLength(3, 1000));
        device.write("STALE\n".getBytes());
        device.flush();
        // Polls until all six bytes of "STALE\n" are queued, so purge discards them instead of
        // racing the background reader; otherwise the next readLine could return "STALE".
        while (receiver.available() < 6) {
            Thread.sleep(10);
        }
        receiver.purge();
        device.write("FRESH\n".getBytes());
        device.flush();
        assertEquals("FRESH", receiver.readLine(1000));
    }

    @Test
    void timesOutWithoutEnoughBytes() throws Exception {
        PipedOutputStream device = new PipedOutputStream();
        start(new PipedInputStream(device));
        device.write(1);
        device.flush();
        // Only one of the two bytes arrives, so the read waits its full 200 ms and the message
        // reports the count received; the lone byte has no terminator, so readLine times out too.
        IOException e = assertThrows(IOException.class, () -> receiver.readFixedLength(2, 200));
        assertEquals("Receive timed out after 200 ms (got 1/2 bytes)", e.getMessage());
        e = assertThrows(IOException.class, () -> receiver.readLine(200));
        assertEquals("Receive timed out waiting for line terminator", e.getMessage());
    }

    @Test
    void deliversQueuedBytesBeforeReportingEndOfStream() throws Exception {
        // The stream ends right after "!" with no terminator, yet both queued pieces are still
        // handed out before the end-of-stream failure appears; its cause names "test", the name
        // passed to the constructor.
        start(new ByteArrayInputStream("LAST\n!".getBytes()));
        assertEquals("LAST", receiver.readLine(1000));
        assertArrayEquals(new byte[] {'!'}, receiver.readFixedLength(1, 1000));
        IOException e = assertThrows(IOException.class, () -> receiver.readLine(200));
        assertEquals("Receiver has failed", e.getMessage());
        assertEquals("End of stream on test", e.getCause().getMessage());
        assertFalse(receiver.isRunning());
    }

    @Test
    void readsOnAfterATimedOutReadAndStopsOnAReadError() throws Exception {
        // The first read throws InterruptedIOException as a read timeout would, the second yields
        // "A\n", and every later read throws "unplugged".
        start(new InputStream() {
            private int calls;

            @Override
            public int read() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                switch (calls++) {
                    case 0:
                        throw new InterruptedIOException("read timed out");
                    case 1:
                        b[off] = 'A';
                        b[off + 1] = '\n';
                        return 2;
                    default:
                        throw new IOException("unplugged");
                }
            }
        });
        // Getting "A" shows the receiver kept reading after the InterruptedIOException; the later
        // "unplugged" error stops it and surfaces as the cause of the next read's exception.
        assertEquals("A", receiver.readLine(1000));
        IOException e = assertThrows(IOException.class, () -> receiver.readFixedLength(1, 200));
        assertEquals("unplugged", e.getCause().getMessage());
        assertFalse(receiver.isRunning());
    }
}
