/*
 * Keeps the cache records keyed by source URI, each with its state, download flag, progress and
 * file name. Every access to the records holds the map's own lock. The status listener and the
 * delete callback are called after the lock is released. Both are transient, so a map read back by
 * load has neither until a caller sets them. merge takes records from another map and deletes
 * local files the winning record no longer names.
 */
package com.mivomex.laguthomasarya;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per track URI. It is saved to and loaded from a file of the
 * app's files directory by Java serialisation; the downloaded tracks live in the app's cache
 * folder.
 */
public class AudioCacheMap implements Serializable
{
	private static final long serialVersionUID = 1L;

	public interface DeleteCallback
	{
		void onDeleted(String fromUri, String toPath, boolean result);
	}

	/**
	 * Shared empty map; with its null delete callback, merge deletes files without reporting them.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public transient StatusListener statusListener;
	public transient DeleteCallback deleteCallback;

	/**
	 * Guarded by this object's monitor; every read and write of items holds it.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
	}

	static AudioCacheMap load(Context context, String filename) throws IOException, ClassNotFoundException
	{
		// try-with-resources closes the stream even when the read fails; a file holding another
		// type throws ClassCastException at the cast.
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename))))
		{
			return (AudioCacheMap) in.readObject();
		}
	}

	/**
	 * Synchronized, so no setter changes items while they are being written.
	 */
	synchronized void save(Context context, String filename) throws IOException
	{
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
		{
			out.writeObject(this);
		}
	}

	/**
	 * Creates the record on first use; callers already hold the lock.
	 */
	private CacheItem item(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	private void notifyStatus(String fromUri, CacheItem.CacheState state)
	{
		// Read once into a local, so a concurrent change to the field cannot null it between the
		// check and the call.
		StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(fromUri, state);
		}
	}

	public synchronized boolean hasEntry(String fromUri)
	{
		return fromUri != null && items.containsKey(fromUri);
	}

	/**
	 * A copy of the record, or an empty one when there is none.
	 */
	public synchronized CacheItem getItem(String fromUri)
	{
		CacheItem item = fromUri != null ? items.get(fromUri) : null;
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String fromUri)
	{
		CacheItem item = fromUri != null ? items.get(fromUri) : null;
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized boolean isCached(String fromUri)
	{
		CacheItem item = fromUri != null ? items.get(fromUri) : null;
		return item != null && item.downloaded;
	}

	/**
	 * Setting the state it already has is silent; the listener is called only on a change, after
	 * the lock is released.
	 */
	public void setStatus(String fromUri, CacheItem.CacheState state)
	{
		if (fromUri == null || state == null)
		{
			return;
		}
		synchronized (this)
		{
			CacheItem item = item(fromUri);
			if (item.state == state)
			{
				return;
			}
			item.state = state;
		}
		notifyStatus(fromUri, state);
	}

	public void setDownloaded(String fromUri, boolean downloaded)
	{
		if (fromUri == null)
		{
			return;
		}
		CacheItem.CacheState state;
		synchronized (this)
		{
			CacheItem item = item(fromUri);
			// An unchanged flag returns without notifying; otherwise the listener gets the
			// record's current state, which this method does not change.
			if (item.downloaded == downloaded)
			{
				return;
			}
			item.downloaded = downloaded;
			state = item.state;
		}
		notifyStatus(fromUri, state);
	}

	public synchronized void setProgress(String fromUri, int progress)
	{
		if (fromUri != null)
		{
			item(fromUri).progress = progress;
		}
	}

	public synchronized void setFilename(String fromUri, String fileName)
	{
		if (fromUri != null)
		{
			// A null name is stored as empty, which getFilePath treats as having no file.
			item(fromUri).fileName = fileName != null ? fileName : "";
		}
	}

	/**
	 * The downloaded tracks go to "audio" in the app's cache folder (java.io.tmpdir).
	 */
	public String getFolder()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
	}

	/**
	 * A file name that stays the same for the URI, keeping its extension.
	 */
	public String makeFilename(String fromUri)
	{
		// Eight hex digits of the URI's hash, so the same URI always gives the same name and
		// different URIs can collide; a hash of -1 gives "ffffffff".
		String name = String.format("%08x", fromUri.hashCode());
		// Query and fragment are cut off before looking for an extension.
		String path = fromUri.replaceAll("[?#].*$", "");
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		if (dot > slash && path.length() - dot <= 5)
		{
			name += path.substring(dot);
		}
		return name;
	}

	/**
	 * Path of the file of the record for the key; a key that has no record is taken as the file
	 * name itself. "" when there is no name.
	 */
	public synchronized String getFilePath(String key)
	{
		if (key == null)
		{
			return "";
		}
		CacheItem item = items.get(key);
		// Example: a key with no record, such as "x.mp3", gives the path "x.mp3" inside
		// getFolder().
		String name = item != null ? item.fileName : key;
		if (name == null || name.length() <= 0)
		{
			return "";
		}
		return new File(getFolder(), name).getPath();
	}

	/**
	 * Takes the records of the other map. Where both hold a URI, the other's record wins unless
	 * only this one has a downloaded file; a downloaded file the winning record does not use is
	 * deleted.
	 */
	public void merge(AudioCacheMap other)
	{
		if (other == null || other == this)
		{
			return;
		}
		Map<String, CacheItem> theirs;
		synchronized (other)
		{
			// The other map is copied under its own lock, which is released before this map's lock
			// is taken, so the two are never held together.
			theirs = new HashMap<>(other.items);
		}
		for (Map.Entry<String, CacheItem> entry : theirs.entrySet())
		{
			String fromUri = entry.getKey();
			CacheItem their = entry.getValue().copy();
			String unusedPath = null;
			synchronized (this)
			{
				CacheItem mine = items.get(fromUri);
				// Our downloaded record is kept over one without a download.
				if (mine != null && mine.downloaded && ! their.downloaded)
				{
					continue;
				}
				// Our file is marked for deletion only when the winning record names a different
				// file; the path is taken before put, while it still resolves to our name.
				if (mine != null && mine.downloaded && ! mine.fileName.equals(their.fileName))
				{
					unusedPath = getFilePath(fromUri);
				}
				items.put(fromUri, their);
			}
			// The file is deleted and reported outside the lock.
			if (unusedPath != null && unusedPath.length() > 0 && new File(unusedPath).exists())
			{
				boolean result = new File(unusedPath).delete();
				DeleteCallback callback = deleteCallback;
				if (callback != null)
				{
					callback.onDeleted(fromUri, unusedPath, result);
				}
			}
		}
	}
}
