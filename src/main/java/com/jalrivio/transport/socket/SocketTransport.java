/*
 * Carries byte and line traffic over a TCP socket to a fixed host and port. open connects with up
 * to three attempts, then wraps the socket input in a BufferedInputStream that receive and
 * receiveLine share. The stream, receive and transmit methods call ensureOpen and fail until open
 * has succeeded. receive and receiveLine set a per-call read timeout and restore the configured
 * one afterwards. close, or a failed connect attempt, resets the socket and buffer to null so open
 * can be called again.
 */
package com.jalrivio.transport.socket;

import com.jalrivio.transport.Transport;
import com.jalrivio.transport.TransportConfiguration;
import com.jalrivio.transport.TransportException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SocketTransport implements Transport
{
	private static final Logger LOG = LogManager.getLogger(SocketTransport.class);

	private static final int MAX_CONNECT_ATTEMPTS = 3;
	private static final long CONNECT_RETRY_DELAY_MS = 500;

	private final InetSocketAddress address;
	private final TransportConfiguration configuration;
	private Socket socket;
	/**
	 * Bytes this buffer has already pulled from the socket are not visible through getInputStream,
	 * which returns the raw socket stream.
	 */
	private BufferedInputStream bufferedIn;

	public SocketTransport(String host, int port)
	{
		this(host, port, TransportConfiguration.defaults());
	}

	public SocketTransport(String host, int port, TransportConfiguration configuration)
	{
		// InetSocketAddress resolves the host name once, here. A host that cannot be resolved only
		// fails later, when open tries to connect.
		this.address = new InetSocketAddress(host, port);
		this.configuration = configuration;
	}

	@Override
	public void close() throws IOException
	{
		LOG.info("Closing socket transport to " + address);
		closeQuietly();
	}

	@Override
	public void flush() throws IOException
	{
		if(isOpen())
			socket.getOutputStream().flush();
	}

	public InetSocketAddress getAddress()
	{
		return address;
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		ensureOpen();
		return socket.getInputStream();
	}

	@Override
	public String getName()
	{
		return address.getHostString() + ":" + address.getPort();
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		ensureOpen();
		return socket.getOutputStream();
	}

	@Override
	public boolean isOpen()
	{
		// closeQuietly sets socket to null, so this stays false until the next successful open.
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	@Override
	public void open() throws IOException
	{
		if(isOpen())
			throw new TransportException("Transport already open: " + getName());

		LOG.info("Opening socket transport to " + address);

		IOException lastException = null;
		// In the worst case this takes three connect timeouts plus two 500 ms pauses, because no
		// pause follows the last attempt.
		for(int attempt = 1; attempt <= MAX_CONNECT_ATTEMPTS; attempt++)
		{
			try
			{
				socket = new Socket();
				socket.connect(address, configuration.getSocketConnectTimeoutMillis());
				socket.setSoTimeout(configuration.getSocketReadTimeoutMillis());
				bufferedIn = new BufferedInputStream(socket.getInputStream());
				LOG.info("Connected to " + address + " on attempt " + attempt);

				return;
			}
			catch(IOException e)
			{
				lastException = e;
				LOG.warn("Connection attempt " + attempt + "/" + MAX_CONNECT_ATTEMPTS + " failed: " + e.getMessage());
				// Discards the half-built socket, so the next attempt starts fresh and isOpen
				// stays false.
				closeQuietly();

				if(attempt < MAX_CONNECT_ATTEMPTS)
				{
					try
					{
						Thread.sleep(CONNECT_RETRY_DELAY_MS);
					}
					catch(InterruptedException ie)
					{
						// The interrupt flag is set again before giving up, so callers higher up
						// can still see the interrupt.
						Thread.currentThread()
								.interrupt();
						throw new TransportException("Connection interrupted", ie);
					}
				}
			}
		}

		throw new TransportException("Failed to connect to " + address + " after " + MAX_CONNECT_ATTEMPTS + " attempts",
				lastException);
	}

	@Override
	public byte[] receive(int length, long timeoutMillis) throws IOException
	{
		ensureOpen();
		int previousTimeout = socket.getSoTimeout();
		// Each read may block for up to the full timeout. A timeoutMillis of 0 becomes
		// setSoTimeout(0), which Socket treats as no timeout at all.
		socket.setSoTimeout(clampTimeout(timeoutMillis));
		try
		{
			byte[] buffer = new byte[length];
			long deadline = System.currentTimeMillis() + timeoutMillis;

			int offset = 0;
			while(offset < length)
			{
				// The deadline is checked only between reads, so a slow final read can run past
				// it. A SocketTimeoutException thrown by read passes out unwrapped.
				if(System.currentTimeMillis() > deadline)
				{
					throw new IOException(
							"Receive timed out (got " + offset + "/" + length + " bytes)");
				}

				int bytesRead = bufferedIn.read(buffer, offset, length - offset);
				if(bytesRead == -1)
				{
					throw new IOException(
							"End of stream (got " + offset + "/" + length + " bytes)");
				}
				// Example: for length 10, reads of 4 and then 6 bytes move offset to 4 and then
				// 10, and the loop ends.
				offset += bytesRead;
			}
			return buffer;
		}
		finally
		{
			// Restores the read timeout that open set, so later reads keep it.
			socket.setSoTimeout(previousTimeout);
		}
	}

	@Override
	public String receiveLine(long timeoutMillis) throws IOException
	{
		ensureOpen();
		int previousTimeout = socket.getSoTimeout();
		socket.setSoTimeout(clampTimeout(timeoutMillis));
		try
		{
			StringBuilder sb = new StringBuilder();
			int b;
			while(true)
			{
				b = bufferedIn.read();
				if(b == -1)
				{
					throw new IOException("End of stream");
				}
				// Each byte value 0 to 255 becomes the char with the same value, which matches the
				// ISO-8859-1 encoding that transmit uses.
				char c = (char) (b & 0xFF);
				if(c == '\n')
				{
					// The newline is dropped, and trim also strips a trailing carriage return. For
					// example, the bytes O, K, CR, LF give "OK".
					return sb.toString()
							.trim();
				}
				sb.append(c);
			}
		}
		catch(SocketTimeoutException e)
		{
			throw new IOException("Receive timed out waiting for line", e);
		}
		finally
		{
			socket.setSoTimeout(previousTimeout);
		}
	}

	@Override
	public void transmit(byte[] data) throws IOException
	{
		ensureOpen();
		OutputStream out = socket.getOutputStream();
		out.write(data);
		out.flush();
	}

	@Override
	public void transmit(String data) throws IOException
	{
		// getBytes replaces characters outside ISO-8859-1 with '?'.
		transmit(data.getBytes(StandardCharsets.ISO_8859_1));
	}

	static int clampTimeout(long timeoutMillis)
	{
		// Example: 5,000,000,000 ms is capped to 2,147,483,647, because setSoTimeout takes an int.
		if(timeoutMillis < 0)
		{
			throw new IllegalArgumentException("Timeout must be non-negative: " + timeoutMillis);
		}
		if(timeoutMillis > Integer.MAX_VALUE)
		{
			return Integer.MAX_VALUE;
		}
		return (int) timeoutMillis;
	}

	private void closeQuietly()
	{
		// The buffer is closed before the socket. IOExceptions from close are ignored, so a
		// failing close still lets both fields be reset to null.
		if(bufferedIn != null)
		{
			try
			{
				bufferedIn.close();
			}
			catch(IOException ignored)
			{
			}
			bufferedIn = null;
		}
		if(socket != null)
		{
			try
			{
				socket.close();
			}
			catch(IOException ignored)
			{
			}
			socket = null;
		}
	}

	private void ensureOpen() throws TransportException
	{
		if(!isOpen())
			throw new TransportException("Transport is not open: " + getName());
	}
}
