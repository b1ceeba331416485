/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is kept in the status field
 * and also written to SharedPreferences, so the static helpers can read the latest status from any
 * context, even after this instance has stopped. The static currentPlaylist holds the playlist
 * from the last successful load or expand, and expand and save both work on it, so one of those
 * must succeed first. A cancel request is handled in onStartCommand on the main thread: it marks
 * the live store and expander cancelled, and the worker checks those marks when its work returns.
 */
package com.mivorio.dev546104.app985079;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543663_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance in the process. Only a load or expand that finishes without
	 * cancellation replaces it, and a new current playlist is set only after AudioService has been
	 * notified.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Both fields are written on the worker thread and cancelled from the main thread in
	 * onStartCommand and onDestroy, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request and never cleared, so it stays true for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate. All broadcasts go through it, so they stay inside the app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio543663_PlaylistManager () {
		super("Audio543663_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist loads
	 * whatever its timestamp. Without this extra, onHandleIntent would fall back to
	 * MAX_AGE_MILLISECS.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {

		final Intent i = new Intent(
				Audio543663_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Audio543663_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel an unfinished load, unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null
					&& (playlistStore.isLoading() || playlistStore.isSaving()))
			{
				playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}

		// The store is spared during SAVING, but the expander is cancelled whatever the status, as
		// long as it has started or is still expanding.
		if (playlistExpander != null
				&& (playlistExpander.isStarted() || playlistExpander.isExpanding()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the store loaded without cancellation or failure and its
	 * timestamp is within the max age. For example, with a max age of 86,400,000 and a timestamp
	 * 25 hours old, ageMillis is 90,000,000, which is over the limit, so the status becomes STALE
	 * and the method returns null. A timestamp in the future gives a negative age and is also
	 * STALE. A max age of 0 or less skips this check.
	 */
	private Playlist loadPlaylist (final String filename,
											final long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		// Held in the field so that a cancel can reach the store while load runs.
		playlistStore = new Playlist.PlaylistStore();

		if (playlistStore != null) {
			try {
				// The time is read before load, so time spent loading does not count toward the
				// age.
				final long currentMillis = System.currentTimeMillis();
				playlistStore.load(this,
							filename);
				// On cancellation neither branch runs and the status stays LOADING. The caller
				// then reports CANCELLED_LOADING.
				if (!playlistStore.isCancelled() &&!playlistStore.hasFailed()) {
					boolean loadFile = true;
					final long ageMillis = currentMillis
								- playlistStore.timestamp;
					if (maxAgeMilliseconds > 0 &&
								(ageMillis < 0 || ageMillis > maxAgeMilliseconds)) {
						loadFile = false;
						setStatus(PlaylistStatus.STALE);
					}

					if (loadFile) {
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch(final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the stored status, not the instance field, and returns UNKNOWN when none has been
	 * stored. valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				Audio543663_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains(STATUS_KEY)) {
			final String statusName = prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			newStatus = PlaylistStatus.valueOf(statusName);
		}
		return newStatus;
	}

	/**
	 * PREFS_NAME plus a dot is the start of every ACTION_* constant, but not of the EXTRA_*
	 * constants.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio543663_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return Audio543663_PlaylistManager.getStatus(context)
				== PlaylistStatus.EXPANDING;
	}

	/**
	 * Like isExpanding, these read the stored status, so they reflect the last status written by
	 * any instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio543663_PlaylistManager.getStatus(context);
		return status  == PlaylistStatus.LOADING
				|| status  == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio543663_PlaylistManager.getStatus(context);
		return status  == PlaylistStatus.SAVING
				|| status  == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the field first, so broadcastError, which reads the field, carries the status that was
	 * just stored.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
			Audio543663_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so getStatus sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast with
	 * nothing written. Otherwise the status goes from SAVING to SAVED plus a saved broadcast, or
	 * to ERROR_SAVING when an IOException occurs.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Kept in the field. onDestroy checks status SAVING to avoid cancelling this store.
		playlistStore = new Playlist.PlaylistStore(playlist);
		if (playlistStore == null) {
			return;
		}

		try {
			playlistStore.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);

		} catch (final IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Runs on the main thread for each start request before the intent is queued, so a CANCEL
	 * takes effect even while the worker is busy with an earlier intent. The CANCEL intent is
	 * still passed to super and queued, where onHandleIntent ignores it. stopSelf leads to
	 * onDestroy and its own cancellation checks.
	 */
	@Override
	public int onStartCommand(final Intent intent,
							  final int flags, final int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(final Intent intent) {
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding is
				// true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns and wins over a playlist that
					// loaded anyway. That playlist is dropped and not made current.
					if (cancelled
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {

						if (playlist != null) {
							// AudioService is told about the playlist before currentPlaylist
							// changes and before the broadcast is sent.
							com.mivorio.dev546104.app985079.AudioService.onPlaylistLoaded(playlist);

							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_PLAYLIST_BROADCAST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Set "current" playlist.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(ACTION_PLAYLIST_BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set inside loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
						// tells receivers why nothing loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename never reaches the store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the static current playlist. With none, the error broadcast
				// carries neither a filename nor an id.
				playlist = Audio543663_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;

					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String savePlaylistAs = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the SAVE_AFTER_EXPANDING flag set and a
					// filename that is not the empty string.
					boolean saveExpandedPlaylist = !"".equals(savePlaylistAs) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// A cancel that arrived before expansion ends the request here, and the
					// current playlist stays as it was.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so that a cancel can reach the expander partway
							// through expand.
							playlistExpander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);
							if (playlistExpander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// Copies the playback state (index, repeat mode, shuffle mode,
								// position) from the current playlist into the expander before
								// expand runs.
								playlistExpander.currentIndex = playlist.currentIndex;
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.position = playlist.position;

								expandedPlaylist = playlistExpander.expand(
										files,
										titles,
										descriptions,
										trackTypes)
									.build();
							}
						}
					}
					// Cancellation of the expander wins over a playlist that was built anyway.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// The playlist passed here is the expanded one, not the original.
						com.mivorio.dev546104.app985079.AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_PLAYLIST_BROADCAST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Set "current" playlist.
							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast, so the status goes from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING, and receivers get the
						// expanded broadcast first.
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, savePlaylistAs);
						}

					} else {
						// Reached when no expanded playlist was built, for example when
						// getResources returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or sets ERROR_SAVING on bad input.
				setStatus(PlaylistStatus.SAVING);

				// May be null if nothing has been loaded or expanded. savePlaylist then reports
				// ERROR_SAVING.
				final Playlist currentPlaylist = Audio543663_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Ignore in onHandleIntent().
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	private void broadcastSaved(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The filename and playlist id extras are added only when not null, so receivers must treat
	 * them as optional. The status extra is always present.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Intent actions describing PlaylistManager service functionality.
	 */
	public static final String ACTION_LOAD =
			"com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
			"com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND =
			"com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL =
			"com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.action.CANCEL";

	/**
	 * Extras used in PlaylistManager action intents.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev546104.app985079.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev546104.app985079.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev546104.app985079.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev546104.app985079.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev546104.app985079.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev546104.app985079.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev546104.app985079.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev546104.app985079.PlaylistManager.extra.STATUS";

	/**
	 * LOADED carries the filename and playlist id, EXPANDED only the id, NOT_LOADED the status and
	 * filename, and SAVED the filename.
	 */
	public static final String ACTION_PLAYLIST_BROADCAST_LOADED =
			"com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_BROADCAST_NOT_LOADED =
			"com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_BROADCAST_EXPANDED =
			"com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_BROADCAST_SAVED =
			"com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_BROADCAST_ERROR =
			"com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.broadcast.ERROR";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day and fits in an int. It is the default
	 * max age for LOAD when no extra is given.
	 */
	public static final int MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Used both as the SharedPreferences file name and as the base of getActionPrefix.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev546104.app985079.Audio543663.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
}
