/*
 * Handles one intent at a time on the IntentService worker. onHandleIntent reads the track,
 * playlist folder and sound type, and setRingtone does the work: it opens the track from assets, a
 * URL or a file, creates a media store row in the public folder for that type, copies the bytes
 * and makes that row the default sound. How the row and the file are made depends on the API
 * level. From 29 the row comes first and the copy is written through it; before 29 the file is
 * written first and then registered by its path. Any false return or exception ends in the ERROR
 * broadcast.
 */
package com.mivomex.laguthomasarya;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a playlist track into the public ringtone, notification or alarm folder, adds it to the
 * media store and makes it the default sound of that type. Answers with a RINGTONE_SET or ERROR
 * local broadcast.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Starts as ERROR, so every way out except full success broadcasts ERROR, including a
		// thrown exception.
		String action = "com.mivomex.laguthomasarya.SetRingtoneService.ERROR";
		try
		{
			AudioItem audioItem = intent.getParcelableExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_ITEM");
			String folder = intent.getStringExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_FOLDER");
			// A missing type extra counts as a ringtone.
			int type = intent.getIntExtra("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			// Short-circuits, so a missing item or uri never reaches setRingtone; a false result
			// from setRingtone also leaves ERROR in place.
			if (audioItem != null && audioItem.uri != null && setRingtone(audioItem, folder, type))
			{
				action = "com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET";
			}
		}
		catch (Exception e)
		{
			// Exceptions from opening, copying or the media store are only logged here, so the
			// caller learns of them through the ERROR broadcast.
			e.printStackTrace();
		}
		// Sent exactly once per intent, after the try, whatever the outcome.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	private boolean setRingtone(AudioItem audioItem, String folder, int type) throws Exception
	{
		String directory;
		// Maps the type to its public folder; any other type value returns false before anything
		// is opened.
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			directory = Environment.DIRECTORY_RINGTONES;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			break;
		default:
			return false;
		}
		// The copy keeps the last segment of the track's uri as its name, e.g. Audio559157/two.wav
		// gives two.wav; a null or empty segment returns false.
		String fileName = Uri.parse(audioItem.uri).getLastPathSegment();
		if (fileName == null || fileName.length() == 0)
		{
			return false;
		}

		// Asset paths are relative to the playlist folder when one is set, as in the screens.
		InputStream in;
		if (audioItem.isAsset())
		{
			String path = (folder != null && folder.length() > 0) ? folder + "/" + audioItem.uri : audioItem.uri;
			in = getAssets().open(path);
		}
		else if (audioItem.uri.contains("://"))
		{
			in = new URL(audioItem.uri).openStream();
		}
		else
		{
			in = new FileInputStream(audioItem.uri);
		}

		// The extension is the text after the last dot, lowercased, e.g. Song.MP3 gives mp3; with
		// no dot, lastIndexOf gives -1, so the whole name is looked up.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.TITLE, (audioItem.title != null && audioItem.title.length() > 0) ? audioItem.title : fileName);
		// An unknown extension falls back to the wildcard audio type.
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// Exactly one of the three flags is true, the one matching the chosen type, and the copy
		// is never marked as music.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri newUri = null;
		OutputStream out;
		// RELATIVE_PATH, which this branch relies on, exists from API 29.
		if (Build.VERSION.SDK_INT >= 29)
		{
			// Scoped storage: the media store creates the file in the public folder and it is
			// written through the new row.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (newUri == null)
			{
				// Nothing has been written yet, so only the input stream needs closing before
				// giving up.
				in.close();
				return false;
			}
			out = getContentResolver().openOutputStream(newUri);
		}
		else
		{
			// Before 29 the file is written directly; if the folder still cannot be made,
			// FileOutputStream throws and the intent ends in ERROR.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, fileName);
			// DATA records where the file lives, which ties the later insert's row to this copy.
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			out = new FileOutputStream(file);
		}
		try
		{
			// Copies in 8 KB chunks until read returns -1; the finally closes both streams even
			// when a read or write fails.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			in.close();
			out.close();
		}
		if (newUri == null)
		{
			// Before scoped storage the copied file is added to the media store by its path.
			newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		// The pre-29 insert may also return null; the default sound is then left unchanged.
		if (newUri == null)
		{
			return false;
		}
		// Only reached with a row in the media store, which becomes the default sound of the
		// chosen type.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
		return true;
	}
}
