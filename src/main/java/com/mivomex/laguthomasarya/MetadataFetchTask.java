/*
 * Runs off the main thread through TrackInfoTask: doInBackground downloads the status page that
 * sits beside a stream address and turns its comma-separated body into an AudioResult, and
 * onPostExecute hands that result, or an error code, to the Dialogs.AudioCallback given at
 * construction. The address and the failure code are kept in fields because the worker sets them
 * and onPostExecute reads them afterwards.
 */
package com.mivomex.laguthomasarya;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (7.html at the root of the stream's server) and parses
 * it. The page's body is "current listeners,status,peak listeners,max listeners,unique
 * listeners,bitrate,song title". A failed page is reported to onError with the stream's address
 * (-1: could not be read, -3: not a status page), then onResult gets null.
 */
final class MetadataFetchTask extends TrackInfoTask<String, AudioResult>
{
	private static final int TIMEOUT_MS = 10000;
	// The page is one short line; reading stops after this much of a longer answer.
	private static final int MAX_PAGE_BYTES = 8192;

	private final Dialogs.AudioCallback callback;
	private String html;
	private int cause;

	MetadataFetchTask(Dialogs.AudioCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected AudioResult doInBackground(String... urls)
	{
		// Kept so that onPostExecute can report which address failed.
		html = urls[0];
		String page;
		try
		{
			page = readStatusPage(html);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Every I/O failure becomes cause -1, including a non-200 answer, because
			// readStatusPage turns that into an IOException.
			cause = -1;
			return null;
		}
		AudioResult result = parse(page);
		if (result == null)
		{
			cause = -3;
		}
		return result;
	}

	@Override
	protected void onPostExecute(AudioResult result)
	{
		if (result == null)
		{
			// onError comes before onResult, and onResult is called in both cases, so a callback
			// always sees null right after an error.
			callback.onError(html, cause);
		}
		callback.onResult(result);
	}

	private static String readStatusPage(String streamUrl) throws IOException
	{
		URL stream = new URL(streamUrl);
		URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// The server answers other clients than browsers with the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("status page answered " + code);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// The size is checked before each read, so up to one more buffer (1024 bytes) past
			// MAX_PAGE_BYTES can still be kept.
			while (out.size() <= MAX_PAGE_BYTES && (count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toString("UTF-8");
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * The status in the page's body, or null when the page is not a status page.
	 */
	private static AudioResult parse(String page)
	{
		// The tags are stripped first, so only the comma list of the body is left.
		String body = page.replaceAll("<[^>]*>", "").trim();
		// The limit of 7 keeps any commas in the song title inside the last field:
		// "5,1,9,100,4,128,Song, Part 2" gives the title "Song, Part 2".
		String[] fields = body.split(",", 7);
		if (fields.length < 7)
		{
			return null;
		}
		try
		{
			return new AudioResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
