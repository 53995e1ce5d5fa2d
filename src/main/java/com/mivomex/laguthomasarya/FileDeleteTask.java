/*
 * Deletes the given paths on a background thread and hands the outcome to the listener on the main
 * thread.
 */
package com.mivomex.laguthomasarya;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteListener
	{
		void onResult(boolean result);
	}

	private final DeleteListener listener;

	public FileDeleteTask(DeleteListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean result = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A path that does not exist counts as deleted. One failed delete makes the result
			// false, but the loop still tries the remaining paths; empty input returns true.
			if (file.exists() && ! file.delete())
			{
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if (listener != null)
		{
			listener.onResult(result);
		}
	}
}
