/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * After each step it stores the status in SharedPreferences and sends the result through
 * LocalBroadcastManager. A loaded or expanded playlist goes to AudioService and into the static
 * currentPlaylist, so later intents and other components can reach it after the service stops. A
 * cancel intent is handled on the main thread in onStartCommand, which flags the worker and
 * cancels the live store or expander. The static status readers let other components check
 * progress from the stored status without an instance.
 */
package com.mivorio.dev546104.app985079;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev546104.app985079.Playlist.PlaylistExpander;
import com.mivorio.dev546104.app985079.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543659_PlaylistManager extends IntentService {
	private final static String INTENT_PREFIX = "com.mivorio.dev546104.app985079.Audio543659.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.mivorio.dev546104.app985079.PlaylistManager.";
	private final static String PREFS_NAME = "com.mivorio.dev546104.app985079.Audio543659.PlaylistManager";

	private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Public so callers can build an expand intent; each resource ID reads as 0 when its extra is
	 * absent.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Key under which setStatus stores the enum name in the PREFS_NAME preferences file.
	 */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so the playlist outlives this service instance; set on a successful load or expand
	 * and through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio543659_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		//A max age of 0 accepts the saved playlist whatever its age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent; once set it stays true for this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last setStatus value; broadcastError and the not-loaded broadcast send its name,
	 * and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced for each operation so onStartCommand and onDestroy can cancel whichever one is
	 * running.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistStore loader;

	public Audio543659_PlaylistManager() {
		super("Audio543659_PlaylistManager");
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an IOException, with status
	 * set to match (a plain cancel leaves it as set by the caller). Example: max age one day and a
	 * file stamped 25 hours ago gives delta 90,000,000 > 86,400,000, so STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new PlaylistStore();
		if (loader == null) {
			return playlist;
		}
		try {
			// Taken before load, so time spent reading the file does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} else {
				long loadTimeDelta = now - loader.timestamp;
				// With a positive max age, a timestamp later than now (negative delta) is rejected
				// as well as one that is too old.
				if (maxAgeMillis <= 0 || (loadTimeDelta >= 0 && loadTimeDelta <= maxAgeMillis)) {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	public static String getActionPrefix() {
		return INTENT_PREFIX;

	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast;
	 * success yields SAVED and a saved broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistStore(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and persists it, so the in-process value and readStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the enum name, which readStatus turns back into the constant with valueOf; commit
	 * writes synchronously before returning.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status so receivers can tell which operation failed; filename and playlist
	 * ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These predicates read the persisted status, not the instance field, so they work from any
	 * component without the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set here because onCreate runs before any onHandleIntent call that broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the store is left to finish; the expander is still cancelled
		// below.
		if (status != PlaylistStatus.SAVING) {
			//Cancel any current operation
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = PlaylistStore.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isStarted() || expander.isExpanding())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day only if the extra is missing; createLoadIntent always puts 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);

			// Load results are dropped if onStartCommand set the flag, the store was cancelled, or
			// an expander from an earlier intent on this instance was cancelled.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// On success the playlist goes to AudioService, then to currentPlaylist, then out in a
			// broadcast with filename and ID.
			if (playlist != null) {
				if (playlist != null) {
					// The service gets the playlist only once the cancel checks above have passed.
					AudioService.onPlaylistLoaded(playlist);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// Carries the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING
				// apart.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				// Kept so error broadcasts name the playlist being expanded.
				final String oldPlaylistId = playlist.id;
				// All four IDs must be supplied; getStringArray throws Resources.NotFoundException
				// for an ID such as 0 that names no resource.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check; with the flag set, savePlaylist then
				// rejects it with ERROR_SAVING after the expand succeeds.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				final Playlist expandedPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copies playback state so the expanded playlist keeps the same index,
							// repeat and shuffle modes, and position.
							expander.currentIndex = playlist.currentIndex;
							expander.repeatMode = playlist.repeatMode;
							expander.shuffleMode = playlist.shuffleMode;
							expander.position = playlist.position;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}

				// Cancellation wins over any built result, which is then discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist before currentPlaylist is
					// replaced and the expanded broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving follows the broadcast, so status moves EXPANDED, then SAVING, then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves the static currentPlaylist, which a previous load or expand must have set.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			//Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running on the worker thread; the cancel intent still passes to super and later reaches
		// onHandleIntent with nothing to do.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = PlaylistStore.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Asks the service to stop; onDestroy then cancels any store or expander still
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
