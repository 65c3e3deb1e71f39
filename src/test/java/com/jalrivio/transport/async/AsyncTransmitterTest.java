/*
 * Tests AsyncTransmitter against in-memory output streams. A slow stream checks that drain waits
 * for every queued byte, including a large batch. A stream that always fails checks that its error
 * surfaces from drain and that later transmits are refused. Each test starts the transmitter
 * before transmitting and stops it at the end.
 */
package com.jalrivio.transport.async;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

class AsyncTransmitterTest {

    @Test
    void drainWaitsUntilQueuedBytesAreWritten() throws Exception {
        // Each bulk write sleeps 200 ms, so data is still in flight when drain is called and drain
        // must really wait for it.
        ByteArrayOutputStream written = new ByteArrayOutputStream() {
            @Override
            public synchronized void write(byte[] b, int off, int len) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                super.write(b, off, len);
            }
        };
        AsyncTransmitter transmitter = new AsyncTransmitter(written, "test");
        transmitter.start();
        transmitter.transmit("PING\n");
        // A batch this large takes the writer long enough to copy that drain() would pass it by.
        byte[] block = new byte[1_000_000];
        block[block.length - 1] = (byte) 0xFF;
        transmitter.transmit(block);
        transmitter.drain();
        // ISO-8859-1 maps each byte to one char and back, so 0xFF survives the round trip into the
        // expected array.
        byte[] expected = ("PING\n" + new String(block, ISO_8859_1)).getBytes(ISO_8859_1);
        assertArrayEquals(expected, written.toByteArray());
        transmitter.stop();
    }

    @Test
    void failsAfterAWriteError() throws Exception {
        // Only write(int) is overridden and it always throws; OutputStream's default bulk write
        // calls write(int), so every write fails.
        AsyncTransmitter transmitter = new AsyncTransmitter(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("unplugged");
            }
        }, "test");
        transmitter.start();
        transmitter.transmit("PING\n");
        // The first error comes out of drain as the cause, and transmit then fails at once with
        // its own message.
        assertEquals("unplugged", assertThrows(IOException.class, transmitter::drain).getCause().getMessage());
        IOException e = assertThrows(IOException.class, () -> transmitter.transmit("PING\n"));
        assertEquals("Transmitter has failed", e.getMessage());
        transmitter.stop();
    }
}
