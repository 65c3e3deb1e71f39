/*
 * Tests SocketTransport against a ServerSocket on the loopback address that plays the device.
 * device runs one Device callback on a background thread over the first accepted connection. Tests
 * join it with get, so assertion failures on the device side also fail the test. The server opens
 * before each test on a free port and closes after it.
 */
package com.jalrivio.transport.socket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrivio.transport.TransportConfiguration;
import com.jalrivio.transport.TransportException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs SocketTransport against a ServerSocket on the loopback address that plays the device's part.
 */
class SocketTransportTest
{
	interface Device
	{
		void serve(Socket socket) throws Exception;
	}

	private ServerSocket server;

	@BeforeEach
	void startServer() throws IOException
	{
		// Port 0 lets the system pick a free port, the backlog is 1, and binding to loopback keeps
		// the server off external interfaces.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	@AfterEach
	void stopServer() throws IOException
	{
		server.close();
	}

	private CompletableFuture<Void> device(Device device)
	{
		return CompletableFuture.runAsync(() -> {
			try(Socket socket = server.accept())
			{
				device.serve(socket);
			}
			catch(Exception e)
			{
				// A Runnable cannot throw checked exceptions, so they are wrapped; either way the
				// future completes exceptionally and get rethrows the failure as
				// ExecutionException.
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	void talksToTheDevice() throws Exception
	{
		CompletableFuture<Void> device = device(socket -> {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] request = new byte[8];
			in.readFully(request);
			// Reading exactly these 8 bytes shows the two transmits arrived in order as one
			// stream.
			assertArrayEquals(new byte[] {'P', 'I', 'N', 'G', '\n', 0, 1, (byte) 0xFF}, request);
			OutputStream out = socket.getOutputStream();
			// "\0\1" are octal escapes for bytes 0 and 1; bytes 2 and 3 follow 200 ms later, so
			// receive(4) must gather across two bursts.
			out.write("OK\r\n\0\1".getBytes());
			out.flush();
			Thread.sleep(200);
			out.write(new byte[] {2, 3});
			out.flush();
			// Expects end of stream, so transport.close() below must close the socket.
			assertEquals(-1, in.read());
		});
		SocketTransport transport = new SocketTransport("127.0.0.1", server.getLocalPort());
		transport.open();
		assertTrue(transport.isOpen());
		transport.transmit("PING\n");
		transport.transmit(new byte[] {0, 1, (byte) 0xFF});
		transport.flush();
		assertEquals("OK", transport.receiveLine(2000));
		assertArrayEquals(new byte[] {0, 1, 2, 3}, transport.receive(4, 2000));
		transport.close();
		assertFalse(transport.isOpen());
		device.get(5, TimeUnit.SECONDS);
	}

	@Test
	void timesOutAndEndsWithTheStream() throws Exception
	{
		CompletableFuture<Void> device = device(socket -> {
			socket.getOutputStream().write("PARTIAL".getBytes());
			// Sends 7 bytes with no terminator, holds the link 1 s, then the try in device closes
			// the socket.
			Thread.sleep(1000);
		});
		TransportConfiguration configuration = TransportConfiguration.builder()
				.socketReadTimeoutMillis(200)
				.build();
		try(SocketTransport transport = new SocketTransport("127.0.0.1", server.getLocalPort(), configuration))
		{
			transport.open();
			// Only 7 of 8 bytes ever come, so receive fails after 300 ms; the raw stream read then
			// throws SocketTimeoutException, showing the 200 ms read timeout is set on the socket.
			assertThrows(IOException.class, () -> transport.receive(8, 300));
			assertThrows(SocketTimeoutException.class, () -> transport.getInputStream().read());
			device.get(5, TimeUnit.SECONDS);
			// After get, the device has closed its end, so receiveLine reports end of stream;
			// receive(1) then reports 0 bytes, so the earlier PARTIAL bytes no longer count toward
			// it.
			assertEquals("End of stream", assertThrows(IOException.class, () -> transport.receiveLine(2000)).getMessage());
			assertEquals("End of stream (got 0/1 bytes)",
					assertThrows(IOException.class, () -> transport.receive(1, 2000)).getMessage());
		}
	}

	@Test
	void refusesCallsOutsideAnOpenLink() throws Exception
	{
		// The device only sleeps so the connection can be accepted; this future is never joined.
		device(socket -> Thread.sleep(500));
		SocketTransport transport = new SocketTransport("127.0.0.1", server.getLocalPort());
		assertThrows(TransportException.class, () -> transport.transmit("PING\n"));
		assertThrows(TransportException.class, () -> transport.receive(1, 100));
		assertThrows(TransportException.class, () -> transport.receiveLine(100));
		transport.open();
		// A second open on an open transport is refused.
		assertThrows(TransportException.class, transport::open);
		transport.close();
		// After close, transmit is refused just as it was before open.
		assertThrows(TransportException.class, () -> transport.transmit(new byte[] {1}));
	}

	@Test
	void failsAfterTheLastConnectAttempt() throws Exception
	{
		int port = server.getLocalPort();
		server.close();
		SocketTransport transport = new SocketTransport("127.0.0.1", port);
		long start = System.currentTimeMillis();
		TransportException e = assertThrows(TransportException.class, transport::open);
		// The closed port refuses every attempt, and open must take at least 1000 ms, which the
		// message attributes to two retry delays between three attempts; the cause is the
		// ConnectException from the connect attempts.
		assertTrue(System.currentTimeMillis() - start >= 1000, "two retry delays between three attempts");
		assertInstanceOf(ConnectException.class, e.getCause());
		assertFalse(transport.isOpen());
	}
}
