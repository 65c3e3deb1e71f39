package com.jalrivio.transport.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A touch of platform-independent abstraction to allow interoperating with either the
 * <a href="https://github.com/Fazecast/jSerialComm">jSerialComm</a> or the standard
 * <a href="http://rxtx.qbang.org/">RXTX</a> library.
 */
public interface SerialConnection extends AutoCloseable {

    // defaults of raw serial connections; these constants share the integer codes used as
    // defaults in TransportConfiguration

    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;
    int FLOWCONTROL_NONE = 0;

    /**
     * {@inheritDoc}
     */
    @Override
    void close() throws IOException;

    /**
     * Disables framing on the data as it is received; any received data is made immediately available.
     */
    void disableReceiveFraming();

    /**
     * Sets the time to wait with this connection's input stream blocked.
     *
     * @param time timeout in milliseconds.
     * @throws IOException if the operation cannot be performed
     */
    public void enableReceiveTimeout(int time) throws IOException;

    /**
     * @return the baud rate for this connection
     */
    int getBaudRate();

    /**
     * @return an input stream for reading data from this connection.
     * @throws IOException if the operation cannot be performed
     */
    InputStream getInputStream() throws IOException;

    /**
     * @return the name of this connection
     */
    String getName();

    /**
     * @return an output stream for sending data to this connection.
     * @throws IOException if the operation cannot be performed
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * Sets the flow control mode for this connection.
     *
     * @param mode flow control mode
     * @throws IOException if the operation cannot be performed
     */
    void setFlowControlMode(int mode) throws IOException;

    /**
     * Sets all the serial port parameters of a connection to communicate with a device.
     *
     * @param baudRate baud rate in bits per second.
     * @param dataBits number of bits in each character
     * @param stopBits number of stop bits for each frame
     * @param parity type of parity used
     * @throws IOException if the operation cannot be performed
     */
    void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

}
