package com.jalrivio.transport.serial;

import com.jalrivio.transport.TransportException;

/**
 * Exception thrown when an enumerator cannot find a serial port in the available list.
 *
 * @see SerialPortEnumerator
 */
public class SerialPortNotFoundException extends TransportException {

    /**
     * Carries only the name in the message; no cause is attached.
     */
    public SerialPortNotFoundException(String portName) {
        super("Serial port not found: " + portName);
    }

}
