/*
 * Names one serial port found by enumeration and opens it on request. The opened SerialPort is
 * wrapped in a connection that shares this descriptor's port object.
 */
package com.jalrivio.transport.serial.jserialcomm;

import com.fazecast.jSerialComm.SerialPort;
import com.jalrivio.transport.serial.SerialConnection;
import com.jalrivio.transport.serial.SerialPortDescriptor;

import java.io.IOException;

public class JSerialCommPortDescriptor implements SerialPortDescriptor
{
	private final SerialPort port;

	JSerialCommPortDescriptor(SerialPort port)
	{
		this.port = port;
	}

	@Override
	public String getName()
	{
		return port.getSystemPortName();
	}

	@Override
	public String getSystemPortPath()
	{
		return port.getSystemPortPath();
	}

	@Override
	public SerialConnection open(String applicationName, int timeoutMillis, int inputBufferSize) throws IOException
	{
		// The same inputBufferSize is passed for both the send and the receive queue size.
		if(!port.openPort(0, inputBufferSize, inputBufferSize))
			throw new IOException("Failed to open serial port: " + getName());
		// In semi-blocking mode a read returns as soon as any byte is available, or when
		// timeoutMillis expires.
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeoutMillis, 0);
		return new JSerialCommConnection(port);
	}

	@Override
	public String toString()
	{
		return "JSerialCommPortDescriptor[" + getName() + "]";
	}
}
