/*
 * Lists the system's serial ports through jSerialComm and wraps each one in a port descriptor,
 * either all at once or by looking one up by name. Both methods enumerate again on every call, so
 * each result reflects the ports present at that moment and is a new descriptor object.
 */
package com.jalrivio.transport.serial.jserialcomm;

import com.fazecast.jSerialComm.SerialPort;
import com.jalrivio.transport.serial.SerialPortDescriptor;
import com.jalrivio.transport.serial.SerialPortEnumerator;
import com.jalrivio.transport.serial.SerialPortNotFoundException;

import java.util.ArrayList;
import java.util.List;

public class JSerialCommPortEnumerator implements SerialPortEnumerator
{
	public JSerialCommPortEnumerator()
	{
	}

	@Override
	public List<SerialPortDescriptor> getAvailableSerialPorts()
	{
		SerialPort[] ports = SerialPort.getCommPorts();
		List<SerialPortDescriptor> list = new ArrayList<>(ports.length);
		for(SerialPort port : ports)
			list.add(new JSerialCommPortDescriptor(port));
		return list;
	}

	@Override
	public SerialPortDescriptor getPortByName(String name) throws SerialPortNotFoundException
	{
		for(SerialPort port : SerialPort.getCommPorts())
		{
			// The match is exact and case-sensitive on the system port name, and the first match
			// is returned. If nothing matches, the method throws SerialPortNotFoundException.
			if(port.getSystemPortName().equals(name))
				return new JSerialCommPortDescriptor(port);
		}
		throw new SerialPortNotFoundException(name);
	}
}
