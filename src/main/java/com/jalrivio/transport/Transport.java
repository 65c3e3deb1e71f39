package com.jalrivio.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A transport layer for communicating with Ruskin devices.
 *
 * <p>Provides synchronous read/write operations plus optional streams for
 * low-level consumers. Concrete implementations wrap a physical serial port
 * or a network socket.
 *
 * <p>All methods throw {@link IOException} on unrecoverable I/O failures.
 */
public interface Transport extends AutoCloseable {

    /** Closes the underlying connection, releasing all resources. */
    @Override
    void close() throws IOException;

    /** Waits for all buffered outbound data to be transmitted. */
    void flush() throws IOException;

    /** Returns a raw {@link InputStream} for the underlying link. */
    InputStream getInputStream() throws IOException;

    /** Human-readable identifier for this transport (e.g. "COM3"). */
    String getName();

    /** Returns a raw {@link OutputStream} for the underlying link. */
    OutputStream getOutputStream() throws IOException;

    /** Returns {@code true} if the transport has been opened and not yet closed. */
    boolean isOpen();

    /** Opens the transport and prepares it for communication. */
    void open() throws IOException;

    /**
     * Reads exactly {@code length} bytes, blocking until all are received or the
     * {@code timeoutMillis} expires.
     *
     * @param length        number of bytes to read
     * @param timeoutMillis maximum wait in milliseconds
     * @return a new byte array containing exactly {@code length} bytes
     * @throws IOException if the timeout is exceeded before all bytes arrive
     */
    byte[] receive(int length, long timeoutMillis) throws IOException;

    /**
     * Reads a line-feed-terminated ASCII line from the device.
     *
     * <p>The '\n' terminator is stripped, as are leading and trailing whitespace and control characters.
     *
     * @param timeoutMillis maximum wait in milliseconds
     * @return the response string, without the line-feed ('\n', ascii 10) terminator
     * @throws IOException if the timeout expires before a line terminator is received
     */
    String receiveLine(long timeoutMillis) throws IOException;

    /**
     * Transmits {@code data} to the device.
     *
     * @param data bytes to send
     * @throws IOException if the write fails
     */
    void transmit(byte[] data) throws IOException;

    /**
     * Transmits {@code message} to the device, encoding it as ISO-8859-1.
     *
     * @param message string to transmit
     * @throws IOException if the write fails
     */
    void transmit(String message) throws IOException;

}
