package com.jalrivio.transport.serial;

import java.io.IOException;

/**
 * Abstraction for serial port descriptors obtained from a {@link SerialPortEnumerator}'s
 * {@link SerialPortEnumerator#getAvailableSerialPorts()} or
 * {@link SerialPortEnumerator#getPortByName(String)} function.
 */
public interface SerialPortDescriptor {

    /**
     * Name provided for this port, which will typically be the system port path as well.
     *
     * @return the port name
     */
    String getName();

    /**
     * System-dependent port path, e.g. /dev/ttyUSB0 on Linux or COM1 on Windows.
     *
     * @return the system port path
     */
    String getSystemPortPath();

    /**
     * Opens a serial port on this descriptor for communication.
     *
     * @param name               name for the serial port to be opened
     * @param receiveTimeoutMs   number of milliseconds to wait while receiving data
     * @param inputBufferSize    size of the receive buffer. The buffer must be
     *                           sized to absorb the largest possible burst of data the device
     *                           may send before the transport has a chance to read it
     * @return a serial connection instance
     * @throws IOException if the operation cannot be performed
     */
    SerialConnection open(String name, int receiveTimeoutMs, int inputBufferSize) throws IOException;

}
