package com.jalrivio.transport.serial;

import com.jalrivio.transport.Transport;
import com.jalrivio.transport.TransportConfiguration;
import com.jalrivio.transport.TransportException;
import com.jalrivio.transport.async.AsyncReceiver;
import com.jalrivio.transport.async.AsyncTransmitter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@link Transport} that streams data to and from an asynchronous serial link.
 *
 * <p>Keeps the serial link open permanently and appoints distinct transmit and receive threads to provide asynchronous
 * communication.
 */
public class SerialTransport implements Transport {

    private static final Logger LOG = LogManager.getLogger(SerialTransport.class);

    private final SerialPortDescriptor descriptor;

    private final TransportConfiguration configuration;

    private SerialConnection connection;
    private AsyncTransmitter transmitter;
    private AsyncReceiver receiver;

    /**
     * Creates a {@link SerialTransport} for the given port and a default configuration.
     *
     * @param portDescriptor port descriptor for the serial link to use
     */
    public SerialTransport(SerialPortDescriptor portDescriptor) {
        this(portDescriptor, TransportConfiguration.defaults());
    }

    /**
     * Creates a {@link SerialTransport} for the given port and configuration.
     *
     * @param portDescriptor port descriptor for the serial link to use
     * @param configuration  link parameters supplied by caller
     */
    public SerialTransport(SerialPortDescriptor portDescriptor, TransportConfiguration configuration) {
        this.descriptor = portDescriptor;
        this.configuration = configuration;
    }

    /**
     * Order matters: queued output is drained before the transmitter stops, and both threads stop
     * before the connection closes their streams.
     */
    @Override
    public void close() throws IOException {
        LOG.info("Closing serial transport on " + getName());
        // Drain and stop async I/O threads before closing the connection
        try {
            if (transmitter != null) {
                try {
                    transmitter.drain();
                } finally {
                    transmitter.stop();
                    transmitter = null;
                }
            }
        } finally {
            if (receiver != null) {
                receiver.stop();
                receiver = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
    }

    /**
     * {@inheritDoc}
     * <p>Waits until the async send queue has been fully drained to the serial link.
     */
    @Override
    public void flush() throws IOException {
        if (transmitter != null) {
            transmitter.drain();
        }
    }

    public int getBaudRate() {
        // Before open, or after close, this reports the configured rate, not any rate set later
        // through setBaudRate.
        return connection != null ? connection.getBaudRate() : configuration.getBaudRate();
    }

    public SerialConnection getConnection() {
        return connection;
    }

    /**
     * Reading this stream directly competes with the receiver thread for the same bytes.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        ensureOpen();
        return connection.getInputStream();
    }

    @Override
    public String getName() {
        return descriptor.getName();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        ensureOpen();
        return connection.getOutputStream();
    }

    @Override
    public boolean isOpen() {
        // Open means only that a connection object exists; it stays true after the I/O threads
        // have failed.
        return connection != null;
    }

    /**
     * Opens the serial link for communication.
     *
     * <ul>
     *   <li>Baud rate, data bits, stop bits, parity and flow control from the configuration
     *   <li>Timeout from {@link TransportConfiguration#getReceiveTimeoutMillis()} on all blocking read operations
     *   <li>Binary mode, no receive framing
     * </ul>
     *
     * @throws TransportException if the transport is already open
     */
    @Override
    public void open() throws IOException {
        if (isOpen()) {
            throw new TransportException("Transport already open: " + getName());
        }
        LOG.info("Opening serial transport on " + descriptor.getName());
        // The port is always opened under this fixed name, regardless of the descriptor's name.
        connection = descriptor.open(
                "RuskinTransport",
                configuration.getReceiveTimeoutMillis(),
                configuration.getInputBufferSize());
        try {
            connection.setSerialPortParams(
                    configuration.getBaudRate(),
                    configuration.getDataBits(),
                    configuration.getStopBits(),
                    configuration.getParity());
            connection.setFlowControlMode(configuration.getFlowControl());
            // A finite receive timeout keeps the reader thread from blocking forever, so stop()
            // can end it.
            connection.enableReceiveTimeout(configuration.getReceiveTimeoutMillis());
            connection.disableReceiveFraming();
            transmitter = new AsyncTransmitter(connection.getOutputStream(), getName());
            receiver = new AsyncReceiver(connection.getInputStream(), getName());
            transmitter.start();
            receiver.start();
        } catch (IOException e) {
            // A failed setup step closes what was opened, so the transport is closed again.
            close();
            throw e;
        }
    }

    @Override
    public byte[] receive(int length, long timeoutMillis) throws IOException {
        ensureOpen();
        return receiver.readFixedLength(length, timeoutMillis);
    }

    @Override
    public String receiveLine(long timeoutMillis) throws IOException {
        ensureOpen();
        return receiver.readLine(timeoutMillis);
    }

    /**
     * Drains the async TX queue, then changes the baud rate of the open connection.
     *
     * @param baudRate new baud rate in bit/s
     * @throws IOException if the baud rate cannot be changed
     */
    public void setBaudRate(int baudRate) throws IOException {
        ensureOpen();
        if (transmitter != null) {
            transmitter.drain();
        }
        connection.setSerialPortParams(
                baudRate,
                configuration.getDataBits(),
                configuration.getStopBits(),
                configuration.getParity());
    }

    @Override
    public void transmit(byte[] data) throws IOException {
        ensureOpen();
        // Returns once the data is queued; call flush() to wait until it has been written.
        transmitter.transmit(data);
    }

    @Override
    public void transmit(String data) throws IOException {
        transmit(data.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void ensureOpen() throws TransportException {
        if (!isOpen()) {
            throw new TransportException("Transport is not open: " + getName());
        }
    }

}
