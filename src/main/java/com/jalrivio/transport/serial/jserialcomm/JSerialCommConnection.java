/*
 * Adapts a jSerialComm SerialPort to the SerialConnection interface by passing each call straight
 * to the port. The port descriptor's open builds it after opening the port, and both objects then
 * hold the same SerialPort, so closing this connection closes the port the descriptor refers to.
 */
package com.jalrivio.transport.serial.jserialcomm;

import com.fazecast.jSerialComm.SerialPort;
import com.jalrivio.transport.serial.SerialConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JSerialCommConnection implements SerialConnection
{
	private final SerialPort port;

	JSerialCommConnection(SerialPort port)
	{
		this.port = port;
	}

	@Override
	public void close() throws IOException
	{
		// closePort signals failure by returning false rather than throwing, so a false result
		// becomes an IOException that names the port.
		if(!port.closePort())
			throw new IOException("Failed to close serial port: " + getName());
	}

	@Override
	public void disableReceiveFraming()
	{
		// Intentionally does nothing.
	}

	@Override
	public void enableReceiveTimeout(int millis) throws IOException
	{
		// Uses the same semi-blocking read mode that the descriptor's open sets, so only the read
		// timeout changes here.
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, millis, 0);
	}

	@Override
	public int getBaudRate()
	{
		return port.getBaudRate();
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		InputStream istream = port.getInputStream();
		// A null stream from the library is turned into an IOException, so callers get either a
		// stream or an exception.
		if(istream == null)
			throw new IOException("Failed to get input stream for " + getName());
		return istream;
	}

	@Override
	public String getName()
	{
		return port.getSystemPortName();
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		OutputStream ostream = port.getOutputStream();
		if(ostream == null)
			throw new IOException("Failed to get output stream for " + getName());
		return ostream;
	}

	@Override
	public void setFlowControlMode(int flowControl) throws IOException
	{
		// The int is passed through unchanged, so callers must use jSerialComm's flow-control flag
		// values.
		port.setFlowControl(flowControl);
	}

	@Override
	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws IOException
	{
		port.setBaudRate(baudRate);
		port.setNumDataBits(dataBits);
		port.setNumStopBits(stopBits);
		port.setParity(parity);
	}
}
