/*
 * Keeps a track list, a current index and a separate play order that advance() and previous() walk
 * according to the repeat and shuffle modes. PlaylistExpander builds instances from parallel
 * string arrays, either straight from resources or by fetching remote M3U/PLS playlists and RSS
 * feeds over HTTP and putting their tracks in place; build() must follow fromResources or expand.
 * PlaylistLoader writes a playlist as JSON to the app's files directory and reads it back, going
 * through a temporary file and a rename when it saves. readText is the UTF-8 reader that both
 * helpers share for network and file input, and one static Random drives every instance's shuffle.
 */
package com.mivomex.laguthomasarya;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its current index, play order and modes. Indices are list (row) positions;
 * the play order is a permutation of them that shuffle() rearranges.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum PlaylistSource
	{
		AUTOMATIC
	}

	/**
	 * MANUAL: the user asked for the next track. COMPLETED: the current track has ended.
	 */
	public enum AdvanceReason
	{
		MANUAL, COMPLETED
	}

	/**
	 * Shared by the shuffles of all playlists; reset() replaces it.
	 */
	private static Random random = new Random();

	public String id;
	public String name;
	public String folder;
	public String ownerClassName;
	public PlaylistSource source;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * PlaylistAdapter reads this to choose the play or pause mark on the current row.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	// The unexpanded resource arrays this playlist was made from
	public String[] trackFiles;
	public String[] trackTitles;
	public String[] trackDescriptions;
	public String[] trackTypes;

	/**
	 * A copy of the constructor's list, so later changes to the caller's list do not reach it.
	 * Positions in it are the row positions that every index method uses.
	 */
	private final List<AudioItem> items;
	/**
	 * order[k] is the index of the k-th track to play. It always has the same length as items and
	 * holds each index exactly once.
	 */
	private int[] order;
	/**
	 * -1 means no current track. setCurrentIndex stores -1 for any index outside the items.
	 */
	private int currentIndex = -1;

	Playlist(List<AudioItem> items)
	{
		// The play order starts as the identity: 3 items give [0,1,2].
		this.items = new ArrayList<AudioItem>(items);
		order = new int[this.items.size()];
		for (int i = 0; i < order.length; ++ i)
		{
			order[i] = i;
		}
	}

	/**
	 * Starts later shuffles from a new random seed.
	 */
	public static void reset()
	{
		random = new Random();
	}

	/**
	 * True when one of the tracks is a remote playlist or feed that has to be fetched and expanded.
	 */
	public static boolean isExpandable(Context context, int typesId, int filesId)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesId);
		String[] files = res.getStringArray(filesId);
		// Stops at the shorter array, so surplus types or files are ignored. An empty or null file
		// entry never counts as expandable.
		for (int i = 0; i < types.length && i < files.length; ++ i)
		{
			if (files[i] != null && files[i].length() > 0
					&& AudioItem.TrackType.fromString(types[i], files[i]).isExpandable())
			{
				return true;
			}
		}
		return false;
	}

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// For example, setCurrentIndex(5) on 3 items stores -1, and getCurrentItem then returns
		// null.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index)
	{
		// Excluding -1 keeps isCurrentIndex(-1) false even when there is no current track and
		// currentIndex is also -1.
		return index != -1 && index == currentIndex;
	}

	/**
	 * The key under which the cache keeps the track's record: its uri.
	 */
	public String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int indexOf(AudioItem item)
	{
		return items.indexOf(item);
	}

	public int indexOfUri(String uri)
	{
		// Linear scan in which the first match wins when uris repeat. Items with a null uri never
		// match, and a null argument matches nothing.
		for (int i = 0; i < items.size(); ++ i)
		{
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * A new random play order; the current track stays current.
	 */
	public void shuffle()
	{
		// Fisher–Yates: each step swaps position i with a random j in 0..i. Only order changes and
		// currentIndex is untouched, so the current track keeps playing but its place in the order
		// moves.
		for (int i = order.length - 1; i > 0; -- i)
		{
			int j = random.nextInt(i + 1);
			int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
	}

	/**
	 * Linear search. Because order is a permutation of 0..size-1, every valid index is found.
	 */
	private int orderPosition(int index)
	{
		for (int i = 0; i < order.length; ++ i)
		{
			if (order[i] == index)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. A completed track is repeated in ONE_TRACK mode. Past the
	 * last track the order starts again unless repeat is OFF, which returns false and keeps the index.
	 */
	public boolean advance(AdvanceReason reason)
	{
		if (order.length == 0)
		{
			return false;
		}
		// With no current track, the first entry of the order becomes current whatever the modes,
		// and true is returned.
		if (! isValidIndex(currentIndex))
		{
			currentIndex = order[0];
			return true;
		}
		// Only COMPLETED repeats the track. MANUAL moves on even in ONE_TRACK mode.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
		{
			return true;
		}
		// Trace: with order [2,0,1] and current 0, the position becomes 2 and the next track is
		// order[2] = 1. From current 1 the position is 3, which wraps to 0 in ONE_TRACK or
		// ALL_TRACKS, after a reshuffle in SHUFFLE mode.
		int pos = orderPosition(currentIndex) + 1;
		if (pos >= order.length)
		{
			if (repeatMode == RepeatMode.OFF)
			{
				return false;
			}
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				shuffle();
			}
			pos = 0;
		}
		currentIndex = order[pos];
		return true;
	}

	/**
	 * Moves to the previous track in play order; before the first one it goes to the last unless
	 * repeat is OFF, which returns false.
	 */
	public boolean previous()
	{
		if (order.length == 0)
		{
			return false;
		}
		if (! isValidIndex(currentIndex))
		{
			currentIndex = order[0];
			return true;
		}
		// Unlike advance, wrapping backwards never reshuffles. From the first position with repeat
		// on it goes to order[length-1].
		int pos = orderPosition(currentIndex) - 1;
		if (pos < 0)
		{
			if (repeatMode == RepeatMode.OFF)
			{
				return false;
			}
			pos = order.length - 1;
		}
		currentIndex = order[pos];
		return true;
	}

	/**
	 * The same playlist (same id), whether or not the same instance or contents.
	 */
	public boolean isSamePlaylist(Playlist other)
	{
		if (other == null)
		{
			return false;
		}
		if (other == this)
		{
			return true;
		}
		// Two distinct playlists with null ids never count as the same.
		return id != null && id.equals(other.id);
	}

	/**
	 * The very same instance.
	 */
	public boolean matches(Object other)
	{
		return other == this;
	}

	/**
	 * Same tracks in the same play order.
	 */
	public boolean hasSameOrder(Playlist other)
	{
		if (other == this)
		{
			return true;
		}
		if (other == null || other.size() != size())
		{
			return false;
		}
		// Compares uris position by position along each play order, so the same tracks in a
		// different shuffle are unequal. A null uri only matches a null uri.
		for (int i = 0; i < order.length; ++ i)
		{
			String uri = items.get(order[i]).uri;
			String otherUri = other.items.get(other.order[i]).uri;
			if (uri == null ? otherUri != null : ! uri.equals(otherUri))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds playlists: on a screen from its resource arrays, in a playlist manager by expanding
	 * them (remote playlists and feeds are fetched and replaced by their tracks).
	 */
	public static class PlaylistExpander
	{
		/**
		 * build() returns null in FAILED and CANCELLED. fromResources never changes the state, so
		 * it stays PENDING and build() succeeds.
		 */
		private enum ExpandState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public String id;
		public String name;
		// Identifies the playlist; used as id when no id is given
		public String key;
		public String folder;
		public String ownerClassName;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String[] trackFiles;
		public String[] trackTitles;
		public String[] trackDescriptions;
		public String[] trackTypes;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile so that a cancel() from another thread is seen by the expanding thread's loop
		 * and checks.
		 */
		private volatile ExpandState state = ExpandState.PENDING;
		/**
		 * The request in progress, kept so that cancel() can disconnect it and end a blocking
		 * read.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context)
		{
		}

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds one track per entry of the arrays, fetching nothing.
		 */
		public PlaylistExpander fromResources(Context context, int filesId, int titlesId,
				int descriptionsId, int typesId)
		{
			Resources res = context.getResources();
			setTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
					res.getStringArray(descriptionsId), res.getStringArray(typesId));
			// One item per file entry. Missing titles, descriptions or types read as "" through
			// entry, so those arrays may be shorter than trackFiles.
			for (int i = 0; i < trackFiles.length; ++ i)
			{
				items.add(newItem(i, AudioItem.TrackType.fromString(entry(trackTypes, i), trackFiles[i])));
			}
			return this;
		}

		/**
		 * Adds the entries; playlist and podcast entries are fetched and replaced by their tracks.
		 * Runs on a worker thread. A failed fetch makes build() return null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] types)
		{
			// A cancel that comes before the start makes expand do nothing.
			if (state == ExpandState.CANCELLED)
			{
				return this;
			}
			state = ExpandState.RUNNING;
			setTracks(files, titles, descriptions, types);
			try
			{
				// A cancel is checked between entries. A cancel during a fetch disconnects the
				// request, and the resulting IOException is caught below.
				for (int i = 0; i < trackFiles.length && state != ExpandState.CANCELLED; ++ i)
				{
					AudioItem.TrackType type = AudioItem.TrackType.fromString(entry(trackTypes, i), trackFiles[i]);
					if (type == AudioItem.TrackType.PLAYLIST)
					{
						// A fetched playlist or feed is replaced by its tracks; the entry itself,
						// with its resource title and description, is not added.
						addPlaylistTracks(fetch(trackFiles[i]));
					}
					else if (type == AudioItem.TrackType.PODCAST)
					{
						addFeedTracks(fetch(trackFiles[i]));
					}
					else
					{
						items.add(newItem(i, type));
					}
				}
				if (state != ExpandState.CANCELLED)
				{
					state = ExpandState.DONE;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Keeping CANCELLED here means a failure caused by the cancel's disconnect is not
				// reported as FAILED.
				if (state != ExpandState.CANCELLED)
				{
					state = ExpandState.FAILED;
				}
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
				if (state != ExpandState.CANCELLED)
				{
					state = ExpandState.FAILED;
				}
			}
			return this;
		}

		public Playlist build()
		{
			if (state == ExpandState.FAILED || state == ExpandState.CANCELLED)
			{
				return null;
			}
			Playlist playlist = new Playlist(items);
			// key takes the place of a missing id and of a missing name.
			playlist.id = (id != null) ? id : key;
			playlist.name = (name != null) ? name : key;
			playlist.folder = folder;
			playlist.ownerClassName = ownerClassName;
			playlist.source = source;
			playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
			playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
			// The arrays are handed over as references and are not copied, so the playlist and the
			// expander share them.
			playlist.trackFiles = trackFiles;
			playlist.trackTitles = trackTitles;
			playlist.trackDescriptions = trackDescriptions;
			playlist.trackTypes = trackTypes;
			// A SHUFFLE playlist starts in a random order. currentIndex is still -1, so the first
			// advance() picks order[0].
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel()
		{
			state = ExpandState.CANCELLED;
			HttpURLConnection c = connection;
			if (c != null)
			{
				c.disconnect();
			}
		}

		public boolean isCancelled()
		{
			return state == ExpandState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == ExpandState.PENDING;
		}

		public boolean isRunning()
		{
			return state == ExpandState.RUNNING;
		}

		private void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Only a null files array is replaced, by an empty one. The other arrays may stay
			// null, and entry() reads them as empty.
			trackFiles = (files != null) ? files : new String[0];
			trackTitles = titles;
			trackDescriptions = descriptions;
			trackTypes = types;
		}

		private static String entry(String[] array, int i)
		{
			// A null array, an index past its end or a null element all read as "".
			return (array != null && i < array.length && array[i] != null) ? array[i] : "";
		}

		private AudioItem newItem(int i, AudioItem.TrackType type)
		{
			return new AudioItem(trackFiles[i], entry(trackTitles, i), entry(trackDescriptions, i), type);
		}

		private String fetch(String address) throws IOException
		{
			HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
			// Published before the request is made so that cancel() can disconnect it.
			connection = c;
			try
			{
				c.setConnectTimeout(15000);
				c.setReadTimeout(15000);
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					// Any answer other than 200 fails the whole expand.
					throw new IOException("HTTP " + c.getResponseCode() + " for " + address);
				}
				return readText(c.getInputStream());
			}
			finally
			{
				// Cleared before disconnecting, so a later cancel() finds nothing to close.
				connection = null;
				c.disconnect();
			}
		}

		/**
		 * M3U (one address a line, #EXTINF:length,title before it) or PLS (FileN=, TitleN=).
		 */
		private void addPlaylistTracks(String text) throws IOException
		{
			BufferedReader reader = new BufferedReader(new StringReader(text));
			String line;
			String title = "";
			List<String> plsFiles = new ArrayList<String>();
			List<String> plsTitles = new ArrayList<String>();
			// M3U and PLS lines are handled in the same pass. M3U tracks are added as they are
			// read, while PLS entries are collected and added after the loop, so in mixed text all
			// M3U tracks come first.
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				String lower = line.toLowerCase();
				if (line.length() == 0 || lower.equals("[playlist]"))
				{
					continue;
				}
				if (lower.startsWith("#extinf:"))
				{
					int comma = line.indexOf(',');
					// "#EXTINF:123,Artist - Song" gives the title "Artist - Song" to the next
					// address line; everything before the first comma is dropped.
					title = (comma >= 0) ? line.substring(comma + 1).trim() : "";
				}
				else if (lower.startsWith("file") && line.indexOf('=') > 4)
				{
					setAt(plsFiles, plsIndex(line), line.substring(line.indexOf('=') + 1).trim());
				}
				else if (lower.startsWith("title") && line.indexOf('=') > 5)
				{
					setAt(plsTitles, plsIndex(line), line.substring(line.indexOf('=') + 1).trim());
				}
				else if (! line.startsWith("#") && (line.indexOf('=') < 0 || line.indexOf("://") >= 0))
				{
					// Any other line that is not a '#' comment and either has no '=' or contains
					// "://" is taken as an M3U address. It takes the last #EXTINF title, which is
					// then cleared so that the next address does not reuse it.
					items.add(new AudioItem(line, title, "", AudioItem.TrackType.fromString("", line)));
					title = "";
				}
			}
			// PLS tracks are added in number order. Slots left null by gaps in the numbering are
			// skipped, and a missing title reads "".
			for (int i = 0; i < plsFiles.size(); ++ i)
			{
				String file = plsFiles.get(i);
				if (file != null)
				{
					String plsTitle = (i < plsTitles.size() && plsTitles.get(i) != null) ? plsTitles.get(i) : "";
					items.add(new AudioItem(file, plsTitle, "", AudioItem.TrackType.fromString("", file)));
				}
			}
		}

		private static int plsIndex(String line)
		{
			// All digits before '=' count: "File12=" gives 11. A key with no digits maps to 0, and
			// "File0=" gives -1, which setAt ignores.
			String digits = line.substring(0, line.indexOf('=')).replaceAll("[^0-9]", "");
			return (digits.length() > 0) ? Integer.parseInt(digits) - 1 : 0;
		}

		private static void setAt(List<String> list, int index, String value)
		{
			if (index < 0)
			{
				return;
			}
			// Pads with null up to the index, so "File3=" arriving before "File1=" leaves empty
			// slots that are filled later or skipped.
			while (list.size() <= index)
			{
				list.add(null);
			}
			list.set(index, value);
		}

		/**
		 * RSS: each item with an enclosure becomes a track (title, description, enclosure url).
		 */
		private void addFeedTracks(String text) throws IOException, XmlPullParserException
		{
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			// The text is turned back into UTF-8 bytes; with a null encoding the parser decides
			// the encoding itself.
			parser.setInput(new ByteArrayInputStream(text.getBytes("UTF-8")), null);
			String title = null;
			String description = null;
			String url = null;
			boolean inItem = false;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event == XmlPullParser.START_TAG)
				{
					String tag = parser.getName();
					// Each <item> start clears the fields so that values from the previous item
					// never carry over. title and description outside an item, such as the
					// channel's own, are ignored.
					if ("item".equals(tag))
					{
						inItem = true;
						title = null;
						description = null;
						url = null;
					}
					else if (inItem && "title".equals(tag))
					{
						// nextText reads the element's text and leaves the parser on its end tag.
						title = parser.nextText().trim();
					}
					else if (inItem && "description".equals(tag))
					{
						description = parser.nextText().trim();
					}
					else if (inItem && "enclosure".equals(tag))
					{
						// Only the url attribute is used. An item that ends without a non-empty
						// enclosure url adds no track.
						url = parser.getAttributeValue(null, "url");
					}
				}
				else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()))
				{
					inItem = false;
					if (url != null && url.length() > 0)
					{
						items.add(new AudioItem(url, (title != null) ? title : "",
								(description != null) ? description : "", AudioItem.TrackType.fromString("", url)));
					}
				}
			}
		}
	}

	/**
	 * Loads and saves playlists as JSON files in the app's private files directory.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Public and volatile so that another thread can set CANCELLED and read the outcome.
		 */
		public volatile LoadState state = LoadState.PENDING;
		// Last modification time of the loaded file
		public long timestamp;

		/**
		 * The playlist to save, or the one toPlaylist builds from json and caches.
		 */
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads and parses the file. A file that is not a playlist leaves the loader FAILED.
		 */
		public void load(Context context, String filename) throws IOException
		{
			if (state == LoadState.CANCELLED)
			{
				return;
			}
			// The file name is relative to getFilesDir(). A missing file throws before the state
			// changes.
			File file = new File(context.getFilesDir(), filename);
			if (! file.exists())
			{
				throw new FileNotFoundException(file.getPath());
			}
			state = LoadState.RUNNING;
			timestamp = file.lastModified();
			// readText closes the stream even when reading fails.
			String text = readText(new FileInputStream(file));
			// A cancel during reading discards the text and leaves the state CANCELLED.
			if (state == LoadState.CANCELLED)
			{
				return;
			}
			try
			{
				json = new JSONObject(text);
				// Drops any playlist given to the constructor so that toPlaylist builds from the
				// newly loaded file.
				playlist = null;
				state = LoadState.DONE;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				state = LoadState.FAILED;
			}
		}

		public Playlist toPlaylist(Context context)
		{
			// Built only once, and later calls return the same instance. If fromJson fails, the
			// result stays null and the state becomes FAILED.
			if (playlist == null && json != null)
			{
				try
				{
					playlist = fromJson(json);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					state = LoadState.FAILED;
				}
			}
			return playlist;
		}

		public void save(Context context, String filename) throws IOException
		{
			if (state == LoadState.CANCELLED)
			{
				return;
			}
			state = LoadState.RUNNING;
			String text;
			try
			{
				text = toJson(playlist).toString();
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;
				throw new IOException(e.toString());
			}
			// Writing to filename + ".tmp" and then renaming means a failed write leaves any
			// earlier file under the real name untouched; if the rename fails, the temporary file
			// is deleted.
			File file = new File(context.getFilesDir(), filename);
			File temp = new File(context.getFilesDir(), filename + ".tmp");
			FileOutputStream out = new FileOutputStream(temp);
			try
			{
				out.write(text.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
			if (! temp.renameTo(file))
			{
				temp.delete();
				state = LoadState.FAILED;
				throw new IOException("Cannot write " + file.getPath());
			}
			state = LoadState.DONE;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoadState.RUNNING;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONObject o = new JSONObject();
			o.put("id", playlist.id);
			o.put("name", playlist.name);
			o.put("folder", playlist.folder);
			o.put("ownerClassName", playlist.ownerClassName);
			// JSONObject.put with a null value removes the key, so a null source or string field
			// is left out of the file. fromJson then reads it back as null through has() or
			// optString(..., null).
			o.put("source", (playlist.source != null) ? playlist.source.name() : null);
			o.put("repeatMode", playlist.repeatMode.name());
			o.put("shuffleMode", playlist.shuffleMode.name());
			// currentIndex and the play order are saved so that a reload resumes at the same track
			// in the same shuffle.
			o.put("currentIndex", playlist.currentIndex);
			JSONArray order = new JSONArray();
			for (int position : playlist.order)
			{
				order.put(position);
			}
			o.put("order", order);
			o.put("trackFiles", toJsonArray(playlist.trackFiles));
			o.put("trackTitles", toJsonArray(playlist.trackTitles));
			o.put("trackDescriptions", toJsonArray(playlist.trackDescriptions));
			o.put("trackTypes", toJsonArray(playlist.trackTypes));
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				JSONObject i = new JSONObject();
				i.put("uri", item.uri);
				i.put("title", item.title);
				i.put("description", item.description);
				i.put("album", item.album);
				i.put("artist", item.artist);
				i.put("year", item.year);
				// The track type is saved by its enum name and read back with TrackType.valueOf,
				// so the name must match a constant.
				i.put("type", item.source.name());
				items.put(i);
			}
			o.put("items", items);
			return o;
		}

		private static Playlist fromJson(JSONObject o) throws JSONException
		{
			JSONArray array = o.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int n = 0; n < array.length(); ++ n)
			{
				JSONObject i = array.getJSONObject(n);
				AudioItem item = new AudioItem(i.getString("uri"), i.optString("title", ""),
						i.optString("description", ""), AudioItem.TrackType.valueOf(i.getString("type")));
				item.album = i.optString("album", null);
				item.artist = i.optString("artist", null);
				item.year = i.optString("year", null);
				items.add(item);
			}
			Playlist playlist = new Playlist(items);
			playlist.id = o.optString("id", null);
			playlist.name = o.optString("name", null);
			playlist.folder = o.optString("folder", null);
			playlist.ownerClassName = o.optString("ownerClassName", null);
			playlist.source = o.has("source") ? PlaylistSource.valueOf(o.getString("source")) : null;
			playlist.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
			playlist.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			// setCurrentIndex turns a saved index that is outside the loaded items into -1.
			playlist.setCurrentIndex(o.optInt("currentIndex", -1));
			playlist.trackFiles = fromJsonArray(o.optJSONArray("trackFiles"));
			playlist.trackTitles = fromJsonArray(o.optJSONArray("trackTitles"));
			playlist.trackDescriptions = fromJsonArray(o.optJSONArray("trackDescriptions"));
			playlist.trackTypes = fromJsonArray(o.optJSONArray("trackTypes"));
			JSONArray order = o.optJSONArray("order");
			// A saved order of the wrong length is ignored, and the identity order from the
			// constructor stays.
			if (order != null && order.length() == playlist.order.length)
			{
				// The saved play order is kept when it is a permutation of the items
				int[] saved = new int[order.length()];
				boolean[] seen = new boolean[saved.length];
				boolean valid = true;
				for (int i = 0; i < saved.length && valid; ++ i)
				{
					saved[i] = order.getInt(i);
					// [1,0,2] passes every check and is kept. [0,0,2] fails at its second entry
					// and leaves the identity order.
					valid = saved[i] >= 0 && saved[i] < saved.length && ! seen[saved[i]];
					if (valid)
					{
						seen[saved[i]] = true;
					}
				}
				if (valid)
				{
					playlist.order = saved;
				}
			}
			return playlist;
		}

		private static JSONArray toJsonArray(String[] strings)
		{
			if (strings == null)
			{
				return null;
			}
			JSONArray array = new JSONArray();
			for (String s : strings)
			{
				array.put(s);
			}
			return array;
		}

		private static String[] fromJsonArray(JSONArray array) throws JSONException
		{
			if (array == null)
			{
				return null;
			}
			String[] strings = new String[array.length()];
			for (int i = 0; i < strings.length; ++ i)
			{
				// JSON nulls become null entries rather than the string "null".
				strings[i] = array.isNull(i) ? null : array.getString(i);
			}
			return strings;
		}
	}

	/**
	 * Reads the whole stream as UTF-8 with no size limit, and closes it on success and on failure.
	 */
	static String readText(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}
}
