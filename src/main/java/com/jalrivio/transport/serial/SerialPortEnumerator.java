package com.jalrivio.transport.serial;

import java.util.List;

/**
 * Abstraction for different enumerators, such as
 * <a href="https://github.com/Fazecast/jSerialComm">jSerialComm</a> or
 * <a href="http://rxtx.qbang.org/">RXTX</a> libraries.
 */
public interface SerialPortEnumerator {

    /**
     * @return a list of all available serial ports, may be empty but never null
     */
    List<SerialPortDescriptor> getAvailableSerialPorts();

    /**
     * @param name port path, e.g. /dev/ttyUSB0 on Linux or COM1 on Windows
     * @return a descriptor for the specified system port
     * @throws SerialPortNotFoundException if the port was not found, preventing us from communicating with the device
     */
    SerialPortDescriptor getPortByName(String name) throws SerialPortNotFoundException;

}
