/*
 * A command-line demo. With no arguments it lists serial ports from the jSerialComm enumerator.
 * Otherwise the first argument picks a serial or socket transport, and the message is sent with a
 * newline, flushed, and one reply line is printed. Opening, sending and receiving run inside
 * try-with-resources, so the transport is closed on every exit.
 */
package com.jalrivio.transport.example;

import com.jalrivio.transport.Transport;
import com.jalrivio.transport.serial.SerialPortDescriptor;
import com.jalrivio.transport.serial.SerialPortEnumerator;
import com.jalrivio.transport.serial.SerialPortNotFoundException;
import com.jalrivio.transport.serial.SerialTransport;
import com.jalrivio.transport.serial.jserialcomm.JSerialCommPortEnumerator;
import com.jalrivio.transport.socket.SocketTransport;

/**
 * Lists the serial ports, or sends one message to a device and prints its reply line.
 *
 * <pre>
 * TransportExample
 * TransportExample serial &lt;port name&gt; &lt;message&gt;
 * TransportExample socket &lt;host&gt; &lt;port&gt; &lt;message&gt;
 * </pre>
 */
public class TransportExample {

    public static void main(String[] args) throws Exception {
        SerialPortEnumerator enumerator = new JSerialCommPortEnumerator();
        if (args.length == 0) {
            for (SerialPortDescriptor port : enumerator.getAvailableSerialPorts()) {
                System.out.println(port.getName() + " " + port.getSystemPortPath());
            }
            return;
        }
        Transport transport;
        String message;
        // Any first argument other than "serial" is taken as a socket request; missing arguments
        // throw ArrayIndexOutOfBoundsException, and a non-numeric port throws
        // NumberFormatException.
        if (args[0].equals("serial")) {
            try {
                transport = new SerialTransport(enumerator.getPortByName(args[1]));
            } catch (SerialPortNotFoundException e) {
                System.err.println(e.getMessage());
                System.exit(1);
                // The return after System.exit lets the compiler treat transport as definitely
                // assigned below.
                return;
            }
            message = args[2];
        } else {
            transport = new SocketTransport(args[1], Integer.parseInt(args[2]));
            message = args[3];
        }
        try (transport) {
            transport.open();
            transport.transmit(message + "\n");
            transport.flush();
            // Waits up to 2000 ms for one reply line.
            System.out.println(transport.receiveLine(2000));
        }
    }

}
