/*
 * One accept thread hands each connection to its own daemon thread, which reads the request and
 * then answers /7.html or streams silence until the client goes. The client and listener sets and
 * the peak are shared under the clients lock, and start must be called before stop.
 */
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
 * endless MP3 stream of silent frames to at most its max listeners. The status page counts the
 * stream connections: open now, the most open at once since it started, and the distinct client
 * addresses among those open now; it gives the max listeners and song title it was created with and
 * the bitrate of its frames. The live stream's address in the resources points at it:
 * http://localhost:18000/stream. Run it on its own with
 * java stubs/com/mivomex/laguthomasarya/StreamServerStub.java [port [max listeners [song title]]]
 */
public class StreamServerStub
{
	public static final int PORT = 18000;
	public static final int MAX_LISTENERS = 100;
	public static final String SONG_TITLE = "Stub Artist - Stub Song";
	public static final int BITRATE = 128;

	// One MPEG-1 Layer III frame, BITRATE kbps, 44.1 kHz, mono: header, then zero side info and
	// data (silence). A frame lasts about 26 ms.
	private static final byte[] SILENT_FRAME = new byte[417];
	static
	{
		SILENT_FRAME[0] = (byte) 0xFF;
		SILENT_FRAME[1] = (byte) 0xFB;
		SILENT_FRAME[2] = (byte) 0x90;
		SILENT_FRAME[3] = (byte) 0xC0;
	}

	private final int port;
	private final int maxListeners;
	private final String songTitle;
	private final Set<Socket> clients = new HashSet<>();
	// The open stream connections and the most open at once; guarded by clients.
	private final Set<Socket> listeners = new HashSet<>();
	private int peakListeners;
	private volatile boolean statusPageSet;
	private volatile String statusPage;
	private final AtomicInteger statusRequests = new AtomicInteger();
	private ServerSocket serverSocket;
	private Thread acceptThread;

	public StreamServerStub(int port)
	{
		this(port, MAX_LISTENERS, SONG_TITLE);
	}

	public StreamServerStub(int port, int maxListeners, String songTitle)
	{
		this.port = port;
		this.maxListeners = maxListeners;
		this.songTitle = songTitle;
	}

	/**
	 * The body served as /7.html from now on instead of the counted status; null answers it with
	 * 404 Not Found.
	 */
	public void setStatusPage(String page)
	{
		statusPage = page;
		statusPageSet = true;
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
					// Request headers are dropped, so a client asking with Icy-MetaData: 1 gets no
					// icy-metaint header and no title inside the stream, unlike the radio server
					// imitated, which interleaves metadata for such clients; here the song title
					// is only on /7.html.
					String path = readRequestPath(client.getInputStream());
					OutputStream out = client.getOutputStream();
					if (path.startsWith("/7.html"))
					{
						statusRequests.incrementAndGet();
						answerStatusPage(out);
					}
					else if (addListener(client))
					{
						streamSilence(out);
					}
					else
					{
						out.write("HTTP/1.0 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n"
								.getBytes(StandardCharsets.US_ASCII));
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
						listeners.remove(client);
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

	/**
	 * Counts the client as a listener, or false when max listeners are connected already.
	 */
	private boolean addListener(Socket client)
	{
		synchronized (clients)
		{
			if (listeners.size() >= maxListeners)
			{
				return false;
			}
			listeners.add(client);
			peakListeners = Math.max(peakListeners, listeners.size());
			return true;
		}
	}

	/**
	 * The status page from what is open now: current listeners, status (1: serving), peak
	 * listeners, max listeners, unique listeners, bitrate, song title.
	 */
	private String countedStatusPage()
	{
		synchronized (clients)
		{
			Set<InetAddress> addresses = new HashSet<>();
			for (Socket listener : listeners)
			{
				addresses.add(listener.getInetAddress());
			}
			// The status field is always 1 here, while the real server reports 0 when no source is
			// feeding it.
			return "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners.size() + ",1,"
					+ peakListeners + "," + maxListeners + "," + addresses.size() + "," + BITRATE + "," + songTitle
					+ "</body></html>";
		}
	}

	private void answerStatusPage(OutputStream out) throws IOException
	{
		String page = statusPageSet ? statusPage : countedStatusPage();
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
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Stub stream\r\nicy-br: " + BITRATE + "\r\n\r\n")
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
		StreamServerStub stub = new StreamServerStub(args.length > 0 ? Integer.parseInt(args[0]) : PORT,
				args.length > 1 ? Integer.parseInt(args[1]) : MAX_LISTENERS, args.length > 2 ? args[2] : SONG_TITLE);
		stub.start();
		System.out.println("Stream on http://localhost:" + stub.port + "/stream, status on /7.html");
		stub.acceptThread.join();
	}
}
