/*
 * Runs playlist load, expand and save requests, one at a time on the background thread of an
 * IntentService, and reports each outcome by local broadcast. Every step records a status both in
 * a volatile field and in private shared preferences, so other components can poll progress
 * through the static read helpers without a service instance. The static current playlist links
 * the actions: a successful load or expand replaces it, and the later expand and save actions read
 * it. Cancel requests act in onStartCommand, where they flag the running store and expander that
 * the worker thread checks.
 */
package com.mivorio.dev546104.app985079;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543657_PlaylistManager extends IntentService {

	/**
	 * Used to build the action and broadcast names; the extra keys use their own literal strings
	 * instead.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev546104.app985079.Audio543657.PlaylistManager.";
	}

	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app985079.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app985079.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app985079.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app985079.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app985079.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app985079.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app985079.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
	public static final String EXTRA_STATUS = "com.mivorio.dev546104.app985079.PlaylistManager.extra.STATUS";
	private static final String STATUS = "STATUS";
	/**
	 * Static, so it outlives a service instance; set on load and expand success and by
	 * setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistStore loader;

	public Audio543657_PlaylistManager() {
		super("Audio543657_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age; an intent without
	 * this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String playlistStoreFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio543657_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistStoreFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless the store loads and is fresh enough, with the status telling why. For
	 * example, with maxAge 86400000 and a timestamp 1000 ms before now, age is 1000 and the result
	 * is FRESH; a timestamp in the future gives a negative age and STALE unless maxAge is 0 or
	 * less.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// Kept in a field so a cancel request or onDestroy can flag this store while it loads.
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here; onHandleIntent sees the cancel and reports
				// CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * All four ids must name string-array resources, because getStringArray throws for an unknown
	 * id. The index, repeat, shuffle and position values are copied so the expanded playlist keeps
	 * the listener's place.
	 */
	private Playlist expandPlaylist(Playlist playlist, int fileListResId, int titleListResId, int descriptionListResId, int trackTypeListResId) {
		if (playlist != null) {
			Resources resources = getResources();
			if (resources != null) {
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (expander != null) {
					final String[] files = resources.getStringArray(fileListResId);
					final String[] titles = resources.getStringArray(titleListResId);
					final String[] descriptions = resources.getStringArray(descriptionListResId);
					final String[] trackTypes = resources.getStringArray(trackTypeListResId);
					expander.currentIndex = playlist.currentIndex;
					expander.repeatMode = playlist.repeatMode;
					expander.shuffleMode = playlist.shuffleMode;
					expander.position = playlist.position;
					return expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return null;
	}

	/**
	 * A null or empty filename and an IOException both end in ERROR_SAVING and an error broadcast,
	 * which carries the filename even when it is null.
	 */
	private void savePlaylist(Playlist playlist, String playlistStoreFilename) {
		if (playlist != null && playlistStoreFilename != null && !"".equals(playlistStoreFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistStoreFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistStoreFilename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistStoreFilename, null);
	}

	/**
	 * The field feeds the status extra of the broadcasts; the preference serves the static
	 * readers. commit writes before returning, so a read after this call sees the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		saveStatus(STATUS, playlistStatus);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status extra is read from the field, so setStatus must run before this is called.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
	 * stored text is not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev546104.app985079.Audio543657.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev546104.app985079.Audio543657.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left alone while the status is SAVING; otherwise a loading or
		// saving store is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a stored playlist older than one day counts as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loadPlaylist returns, so a cancel that arrives during the load
					// discards whatever was read.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// AudioService gets the playlist before the broadcast, and
							// notifyPlaylistLoaded also makes it the current playlist.
							AudioService.onPlaylistLoaded(playlist);
							notifyPlaylistLoaded(filename, playlist);
						} else {
							notifyPlaylistNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load or expand, or from
				// setCurrentPlaylist.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					int fileListId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename passes the empty-string test, so with the flag set the
					// later save reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							expandedPlaylist = expandPlaylist(playlist, fileListId, titleListId, descriptionListId, trackTypesId);
						}
					}
					// A cancel that arrives while expand runs discards the result, even when one
					// was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							notifyPlaylistExpanded(expandedPlaylist);
							// Runs after notifyPlaylistExpanded has replaced the current playlist,
							// and saves the expanded list.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again when its checks pass, or ERROR_SAVING when they
				// fail.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop; onDestroy then flags any store or expander that is
				// still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void notifyPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(CATEGORY_DEFAULT);
			// Later expand and save requests act on this loaded playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void notifyPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(CATEGORY_DEFAULT);
		// The status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void notifyPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(CATEGORY_DEFAULT);
			// The expanded playlist replaces the one it was built from.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
