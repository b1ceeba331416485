package com.mivorio.dev546104.app985079;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on it.
 */
class FileDeleteTask extends AsyncTask< String, Void, Boolean >
{
	interface FileDeleteCallback
	{
		void onDeleteResult( boolean success );
	}

	private final FileDeleteCallback callback;

	FileDeleteTask( FileDeleteCallback callback )
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground( String... paths )
	{
		// Only the first path is used; false when the file was absent or could not be removed.
		return new File( paths[ 0 ] ).delete();
	}

	@Override
	protected void onPostExecute( Boolean success )
	{
		// Runs on the main thread, after the delete.
		callback.onDeleteResult( success );
	}
}
