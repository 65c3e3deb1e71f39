/*
 * Integration tests that start socat before each test to link two pseudo-terminals under /dev,
 * wait for both links, and end socat afterwards. exchange sends a text line and raw bytes one way
 * and checks that both arrive. The main test runs it in both directions, with default and custom
 * configurations, before and after an idle pause, then checks a baud change and close. A second
 * test checks unknown port names and a repeated open.
 */
package com.jalrivio.transport.serial;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.transport.TransportConfiguration;
import com.jalrivio.transport.TransportException;
import com.jalrivio.transport.serial.jserialcomm.JSerialCommPortEnumerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs two SerialTransports over a pair of linked pseudo-terminals that socat makes under /dev
 * (needs socat and root).
 */
class SerialTransportTest {

    private static final String PORT_A = "ttyJTRTEST0";
    private static final String PORT_B = "ttyJTRTEST1";

    private final SerialPortEnumerator enumerator = new JSerialCommPortEnumerator();
    private Process socat;

    @BeforeEach
    void linkPorts() throws Exception {
        // raw,echo=0 keeps the ptys from translating line endings or echoing bytes back, either of
        // which would break the exact byte comparisons.
        socat = new ProcessBuilder("socat", "pty,link=/dev/" + PORT_A + ",raw,echo=0",
                "pty,link=/dev/" + PORT_B + ",raw,echo=0").inheritIO().start();
        // Waits up to 50 × 100 ms = 5 s for both links; if they never appear the loop ends quietly
        // and the test fails later at port lookup.
        for (int i = 0; i < 50 && !(Files.exists(Path.of("/dev", PORT_A))
                && Files.exists(Path.of("/dev", PORT_B))); i++) {
            Thread.sleep(100);
        }
    }

    @AfterEach
    void unlinkPorts() throws Exception {
        socat.destroy();
        // waitFor blocks until socat has exited, so the next test starts only after this pair is
        // gone.
        socat.waitFor();
    }

    private static void exchange(SerialTransport from, SerialTransport to) throws Exception {
        from.transmit("PING\r\n");
        // The bytes include 0 and 0xFF to check that binary data passes unchanged after a CRLF
        // line, and that receiveLine leaves them for receive.
        from.transmit(new byte[] {0, 1, (byte) 0x7F, (byte) 0xFF});
        from.flush();
        assertEquals("PING", to.receiveLine(2000));
        assertArrayEquals(new byte[] {0, 1, (byte) 0x7F, (byte) 0xFF}, to.receive(4, 2000));
    }

    @Test
    void talksOverALinkedPair() throws Exception {
        List<String> names = enumerator.getAvailableSerialPorts().stream()
                .map(SerialPortDescriptor::getName).collect(Collectors.toList());
        assertTrue(names.containsAll(List.of(PORT_A, PORT_B)), names::toString);
        TransportConfiguration configuration = TransportConfiguration.builder()
                .baudRate(9600).receiveTimeoutMillis(200).inputBufferSize(1024).build();
        try (SerialTransport a = new SerialTransport(enumerator.getPortByName(PORT_A));
                SerialTransport b = new SerialTransport(enumerator.getPortByName(PORT_B), configuration)) {
            a.open();
            b.open();
            assertEquals(TransportConfiguration.DEFAULT_BAUD, a.getBaudRate());
            assertEquals(9600, b.getBaudRate());
            exchange(a, b);
            exchange(b, a);
            // Sleeps past twice the default receive timeout, plus 200 ms, so both transports sit
            // idle through read timeouts before exchanging again.
            Thread.sleep(TransportConfiguration.DEFAULT_RECEIVE_TIMEOUT_MS * 2 + 200);
            exchange(a, b);
            exchange(b, a);
            a.setBaudRate(57600);
            assertEquals(57600, a.getBaudRate());
            a.close();
            assertFalse(a.isOpen());
            // try-with-resources then closes a a second time, so closing an already closed
            // transport must not throw.
            assertThrows(TransportException.class, () -> a.transmit("PING\r\n"));
        }
    }

    @Test
    void refusesUnknownPortsAndASecondOpen() throws Exception {
        assertThrows(SerialPortNotFoundException.class, () -> enumerator.getPortByName("ttyJTRNONE"));
        try (SerialTransport a = new SerialTransport(enumerator.getPortByName(PORT_A))) {
            a.open();
            assertThrows(TransportException.class, a::open);
        }
    }
}
