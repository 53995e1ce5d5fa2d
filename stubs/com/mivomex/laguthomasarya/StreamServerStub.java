package com.mivomex.laguthomasarya;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the live stream's server (a Shoutcast-style radio server), which can't be had
 * here. On loopback ("localhost") it serves the status page /7.html and, at any other path, an
 * endless MP3 stream of silent frames. The live stream's address in the resources points at it:
 * http://localhost:18000/stream. Run it on its own with
 * java stubs/com/mivomex/laguthomasarya/StreamServerStub.java [port]
 */
public class StreamServerStub
{
	public static final int PORT = 18000;

	// The server's status page: current listeners, status, peak listeners, max listeners, unique
	// listeners, bitrate, song title.
	public static final String STATUS_PAGE = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
			+ "<body>3,1,7,100,2,128,Stub Artist - Stub Song</body></html>";

	// One MPEG-1 Layer III frame, 128 kbps, 44.1 kHz, mono: header, then zero side info and data
	// (silence). A frame lasts about 26 ms.
	private static final byte[] SILENT_FRAME = new byte[417];
	static
	{
		SILENT_FRAME[0] = (byte) 0xFF;
		SILENT_FRAME[1] = (byte) 0xFB;
		SILENT_FRAME[2] = (byte) 0x90;
		SILENT_FRAME[3] = (byte) 0xC0;
	}

	private final int port;
	private final Set<Socket> clients = new HashSet<>();
	private volatile String statusPage = STATUS_PAGE;
	private final AtomicInteger statusRequests = new AtomicInteger();
	private ServerSocket serverSocket;
	private Thread acceptThread;

	public StreamServerStub(int port)
	{
		this.port = port;
	}

	/**
	 * The body served as /7.html from now on; null answers it with 404 Not Found.
	 */
	public void setStatusPage(String page)
	{
		statusPage = page;
	}

	/**
	 * How many times /7.html was asked for.
	 */
	public int getStatusRequests()
	{
		return statusRequests.get();
	}

	public void start() throws IOException
	{
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("localhost"), port));
		final ServerSocket server = serverSocket;
		acceptThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (! server.isClosed())
				{
					try
					{
						serve(server.accept());
					}
					catch (IOException e)
					{
						// closed by stop()
					}
				}
			}
		}, "StreamServerStub");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	public void stop() throws IOException
	{
		serverSocket.close();
		synchronized (clients)
		{
			for (Socket client : clients)
			{
				client.close();
			}
			clients.clear();
		}
	}

	private void serve(final Socket client)
	{
		synchronized (clients)
		{
			clients.add(client);
		}
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String path = readRequestPath(client.getInputStream());
					OutputStream out = client.getOutputStream();
					if (path.startsWith("/7.html"))
					{
						statusRequests.incrementAndGet();
						answerStatusPage(out);
					}
					else
					{
						streamSilence(out);
					}
				}
				catch (IOException | InterruptedException e)
				{
					// the client went away or the stub stopped
				}
				finally
				{
					synchronized (clients)
					{
						clients.remove(client);
					}
					try
					{
						client.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}, "StreamServerStub client");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The path of the request line; the headers up to the blank line are read and dropped.
	 */
	private static String readRequestPath(InputStream in) throws IOException
	{
		String requestLine = null;
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1)
		{
			if (c == '\n')
			{
				String text = line.toString().trim();
				if (text.length() == 0)
				{
					break;
				}
				if (requestLine == null)
				{
					requestLine = text;
				}
				line.setLength(0);
			}
			else
			{
				line.append((char) c);
			}
		}
		String[] parts = requestLine != null ? requestLine.split(" ") : new String[0];
		return parts.length > 1 ? parts[1] : "";
	}

	private void answerStatusPage(OutputStream out) throws IOException
	{
		String page = statusPage;
		if (page == null)
		{
			out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		else
		{
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length
					+ "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(body);
		}
		out.flush();
	}

	private static void streamSilence(OutputStream out) throws IOException, InterruptedException
	{
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Stub stream\r\nicy-br: 128\r\n\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		while (true)
		{
			out.write(SILENT_FRAME);
			out.flush();
			Thread.sleep(26);
		}
	}

	public static void main(String[] args) throws Exception
	{
		StreamServerStub stub = new StreamServerStub(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		stub.start();
		System.out.println("Stream on http://localhost:" + stub.port + "/stream, status on /7.html");
		stub.acceptThread.join();
	}
}
