/*
 * Holds one track: its URI, display text, optional album, artist and year, and a TrackType. The
 * TrackType decides whether the track is read from assets, cached, streamed or expanded.
 * writeToParcel writes the seven fields in a fixed order, and createFromParcel must read them back
 * in that same order.
 */
package com.mivomex.laguthomasarya;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kind of a track, as named in the track_types arrays: asset, remote, stream, playlist,
	 * podcast.
	 */
	public enum TrackType
	{
		ASSET, REMOTE, LIVE_STREAM, PLAYLIST, PODCAST;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		/**
		 * A remote playlist or feed, replaced by its tracks when expanded.
		 */
		public boolean isExpandable()
		{
			return this == PLAYLIST || this == PODCAST;
		}

		/**
		 * An unknown or empty type is an asset unless the file is an address.
		 */
		public static TrackType fromString(String type, String file)
		{
			String t = (type != null) ? type.trim().toLowerCase() : "";
			if (t.equals("asset"))
			{
				return ASSET;
			}
			if (t.equals("remote"))
			{
				return REMOTE;
			}
			if (t.equals("stream"))
			{
				return LIVE_STREAM;
			}
			if (t.equals("playlist"))
			{
				return PLAYLIST;
			}
			if (t.equals("podcast"))
			{
				return PODCAST;
			}
			return (file != null && file.contains("://")) ? REMOTE : ASSET;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public TrackType source;

	public AudioItem(String uri, String title, String description, TrackType source)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public static AudioItem empty()
	{
		// The uri, title and description are empty strings, not null; album, artist and year stay
		// null.
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	public boolean isAsset()
	{
		return source == TrackType.ASSET;
	}

	/**
	 * A remote file that can be downloaded into the cache; live streams cannot.
	 */
	public boolean isCacheable()
	{
		// True only for REMOTE; ASSET, LIVE_STREAM, PLAYLIST and PODCAST all give false.
		return source == TrackType.REMOTE;
	}

	/**
	 * Whether shared text should carry the uri: only web addresses mean something elsewhere.
	 */
	public boolean isShareable()
	{
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isSameAs(AudioItem other)
	{
		// Tracks count as the same when uri and title match; description, album, artist, year and
		// source are ignored.
		return other != null && equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// Two nulls count as the same; a null and an item do not.
		return a == b || (a != null && a.isSameAs(b));
	}

	private static boolean equal(String a, String b)
	{
		return (a == null) ? b == null : a.equals(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		// A null source is written as null and read back as null.
		out.writeString((source != null) ? source.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates constructor arguments left to right, so uri, title and description
			// are read in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			String source = in.readString();
			// valueOf throws for a name that is not a TrackType constant.
			item.source = (source != null) ? TrackType.valueOf(source) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
