/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step's status goes both into a volatile
 * field and into private SharedPreferences, so the static queries can read it from any context.
 * The static current playlist links the actions: a successful load sets it, expand reads it and
 * replaces it with the expanded one, and save writes whatever it holds, so expand and save need an
 * earlier load or a call to setCurrentPlaylist. Cancel requests are acted on in onStartCommand on
 * the main thread, which sets flags and states that the worker thread checks.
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

public class Audio543655_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD = "com.mivorio.dev546104.app985079.Audio543655.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev546104.app985079.Audio543655.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev546104.app985079.Audio543655.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev546104.app985079.Audio543655.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app985079.Audio543655.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app985079.Audio543655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app985079.Audio543655.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app985079.Audio543655.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev546104.app985079.Audio543655.PlaylistManager.broadcast.ERROR";

	protected static final String EXTRA_FILENAME = "com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app985079.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = "com.mivorio.dev546104.app985079.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app985079.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app985079.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app985079.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app985079.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app985079.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Load requests without this extra use DEFAULT_MAX_AGE_MILLISECS, and any value of NO_MAX_AGE
	 * or below turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app985079.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;    // 24 hours
	protected static final long NO_MAX_AGE = 0L;

	private static final String PREFS_NAME = "com.mivorio.dev546104.app985079.Audio543655.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * This is static, so the playlist outlives each service instance; an IntentService stops
	 * itself once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	
	/**
	 * It reads the stored status rather than the field, so callers outside the running service
	 * instance get the same answer.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * LOADING does not count as busy here; only SAVING and EXPANDING do.
	 */
	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	public Audio543655_PlaylistManager() 
	{
		super("Audio543655_PlaylistManager");
	}
	
	
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio543655_PlaylistManager.class);
		intent.putExtra(Audio543655_PlaylistManager.EXTRA_FILENAME, fileName);
		// NO_MAX_AGE makes the load accept the stored file however old its timestamp is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE);
		return intent;
	}
	
	
	/**
	 * It returns UNKNOWN when no status has been stored yet; valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}


	/**
	 * The ACTION_ and BROADCAST_ strings share this prefix; the EXTRA_ keys use a shorter one.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev546104.app985079.Audio543655.PlaylistManager.";
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	
	@Override
	public void onCreate()
	{
		super.onCreate();		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// A save in progress is left running, but a load is marked cancelled; the expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
					loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isStarted() || expander.isExpanding())
				expander.cancel();
		}
	    super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    if (intent != null)
	    {
	        String action = intent.getAction();
	        // This runs before the intent is queued, so a cancel takes effect at once instead of
	        // waiting behind queued work. The intent is still queued by super and reaches
	        // onHandleIntent, where it does nothing. Nothing in this class clears cancelled, so it
	        // stays set for this service instance.
	        if (ACTION_CANCEL.equals(action))
	        {
	        	cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
	        }
	    }
	    return super.onStartCommand(intent, flags, startId);	
	}
	

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename sends ERROR_LOADING without touching the store.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load, so a playlist read in full is still
				// dropped if a cancel arrived meanwhile. The expander check also sees a cancel
				// left over from an earlier expand in this instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							// AudioService is told before currentPlaylist is set and before the
							// broadcast goes out.
							AudioService.onPlaylistLoaded(playlist);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// loadPlaylist has already set the reason, such as STALE, NOT_FOUND or
						// ERROR_LOADING, and it travels in EXTRA_STATUS.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				Playlist expanded = null;
				String playlistId = null;
				boolean save;
				String filename = null;

				if (playlist != null)
				{
					playlistId = playlist.id;
					// A missing resource id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, which is not caught here, so callers must
					// supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still gives save true when the extra is true, because
					// "".equals(null) is false; savePlaylist then rejects it with ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
				                String[] files = res.getStringArray(filesResId);
				                String[] titles = res.getStringArray(titlesResId);
				                String[] descriptions = res.getStringArray(descsResId);
				                String[] trackTypes = res.getStringArray(trackTypesResId);
				                
				                // The playback state is copied so that the expanded playlist keeps
				                // the index, modes and position of the one it replaces.
				                expander.currentIndex = playlist.currentIndex;
				                expander.repeatMode = playlist.repeatMode;
				                expander.shuffleMode = playlist.shuffleMode;
				                expander.position = playlist.position;
				                
				                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// A cancel during expansion wins over a built result.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The service is told with the expanded playlist; the current playlist is
					// replaced just below.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlist = expanded;
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the expanded broadcast and moves the status on to SAVED
					// or ERROR_SAVING, sending its own broadcast.
					if (save)
						savePlaylist(expanded, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getCurrentPlaylist();
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}


	/**
	 * It returns a playlist only when the store loaded without being cancelled or failing and its
	 * timestamp is fresh enough; otherwise it returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null)
		{
			try
			{
				// now is taken before the load, so time spent reading does not count towards the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancel without a failure leaves status at LOADING, and the caller then sets
				// CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// For example, with maxAge at 86,400,000 and a file written 25 hours ago, age
					// is 90,000,000, which is more than maxAge, so the result is STALE and null. A
					// timestamp in the future gives a negative age and also counts as stale unless
					// the check is off.
					if (maxAge <= NO_MAX_AGE || (age >= 0L && age <= maxAge))
					{
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces loader with a store for the save, so onDestroy and cancel requests
			// then act on the save.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	/**
	 * The field feeds broadcastError and the not-loaded broadcast, and the stored copy feeds the
	 * static status queries.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}


	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows it.
				editor.commit();
			}
		}
	}


	/**
	 * The status comes from the field, so each caller sets it first. The filename and playlist id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);		
	}
}
