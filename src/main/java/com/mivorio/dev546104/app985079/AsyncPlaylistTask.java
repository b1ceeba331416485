package com.mivorio.dev546104.app985079;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. Params are plain Objects, so that a String, a String[] or an
 * AssetFileDescriptor[] all reach doInBackground. A task cancelled with cancel(true) calls no
 * callback.
 */
public abstract class AsyncPlaylistTask extends AsyncTask<Object, Void, Object>
{
}
