/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * sends playback commands to a bound AudioService while mirroring the service's state in a seek
 * bar, play/pause buttons, a title line and shuffle/repeat indicators. onStart binds the service
 * and registers three local broadcast receivers, and onStop unbinds and unregisters them. The
 * binding callback reconciles the activity's playlist with the one the service holds and can start
 * an auto-play track. Loading, expanding and saving the playlist run in
 * Audio543660_PlaylistManager, which is started by intents and answers with broadcasts handled by
 * PlaylistManagerReceiver. Context-menu actions set ringtones after permission checks, share
 * tracks, drive AudioCacheService downloads or open a track-info dialog filled by background
 * metadata tasks.
 */
package com.mivorio.dev546104.app985079;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev546104.app985079.AudioService.PlayerState;
import com.mivorio.dev546104.app985079.CacheItem.ItemState;
import com.mivorio.dev546104.app985079.Playlist.RepeatMode;
import com.mivorio.dev546104.app985079.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the music controls and as the list adapter's item-click and
 * context-menu listener, so every control and row action is dispatched from the methods of this
 * class.
 */
public class Audio543660 extends MivorioActivity implements View.OnClickListener,
AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener
{
	private static boolean firstRun = true;

	/**
	 * Static, so one helper is shared by every instance of this activity; it is consulted only by
	 * isParentReachable.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	/**
	 * Background colour from the last toolbar swatch other than -1; onToolbarSwatchReady also
	 * paints the music controls bar with it.
	 */
	private int toolbarColor;

	/**
	 * Last title passed to setTrackTitle, kept even when the title view is missing, so it can be
	 * saved under "StatusText" and compared with the no_track text to decide whether a real title
	 * is showing.
	 */
	private String trackTitle;

	/**
	 * Service taken from the binder in audioConnection; it stays null until the first connection
	 * and is set back to null in onDestroy, so every use is guarded by a null check or by
	 * isPlayingThisPlaylist.
	 */
	private AudioService audioService;

	/**
	 * Set only by cacheConnection; when it is null, the download and delete actions fall back to
	 * starting AudioCacheService with an explicit intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;

	private CacheListener cacheSession;

	/**
	 * A non-null receiver field means that receiver is registered with broadcastManager; onStart
	 * registers each one only while its field is null, and onStop unregisters it and clears the
	 * field, so a start/stop cycle never registers a receiver twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Background cache reconciliation task; onStop cancels it so it does not keep working against
	 * a stopped activity.
	 */
	private CacheSyncTask syncTask;

	/**
	 * Root view of the track-info dialog, created once in onCreateDialog(2); onPrepareDialog fills
	 * it and onSaveInstanceState reads its scroll position from it.
	 */
	private View trackInfoView;

	/**
	 * The trackInfo fields hold the text shown in the track-info dialog; showTrackInfo writes
	 * them, onPrepareDialog displays them, and they are saved in and restored from the instance
	 * state so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose track info is being fetched; it stays non-null while a fetch is pending, is saved
	 * as "GettingTrackInfo", and on recreation a non-null value makes onCreate load the playlist
	 * at once instead of waiting a day.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task; cancelling the progress dialog or destroying the activity cancels it,
	 * and showTrackInfo clears it once a result arrives.
	 */
	AsyncPlaylistTask metadataTask;
	/**
	 * Stream address compared by isNewHtml; a live stream whose uri equals it skips the download
	 * and goes straight to showTrackInfo with an empty result. Volatile because it is read and
	 * written from more than one thread.
	 */
	volatile String lastBadHtml;

	private boolean cacheServiceBound;

	/**
	 * When true, the service connection or refreshList plays track 0 and then clears it; onCreate
	 * sets it to false.
	 */
	private boolean playFirstTrack;

	private boolean retainingConfig;

	/**
	 * Records that refresh progress was asked for before the options menu had created refreshItem;
	 * onCreateOptionsMenu replays showRefresh when it is set, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the options menu keeps the refresh item; it is set when the playlist is expandable,
	 * and onCreateOptionsMenu removes the item otherwise.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog(2) fills nothing while it is false.
	 */
	boolean showingTrackInfo;

	/**
	 * Refresh menu item whose action view is expanded to show loading progress; null before the
	 * menu exists or when the refresh action is not needed.
	 */
	private MenuItem refreshItem;

	/**
	 * True if playlist can be expanded.
	 */
	private boolean playlistExpandable;

	/**
	 * Playlist shown by this screen; it is replaced when the playlist manager reports a load or
	 * expansion, or by the service's instance when the service already plays the same list.
	 */
	private Playlist playlist;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * -1 marks the icon resource as unresolved; it is used to label share text when no track
	 * description is available.
	 */
	int iconResId = -1;

	/**
	 * The pending pair records a ringtone action (1 ringtone, 2 notification, 3 alarm) and its
	 * track position while a permission dialog or the system settings screen is open; -1 means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;

	private int pendingItemId = -1;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * One Toast is created and then reused, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Default colour for the controls until applyToolbarTheme derives one from the toolbar theme
	 * or a palette.
	 */
	private int tintColor = 0xdfffffff;

	private int indicatorColor = 0xdfffffff;

	/**
	 * Handles the audio service binding: it stores the service, refreshes the controls, then makes
	 * the activity and service agree on one playlist object before any auto-play runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
			IBinder service)
		{
			//get service
			LocalServiceBinder binder = (LocalServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updateControls();

			if (audioService != null)
			{
				// A paused service playing this list shows the current time blinking, the same cue
				// the Paused broadcast starts.
				if (isPlayingThisPlaylist() && audioService.getState() == PlayerState.Paused && blinker != null)
				{
					blinker.start();
				}
			}

			// If the service already holds this same list, the activity adopts the service's
			// instance so both share one current index and shuffle order; if the service holds
			// nothing, the activity's list is handed to it. A service playing a different list is
			// left untouched.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// isSame decides playlist identity here, so the service's instance and its
					// current position win over the copy this activity built or loaded.
					if (playlist.isSame(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setResuming(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Service does not have playlist or it is empty, set it.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResuming(false);
				}

				// An explicit auto-play track beats playFirstTrack, and both are cleared
				// afterwards so a later rebind, for example after onStop and onStart, does not
				// restart playback.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else if (playFirstTrack)
				{
					playTrack(0);
					playFirstTrack = false;
				}
			}

			// The indicators reflect the persisted modes, which getShuffleMode and getRepeatMode
			// read before falling back to the playlist or service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Cache service binding: once connected, the service is pointed at the shared cache data file
	 * and the activity-specific cache file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
			IBinder service)
		{
			//get service
			LocalServiceBinder binder = (LocalServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			// selectFile must come before mergeAndDeleteFile, since the merge targets the file
			// that is currently selected.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio543660_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible; it is started when the
	 * player pauses and stopped by resetBlinker, which also forces the view visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Set when bindService is called and before the connection callback arrives, so onStart does
	 * not bind a second time; onStop unbinds when either flag is set.
	 */
	private boolean serviceBinding = false;

	private boolean serviceBound = false;

	/**
	 * Posts itself again one second later only while the service reports playing, so the updates
	 * stop on their own when playback pauses or stops. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						// do it again in a second.
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Feature switches checked both when the context menu is built and when an entry is chosen, so
	 * turning one off removes the entry and ignores a stale selection.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Track index to play once the playlist and service are ready; it comes from the launching
	 * intent's "AutoPlayTrack" extra on a fresh start and from saved state on recreation, and -1
	 * means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the listening_to share text. With a title, the non-empty artist, album and year
	 * follow in parentheses, separated by commas: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)". A shareable item then gets " " and its uri appended. With no title
	 * only the uri is used, and a null item yields an empty argument, still wrapped by the format
	 * string.
	 */
	private String describeItem(AudioItem item)
	{
		String result = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					result = title + " (";
					if (hasArtist)
					{
						result += artist;
						if (hasAlbum)
						{
							result += ", " + album;
						}
						if (hasYear)
						{
							result += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						result += album;
						if (hasYear)
						{
							result += ", " + year;
						}
					}
					else if (hasYear)
					{
						result += year;
					}
					result += ")";
				}
				else
				{
					result = title;
				}
				// The uri is appended only in the titled branch; the untitled branch already uses
				// the uri as the whole text.
				if (item.hasShareUrl())
				{
					if (result.length() > 0)
					{
						result += " ";
					}
					result += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * actionId doubles as the permission request code, so onRequestPermissionsResult maps 1, 2 and
	 * 3 back to ringtone, notification and alarm. The pending pair is stored before any prompt so
	 * the asynchronous answer can find the track, and it is cleared if the user declines or
	 * cancels, or once the ringtone is started right away.
	 */
	private void setRingtoneWithPermission(int actionId, int trackId)
	{
		boolean gotPermission = false;
		pendingRequestCode = actionId;
		pendingItemId = trackId;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
			!= PackageManager.PERMISSION_GRANTED)
		{
			// When the platform says a rationale is due, the request is made only after the user
			// confirms the explanation dialog; otherwise the system prompt is shown directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				//show an explanation to the user.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio543660.this,
									new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, actionId);
			}
		}
		else
		{
			gotPermission = true;
		}
		if (gotPermission)
		{
			// Reached only when permission was already held; when a prompt was shown, the result
			// arrives later in onRequestPermissionsResult.
			switch (actionId)
			{
				case 1:
					startSetRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(trackId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAge through as
	 * an extra; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
	 * by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev546104.app985079.Audio543660.PlaylistManager.action.LOAD", null, this,
			Audio543660_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", "Audio543660_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Show track info
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult track)
	{
		// Clearing the task and pending item first means a later save no longer records a fetch in
		// progress, so recreation will not start it again. The UI work is posted to handler, which
		// was created with the activity on its thread, so metadata callbacks may call this from
		// any thread.
		metadataTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			// Runs on the handler's thread: it closes the progress dialog, composes the title and
			// station statistics, blanks artist, album and year so their rows are hidden, and
			// opens the info dialog.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String shoutcast = "";

					String fileDelim = System.getProperty("line.separator");
					// DownloadResult.none() is compared by reference, and it is treated like null:
					// only the item's title is shown and there are no station stats.
					boolean nullOrEmptyTrack = track == null || track == DownloadResult.none();
					if (!nullOrEmptyTrack)
					{
						if (track.getSongTitle().length() > 0)
						{
							// Title and song title are separated by a blank line; item "Radio"
							// with song "Tune" gives "Radio", two separators, then "Tune". An
							// empty song title leaves only the item title.
							trackInfoTitle = item.title + fileDelim + fileDelim + track.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Any non-zero online value counts as online; the listener counts and
						// bitrate follow on separate lines.
						shoutcast = getString(track.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline);
						shoutcast += fileDelim + getString(R.string.metadata_current_listeners, track.currentListeners,
							track.uniqueListeners);
						shoutcast += fileDelim + getString(R.string.metadata_peak_listeners, track.peakListeners);
						shoutcast += fileDelim + getString(R.string.metadata_max_listeners, track.maxListeners);
						shoutcast += fileDelim + getString(R.string.metadata_bitrate, track.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					// Artist, album and year are reset to empty strings so onPrepareDialog hides
					// those rows rather than showing values left from an earlier track.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog builds dialog 2 on first use through onCreateDialog and then
					// always goes through onPrepareDialog, which copies these fields into the
					// view.
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL paints the shuffle icon with indicatorColor and SHUFFLE with tintColor, so the
	 * active mode stands out; any other value resets to the indicator colour and returns early.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int style;
			switch (mode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					style = indicatorColor;
					break;
				case SHUFFLE:
					style = tintColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(style, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, persists it under
	 * "PLAYLIST_MODE" and optionally shows a toast. Turning shuffle on reshuffles the activity's
	 * list at once.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// When the service holds the same instance, it was already reshuffled above and
			// hasSameOrder holds, so it is not shuffled a second time; a separate copy in a
			// different order gets its own shuffle.
			if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so getShuffleMode, which reads the preference
				// first, sees the new mode immediately.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is drawn
	 * in indicatorColor and both repeating modes in tintColor, and an unknown value resets to the
	 * plain icon in the indicator colour.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int style;
			switch (mode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					style = indicatorColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					style = tintColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					style = tintColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(style, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service's repeat mode, then the local playlist, the indicator and the
	 * "REPEAT_MODE" preference; callers from the options menu pass a null message, so no toast is
	 * shown there.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Displays a confirmation dialog.
	 *
	 * @param message
	 *            Dialog message
	 * @param clickListener
	 *            Click listener
	 * @param cancelListener
	 *            Cancel listener
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves OK and Cancel, so callers must switch on which; the
		// cancel listener covers the back key and taps outside the dialog.
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(
			this);
		dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Updates play/pause controls.
	 *
	 * @param newState
	 *            True if playing
	 */
	private void updatePlayPause(boolean newState)
	{
		// The play state only counts when the service is playing this screen's list: if another
		// list is playing, the play button stays visible and pause stays hidden. Buttons are
		// looked up lazily because the controls come from an inflated stub.
		boolean isPlaying = newState && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether the value differs from the last bad one.
	 *
	 * @param html
	 *            Value to check.
	 * @return True if new.
	 */
	private boolean isNewHtml(String html)
	{
		// Null is never new; any other value is new unless it equals lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Checks whether the cached file for the given name exists.
	 */
	private boolean cacheFileExists(String fileName)
	{
		// Resolves the name through the cache service's file path; it is false when the cache
		// service is not connected or the name is null or empty.
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Stores the pending action and track, then asks the user to allow system settings changes; on
	 * OK the settings screen opens with request code 50, and onActivityResult resumes the ringtone
	 * action from the pending pair.
	 */
	private void requestWriteSettingsPermission(int actionId, int trackId)
	{
		pendingRequestCode = actionId;
		pendingItemId = trackId;
		//show an explanation to the user.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// The data uri names this package so the settings screen opens directly on
						// its write-settings switch.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev546104.app985079"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		});
	}

	/**
	 * Hands the given playlist to the service, keeping the service's current track if it plays the same list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service holds nothing, the new list is simply handed over. If its list
		// deep-equals the activity's current one, the new list is handed over without copying a
		// position. If the service plays a different list, nothing changes. Otherwise the
		// service's track is located in the new list: its current index if it still points at the
		// current item, or else the item, then its uri, looked up in the new list. Example:
		// service item X at old index 3 and X at 5 in the new list sets index 5.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.resetComparison();
				if (!serviceList.deepEquals(playlist))
				{
					if (!serviceList.isSame(newPlaylist))
					{
						return;
					}
					int trackNumber = serviceList.getCurrentIndex();
					if (trackNumber == -1
						|| !AudioItem.areSame(serviceList.getItem(trackNumber), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							trackNumber = newPlaylist.indexOf(audioItem);
							if (trackNumber == -1)
							{
								trackNumber = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							trackNumber = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackNumber))
					{
						newPlaylist.setCurrentIndex(trackNumber);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * -1 means take the tint from the toolbar theme's primary colour, leaving the default when the
	 * theme attribute resolves to 0; any other value is used as the tint directly. indicatorColor
	 * is the theme's secondary colour for that tint, or the tint itself without a theme, and the
	 * lookups tolerate views that are absent.
	 */
	private void applyToolbarTheme(int paletteStyle)
	{
		if (paletteStyle == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				paletteStyle = tintColor;
			}
		}
		else
		{
			tintColor = paletteStyle;
		}

		indicatorColor = tintColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme),
				tintColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for ringtones a telephony-capable device; each failure shows a long toast and
	 * stops. On success SetRingtoneService gets the item, the playlist folder and the ringtone
	 * type.
	 */
	private void startSetRingtone(int trackId, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackId))
				{
					item = playlist.getItem(trackId);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(Audio543660.this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Audio543660.this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Audio543660.this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev546104.app985079.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev546104.app985079.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev546104.app985079.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(Audio543660.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio543660.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio543660.this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * The item is looked up through the list adapter at trackId, so the index refers to rows as
	 * the adapter sees them. Nothing is sent unless the service is connected; the play intent
	 * carries the index, and if the binding is gone the same intent is used to bind again.
	 */
	private void playTrack(int trackId)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackId);
		}
		boolean isPlayableItem = false;
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackId) : null;
		isPlayableItem = item != null;
		if (isPlayableItem && audioService != null)
		{
			//set that is to be played
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setResuming(false);
			//start the service
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev546104.app985079.extra.TRACK_INDEX", trackId);
			startService(intent);
			// Clearing titleView makes the next updateControls set the title from the new track,
			// since it refreshes the title whenever titleView is null.
			titleView = null;
			// When still bound, the controls are refreshed now; otherwise the connection callback
			// refreshes them after binding.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	private static String getEventName()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
		}
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	}

	/**
	 * The title is stored even when the view cannot be found, so saved state and later comparisons
	 * still see it.
	 */
	private void setTrackTitle(String title)
	{
		trackTitle = title;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Builds an empty playlist shell carrying name, load mode, current modes and owner, and stores
	 * it as the manager's current playlist before the expand intent starts; the intent names the
	 * track resource arrays and asks for a save after expanding. The result returns as
	 * PLAYLIST_EXPANDED or an ERROR broadcast, and showRefresh shows progress meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev546104.app985079.Audio543660.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio543660_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio543660.this);
		expander.name = "Audio543660/playlist_4";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = Audio543660.this.getClass().getName();
		// Must happen before startService, because the manager expands the playlist it holds as
		// current.
		Audio543660_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio543660_track_files);
		intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio543660_track_titles);
		intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio543660_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio543660_track_types);
		intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", "Audio543660_playlist.json");
		// Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
		// savePlaylist itself.
		intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefresh();
	}

	/**
	 * Refreshes list adapter with the current playlist.
	 */
	private void refreshList()
	{
		// The first call creates the adapter; later calls swap the playlist into it. Then the
		// saved scroll is restored and any pending auto-play runs if the service is connected.
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(Audio543660.this, Audio543660.this,
				Audio543660.this, playlist, R.layout.audio_list_row_audio543660));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();
		if (playlist != null && audioService != null)
		{
			// Example: autoPlayTrack 2 with the service paused on another list plays track 2;
			// paused on this list, nothing plays. In every case the request is cleared so it runs
			// at most once.
			if (autoPlayTrack >= 0)
			{
				boolean serviceIsSamePlaylist = playlist.isSame(audioService.getPlaylist());
				// If service playing, always play this item.
				// If service paused and it's playing a different playlist, play this item.
				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSamePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!playFirstTrack)
				{
					return;
				}
				// If service playing, always play this item.
				// If service paused and it's playing a different playlist, play this item.
				boolean serviceIsSamePlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSamePlaylist))
				{
					playTrack(0);
				}
			}
			// Reached after the auto-play branch or after the first-track branch ran its check;
			// the early return above keeps a false flag unchanged.
			playFirstTrack = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Preference file holding the persisted shuffle and repeat modes; it differs from the
		// activity-private file used by restoreScroll and saveListState.
		return getSharedPreferences("com.mivorio.dev546104.app985079.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode returns OFF when nothing is stored, so the playlist and service fallbacks
	 * below apply only if no preferences object could be obtained.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repeatMode = this.audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				shuffleMode = this.audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads the stored enum name with OFF as default; valueOf throws IllegalArgumentException if
	 * the stored text is not a RepeatMode name.
	 */
	private RepeatMode loadRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String value = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(value);
		}
		return repeatMode;
	}

	private ShuffleMode loadShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String value = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(value);
		}
		return shuffleMode;
	}

	private void restoreScroll()
	{
		// Uses getPreferences, the activity-private file where saveListState writes "listIndex";
		// with nothing stored the list scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved; NO_POSITION, for example with an empty list,
			// is stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
			{
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);

					if (playlist != null)
					{
						// The player state and current track are written only when a playlist
						// exists; the scroll index is written regardless.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when the service is connected, a playlist exists and Playlist.isSame matches
		// it with the service's list; many controls use this to ignore a service busy with another
		// list.
		return audioService != null && playlist != null
			&& playlist.isSame(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API level 23 apps may write system settings without a runtime grant, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony()
	{
		// A missing telephony service is treated as telephony present; PHONE_TYPE_NONE, as on
		// devices without a phone radio, hides the ringtone option and blocks setting one.
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr == null)
		{
			return true;
		}
		return telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the refresh item exists, its action view is expanded now; if not, startProgressWhenReady
	 * remembers the request so onCreateOptionsMenu can call this again once the item exists.
	 */
	private void showRefresh()
	{
		boolean needCompactAction = true;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			needCompactAction = false;
		}
		startProgressWhenReady = needCompactAction;
	}

	private void hideRefresh()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up on every call because onStop clears it. While this list plays, it
	 * sets range, position, times and title and starts the one-second updater during playback;
	 * otherwise everything resets to "0:00" and no_track, blinking stops and the list is redrawn.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		if (audioService != null && isPlayingThisPlaylist())
		{
			seekBar.setEnabled(true);
			if (audioService.isTrackLoaded())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is refreshed only when there is no title view yet, no stored title, or
				// the stored title is the no_track text, so a now-playing text set by a broadcast
				// is not overwritten.
				if (titleView == null || trackTitle == null
					|| trackTitle.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getTrackTitle());
				}
				int position = audioService.getPosition();
				String currentTime = "0:00";
				if (position != -1)
				{
					seekBar.setProgress(position);
					currentTime = TimeFormat.format(position);
				}
				else
				{
					seekBar.setProgress(0);
				}
				setCurrentTime(currentTime);
				int duration = audioService.getDuration();
				String totalTime = "0:00";
				if (duration != -1)
				{
					totalTime = TimeFormat.format(duration);
				}
				setTotalTime(totalTime);
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			// Only user drags seek, and only when this list is the one playing; the current-time
			// label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			updatePlayPause(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPause(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlinker();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist()
	{
		// The playlist is passed through the manager's static current playlist, set just before
		// startService; completion arrives as a PLAYLIST_SAVED broadcast.
		Intent intent = new Intent("com.mivorio.dev546104.app985079.Audio543660.PlaylistManager.action.SAVE", null,
			Audio543660.this, Audio543660_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", "Audio543660_playlist.json");
		Audio543660_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The blink is stopped and the time is forced visible.
	 */
	private void resetBlinker()
	{
		// Does nothing while the time view has never been found, in which case the blinker keeps
		// its state.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// OnItemClickListener

	@Override
	public void onItemClick(final int position)
	{
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// End OnItemClickListener
	// OnContextMenuListener

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
		// share) and its item id carries the row position, which onContextItemSelected reads back
		// as the track id.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs both the switch and a telephony-capable device; notification
		// and alarm entries need only their switches.
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	// End OnContextMenuListener

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio543660_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Uses the shared static helper with the "material" argument.
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If the grant now holds, the pending action runs again and may still prompt for storage
		// permission; if not, the pending pair is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemId != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingItemId);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			// Play hands this playlist to the service and starts it at the current index, or 0
			// when there is no playlist; pause and stop just send the service's own actions.
			if (view.getId() == R.id.play)
			{
				if (audioService != null)
				{
					//set that is to be played
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					//start the service
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// getCurrentIndex may return -1 when nothing is selected, and that value is
					// sent as the track index.
					int trackId = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev546104.app985079.extra.TRACK_INDEX", trackId);
					intent.putExtra("com.mivorio.dev546104.app985079.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (view.getId() == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (view.getId() == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (view.getId() == R.id.prev)
			{
				// Previous and next go through the service only when it plays this list; otherwise
				// just the local cursor moves and the list is redrawn so the highlighted row
				// changes, and without a playlist a toast reports it.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio543660.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (view.getId() == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio543660.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (view.getId() == R.id.indicator_shuffle)
			{
				// Shuffle mode
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the persisted mode,
					// not on what the service holds.
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (view.getId() == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position set by onCreateContextMenu; -1 means no position, so
		// the selection goes to the superclass.
		int trackId = item.getItemId();
		if (trackId != -1)
		{
			boolean serviceIsSamePlaylist;
			AudioItem audioItem;
			// Groups 11 to 19 handle cache and playback entries added elsewhere: download with
			// autoplay, download, cancel, play, pause, stop, restart, and delete the cached file.
			// Unknown groups go to the superclass; handled ones return true.
			switch (item.getGroupId())
			{
				case 6:
					if (playlist == null)
					{
						break;
					}
					audioItem = playlist.getItem(trackId);
					if (audioItem != null)
					{
						trackInfoItem = audioItem;
						// Dialog 3 is the progress dialog; its onPrepareDialog starts fetching
						// info for trackInfoItem.
						showDialog(3);
					}
					break;
				case 1:
					if (ringtoneEnabled)
					{
						// System-settings write access is checked first; the storage permission
						// check follows inside setRingtoneWithPermission.
						if (canWriteSettings())
						{
							setRingtoneWithPermission(1, trackId);
						}
						else
						{
							requestWriteSettingsPermission(1, trackId);
						}
					}
					break;
				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(2, trackId);
						}
						else
						{
							requestWriteSettingsPermission(2, trackId);
						}
					}
					break;
				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(3, trackId);
						}
						else
						{
							requestWriteSettingsPermission(3, trackId);
						}
					}
					break;
				case 4:
					if (shareEnabled)
					{
						Intent iSend = null;
						if (playlist != null)
						{
							audioItem = playlist.getItem(trackId);
							if (audioItem != null)
							{
								// describeItem wraps even an empty description in listening_to;
								// the app-label fallback applies only if that formatted text comes
								// out empty.
								String shareText = describeItem(audioItem);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to,
										AppResources.getLabel(Audio543660.this, iconResId));
								}
								iSend = new Intent(Intent.ACTION_SEND);
								iSend.setType("text/plain");
								iSend.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(Audio543660.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio543660.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (iSend != null)
						{
							startActivity(iSend);
						}
					}
					break;
				case 11:
					if (playlist != null)
					{
						audioItem = playlist.getItem(trackId);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							// Separate request codes from RequestCodes.next keep the autoplay and
							// playlist-load pending intents distinct, so one does not replace the
							// other. Only remote items that are not live streams can be
							// downloaded.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent iPlay = new Intent("com.mivorio.dev546104.app985079.audio.action.PLAY", null, this,
								AudioService.class);
							iPlay.putExtra("com.mivorio.dev546104.app985079.extra.TRACK_INDEX", trackId);
							iPlay.putExtra("com.mivorio.dev546104.app985079.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
							{
								iPlay.putExtra("com.mivorio.dev546104.app985079.extra.PLAYLIST_ID",
									currentPlaylist.id);
							}
							iPlay.putExtra("com.mivorio.dev546104.app985079.extra.PLAYLIST_MANAGER_PREFIX",
								Audio543660_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty())
							{
								iPlay.putExtra("com.mivorio.dev546104.app985079.extra.TITLE", title);
							}
							// The nested pending intent lets the receiver reload this screen's
							// saved playlist file before playing the downloaded track by index.
							Intent iLoad = Audio543660_PlaylistManager.createLoadIntent(this, "Audio543660_playlist.json");
							iPlay.putExtra("com.mivorio.dev546104.app985079.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), iLoad, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, iPlay, 0);
							if (autoplayIntent != null)
							{
								if (cacheService != null)
								{
									// With the cache service connected the download starts
									// directly; otherwise the same request goes out as a
									// started-service intent with the autoplay intent attached.
									cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
								}
								else
								{
									Intent ciDownload = new Intent("com.mivorio.dev546104.app985079.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									ciDownload.putExtra("com.mivorio.dev546104.app985079.extra.FROM_URI", audioItem.uri);
									ciDownload.putExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY", true);
									ciDownload.putExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY_INTENT",
										autoplayIntent);
									startService(ciDownload);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(Audio543660.this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null)
					{
						audioItem = playlist.getItem(trackId);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.uri);
							}
							else
							{
								Intent ciDownload = new Intent("com.mivorio.dev546104.app985079.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								ciDownload.putExtra("com.mivorio.dev546104.app985079.extra.FROM_URI", audioItem.uri);
								ciDownload.putExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY", false);
								startService(ciDownload);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null)
					{
						audioItem = playlist.getItem(trackId);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(trackId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if (audioService != null && playlist != null)
					{
						serviceIsSamePlaylist = playlist.isSame(audioService.getPlaylist());
						// Pause and stop act only when the chosen row is the current track of the
						// list the service is playing; for any other row they do nothing.
						if (serviceIsSamePlaylist && playlist.isCurrent(trackId))
						{
							audioService.errorCount = 0;
							audioService.setResuming(false);
							Intent iPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(iPause);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null)
					{
						serviceIsSamePlaylist = playlist.isSame(audioService.getPlaylist());
						if (serviceIsSamePlaylist && playlist.isCurrent(trackId))
						{
							audioService.errorCount = 0;
							audioService.setResuming(false);
							Intent iStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(iStop);
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean dataChanged = false;
						serviceIsSamePlaylist = playlist.isSame(audioService.getPlaylist());
						if (serviceIsSamePlaylist && playlist.isCurrent(trackId))
						{
							audioService.errorCount = 0;
							audioService.setResuming(false);
							// Restart seeks the current track to 0; for any track, the cache
							// priority is set to 0 when the cache service is connected, and the
							// list is redrawn if something changed.
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setItemPriority(playlist.getUri(trackId), 0);
							}
							dataChanged = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemPriority(playlist.getUri(trackId), 0);
							dataChanged = true;
						}
						if (dataChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null)
					{
						audioItem = playlist.getItem(trackId);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent ciDelete = new Intent("com.mivorio.dev546104.app985079.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								ciDelete.putExtra("com.mivorio.dev546104.app985079.extra.FROM_URI", audioItem.uri);
								startService(ciDelete);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio543660_activity_title);

		// The music controls are inflated from a stub before any button lookups, because those
		// buttons live in the inflated layout.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout, which
			// onToolbarSwatchReady looks up to colour the bar.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				//couldn't inflate for some reason.
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		// The layout manager is kept in a field because saving and restoring the scroll position
		// both go through it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the icon id as unresolved, so it is resolved once.
		if (iconResId == -1)
		{
			iconResId = AppResources.getIconResId(Audio543660.this);
		}

		// Restoring a visible dialog or a pending info fetch marks restoringTrackInfo, which later
		// makes the playlist load with no maximum age.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			trackTitle = savedInstanceState.getString("StatusText");
			if (trackTitle != null)
			{
				setTrackTitle(trackTitle);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			// A fresh start reads the intent extra; a recreation reads the saved value, which is
			// -1 once the track has played, so it is not played twice.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrack = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file, and a
		// fixed one is built at once from the resource arrays and shown. When the manager is busy,
		// its broadcast will deliver the list later.
		if (!Audio543660_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio543660_track_types,
				R.array.Audio543660_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// If activity is being re-created, load immediately. Otherwise wait a day before
				// doing so.
				long maxAge = !showingTrackInfo && !restoringTrackInfo
					? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(maxAge);
			}
			else
			{
				// The fixed playlist uses the same name, load mode and modes as expandPlaylist, so
				// the two paths produce comparable playlists.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio543660.this);
				expander.name = "Audio543660/playlist_4";
				expander = expander.addTracks(this, R.array.Audio543660_track_files,
					R.array.Audio543660_track_titles, R.array.Audio543660_track_descriptions,
					R.array.Audio543660_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = Audio543660.this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// Flags are derived only on a fresh start, since on recreation they come from the
			// saved state read above.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio543660_track_types,
					R.array.Audio543660_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio543660_PlaylistManager.isExpanding(this))
			{
				showRefresh();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad is loaded here and again in onDelayedAdLoad.
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Dialog 2 shows track info and dialog 3 shows progress while it is fetched;
		// onPrepareDialog fills the first and starts the fetch for the second.
		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(Audio543660.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio543660.this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Clearing the flag on OK and on cancel stops onSaveInstanceState
								// from recording the dialog as open.
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(Audio543660.this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the task and removes the dialog,
						// so the next showDialog(3) builds a new one instead of reusing this
						// instance.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Passed to the superclass overload that finishes menu creation.
		boolean showDrawer = false;

		MenuInflater inflater = getMenuInflater();

		MenuItem item;

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// Assign refresh item when options menu first appears
		if (needRefreshAction)
		{
			// The item is captured here so showRefresh and hideRefresh can expand and collapse its
			// action view; a pending progress request is replayed now that the item exists.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefresh();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, showDrawer);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Any running metadata fetch is cancelled and the service reference dropped before the
		// activity is torn down.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		// Refresh saves the scroll position before expanding so the list returns to the same row
		// when the expanded playlist arrives. Repeat entries need a playlist; the shuffle entries
		// leave handled false, so the superclass also sees them.
		switch (id)
		{
			case R.id.goto_current_track:
				Toast.makeText(Audio543660.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.share:
				// A loaded service track is described by its title and, if shareable, its uri, for
				// example "Tune" plus the uri; otherwise the playlist's current item is described,
				// and an empty result falls back to the app label.
				String shareText = "";
				if (audioService != null && audioService.isTrackLoaded())
				{
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareUrl())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = describeItem(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppResources.getLabel(Audio543660.this, iconResId));
				}

				Intent iSend = new Intent(Intent.ACTION_SEND);
				iSend.setType("text/plain");
				iSend.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(iSend);

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent iStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(iStop);
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	/**
	 * Called before dialog is opened.
	 *
	 * @param id
	 *            Dialog identifier.
	 * @param dialog
	 *            Dialog that will be displayed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields: title, artist, album, year, station
		// statistics and description; each of the last five shows its heading, divider line and
		// text only when its value is non-empty.
		if (id == 2)
		{
			// Nothing is filled while the dialog is not flagged as showing or before its view was
			// inflated.
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}

			TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (tv != null)
			{
				tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
					: getString(R.string.track_has_no_title));
			}

			// Artist

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView value = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// The same show-or-hide pattern repeats for each section below, with only the view ids
			// and the source field changing.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				// Update value, or hide, as appropriate.
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (value != null)
				{
					value.setText(trackInfoArtist);
					value.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (value != null)
				{
					value.setVisibility(View.GONE);
				}
			}

			// Album

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			value = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				// Update value, or hide, as appropriate.
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (value != null)
				{
					value.setText(trackInfoAlbum);
					value.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (value != null)
				{
					value.setVisibility(View.GONE);
				}
			}

			// Year

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			value = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				// Update value, or hide, as appropriate.
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (value != null)
				{
					value.setText(trackInfoYear);
					value.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (value != null)
				{
					value.setVisibility(View.GONE);
				}
			}

			// Shoutcast

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			value = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (value != null)
				{
					value.setText(trackInfoShoutcast);
					value.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (value != null)
				{
					value.setVisibility(View.GONE);
				}
			}

			// Description

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			value = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (value != null)
				{
					value.setText(trackInfoDescription);
					value.setVisibility(View.VISIBLE);

					// Restore the saved scroll position once laid out.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (value != null)
				{
					value.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Dialog 3 starts the fetch that matches the item. A live stream is downloaded unless
			// its uri matches lastBadHtml, which shows info at once with an empty result. An asset
			// is read through a file descriptor, and any other item by ShoutcastInfoTask; results
			// reach showTrackInfo through the callbacks.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				// A live-stream check comes first, so asset and other checks apply only to
				// non-stream items.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						trackInfoItem = item;
						final Audio543660_TrackInfoDownloadCallback callback = new Audio543660_TrackInfoDownloadCallback(Audio543660.this, item);
						Downloader task = new Downloader(callback);
						metadataTask = task;
						task.execute(new String[] {item.uri});
					}
					else
					{
						showTrackInfo(item, DownloadResult.none());
					}
				}
				else
				{
					trackInfoItem = item;
					final Audio543660_TrackInfoLoadedCallback callback = new Audio543660_TrackInfoLoadedCallback(Audio543660.this, item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						metadataTask = task;
						AssetFileDescriptor afd;
						try
						{
							String absolutePath = item.uri;
							// The playlist folder prefixes asset paths: folder "music" with uri
							// "a.mp3" opens "music/a.mp3"; an empty or missing folder uses the uri
							// alone.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								absolutePath = folder + "/" + absolutePath;
							}
							afd = getAssets().openFd(absolutePath);
							task.execute(new AssetFileDescriptor[] {afd});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// On an open failure the pending state is cleared and a fallback
							// runnable is posted, so the progress dialog is still replaced.
							metadataTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio543660_TrackInfoFallback(Audio543660.this, item));
							}
						}
					}
					else
					{
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						metadataTask = task;
						task.execute(new String[] {item.uri});
					}
				}
			}
			else
			{
				// With no pending item, an unable-to-get-info runnable is posted instead.
				if (handler != null)
				{
					handler.post(new Audio543660_UnableToGetTrackInfo(Audio543660.this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the shuffle and repeat submenu entries that match the persisted modes before the
		// menu is shown.
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null)
		{
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem item;
				ShuffleMode shuffleMode = getShuffleMode();
				int mode;
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					mode = R.id.shuffle_mode_off;
				}
				else
				{
					mode = R.id.shuffle_mode_on;
				}
				item = subMenu.findItem(mode);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		// Check item based on what repeat mode is set to
		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null)
		{
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				// Starts at the OFF entry, so any mode other than ONE_TRACK and ALL_TRACKS checks
				// OFF.
				int resource = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						resource = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resource = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = subMenu.findItem(resource);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results)
	{
		// Request codes 1 to 3 come from setRingtoneWithPermission and map back to the ringtone
		// type; a denial or empty result just drops the request.
		switch (requestCode)
		{
			case 1:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		// The pending pair is cleared after every result, including codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again and
		// a SAVED status reloads the file with a one-day maximum age; other statuses do nothing.
		if (playlistExpandable)
		{
			AdHelper.handleRestart();
			// load or expand playlist
			PlaylistStatus playlistStatus = Audio543660_PlaylistManager.readStatus(Audio543660.this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Saves everything onCreate reads back, using the same keys; the dialog's scroll offset is
		// read from the live view only while the info dialog is showing, otherwise the last known
		// value is kept.
		bundle.putInt("AutoPlayTrack", autoPlayTrack);
		if (trackInfoItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View child = trackInfoView.findViewById(R.id.scrollview);
			if (child != null)
			{
				trackInfoScrollY = child.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", trackTitle);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and player type 0; the binding flag prevents a second bind
		// before the connection callback arrives.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev546104.app985079.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app985079.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// All three receivers use the local broadcast manager, so they hear only broadcasts sent
		// inside this app's process.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985079.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev546104.app985079.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev546104.app985079.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev546104.app985079.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev546104.app985079.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985079.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev546104.app985079.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev546104.app985079.Audio543660.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev546104.app985079.Audio543660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev546104.app985079.Audio543660.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev546104.app985079.Audio543660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev546104.app985079.Audio543660.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls right away from whatever service reference is already held; the
		// connection callback refreshes them again after binding.
		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * sync work, unbinds, unregisters the receivers and clears the cached views so the next start
	 * looks them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// Persist current playlist.
		if (playlistExpandable && !Audio543660_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping these references makes updateControls look up the seek bar again and re-set the
		// title on the next start.
		titleView = null;
		seekBar = null;

		hideRefresh();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int paletteStyle)
	{
		// A background colour of -1 leaves the bar colour unchanged, but the theme is still
		// applied from the palette style.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(paletteStyle);
	}

	/**
	 * Applies player broadcasts to the controls, but only while the service plays this screen's
	 * list; any broadcast for another list is dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// This check runs before any action is looked at, so even error messages from another
			// list's playback are not shown here.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev546104.app985079.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app985079.extra.PLAYER_TYPE", 0);
				PlayerState state = PlayerState.valueOf(stateStr);
				switch (state)
				{
					// Preparing already shows the pause button, resets the position to 0 and
					// fetches the title, before playback actually begins.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPause(true);
						resetBlinker();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayPause(true);
						resetBlinker();
						break;
					case Paused:
						updatePlayPause(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					// On stop, a real title is cleared to an empty string while the no_track text
					// is left in place.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPause(false);
						resetBlinker();
						if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				if ("com.mivorio.dev546104.app985079.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.mivorio.dev546104.app985079.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev546104.app985079.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Empty text shows no_track; non-empty text is blanked when the player is
					// stopped and a real title is already showing.
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText != null && nowPlayingText.length() != 0)
					{
						if (audioService != null && audioService.getState() == PlayerState.Stopped
							&& trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					else
					{
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.mivorio.dev546104.app985079.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService and
	 * removed again in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev546104.app985079.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev546104.app985079.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Installs playlists delivered by the manager. A load or expansion replaces the playlist,
	 * reapplies the persisted modes, syncs the service, redraws, and re-hands the list to the
	 * service if it was playing the old one; a failed load triggers an expansion and an expansion
	 * error hides progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean wasPlaying;
			ShuffleMode shuffleMode;
			RepeatMode repeatMode;
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app985079.Audio543660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// wasPlaying is computed before the playlist is replaced: true when the service
				// has no list or holds the same list as the old one.
				wasPlaying = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSame(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				// Playlist file has been loaded.
				final Playlist fileList = Audio543660_PlaylistManager.getCurrentPlaylist();
				if (fileList != null)
				{
					// Preserve persisted repeat mode.
					playlist = fileList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved again at once; the expansion branch skips this
					// because the expand intent already asked for a save.
					savePlaylist();
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateControls();

					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == PlayerState.Paused && blinker != null)
					{
						blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev546104.app985079.Audio543660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev546104.app985079.Audio543660.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Same steps as the load branch, but without the controls refresh and blinker
				// restart.
				wasPlaying = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSame(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				// Playlist file has been expanded.
				final Playlist fileList = Audio543660_PlaylistManager.getCurrentPlaylist();
				if (fileList != null)
				{
					// Preserve persisted repeat mode.
					playlist = fileList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// Progress is hidden even when no playlist came back.
				hideRefresh();
			}
			else if ("com.mivorio.dev546104.app985079.Audio543660.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// valueOf throws IllegalArgumentException if the status text is not a
					// PlaylistStatus name; only ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefresh();
							break;
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reconciles cache records with the playlist off the main thread and returns whether anything
	 * changed, so onPostExecute can redraw the list. The activity field must be assigned before
	 * execute, because doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio543660 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Without a playlist or a connected cache service nothing is checked and false is
			// returned.
			Playlist currentPlaylist = activity.playlist;
			boolean dataChanged = false;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				int count;
				final boolean storageAvailable = CacheSettings.isStorageAvailable();
				final boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// Playback states are assigned only when the service plays this list;
					// otherwise only stored files are checked.
					boolean playingThisList = activity.playlist.isSame(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playingThisList)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						// Used as the current item when the service plays another list.
						currentItem = AudioItem.empty();
					}
					count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						// check to see if operation was cancelled.
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							// Marks the row that holds the service's current item, so playing or
							// streaming states are kept only on that row.
							boolean isTrackItem = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri))
							{
								// Item is tracked by the cache. See if its state should change.
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A kept file needs both cache storage available and the file
								// present; when either fails, the downloaded flag is cleared.
								if (cacheItem.downloaded)
								{
									boolean keepPinnedFile = storageAvailable && activity.cacheFileExists(cacheItem.filePath);
									if (!keepPinnedFile)
									{
										// Clear pinned state if cache disabled or file no longer exists.
										activity.cacheService.setItemFlag(uri, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == ItemState.DOWNLOADED)
								{
									// A DOWNLOADED record whose file still exists is flagged as
									// downloaded; otherwise its state falls back to NONE. Both
									// outcomes count as a change.
									boolean keepDownloadedFile = storageAvailable
										&& activity.cacheFileExists(cacheItem.filePath);
									if (keepDownloadedFile)
									{
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										// Clear downloaded state if cache disabled or file no longer exists.
										activity.cacheService.setItemState(uri, ItemState.NONE);
									}
									dataChanged = true;
								}
								ItemState state = cacheItem.state;
								// With auto-download on, queued remote items that are not live
								// streams start downloading here.
								if (isAutoDownload && state == ItemState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										activity.cacheService.startDownload(item.uri);
									}
								}
								else if (state == ItemState.PLAYING || state == ItemState.STREAMING)
								{
									// Any other row still marked playing or streaming, or every
									// row when the service plays another list, is set to STOPPED.
									if (!playingThisList || !isTrackItem)
									{
										activity.cacheService.setItemState(uri, ItemState.STOPPED);
										dataChanged = true;
									}
								}
							}
							// The current row gets STREAMING or PLAYING while the service plays
							// and PAUSED while it is paused.
							if (playingThisList && isTrackItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemState(uri, ItemState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemState(uri, ItemState.PLAYING);
									}
									dataChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemState(uri, ItemState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only stored files are checked; playback states are
					// left as they are.
					count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						// check to see if operation was cancelled.
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri))
							{
								// Item is tracked by the cache. See if its state should change.
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									boolean keepFile = storageAvailable && activity.cacheFileExists(cacheItem.filePath);
									if (!keepFile)
									{
										// Clear pinned state if cache disabled or file no longer exists.
										activity.cacheService.setItemFlag(uri, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == ItemState.DOWNLOADED)
								{
									boolean keepFile = storageAvailable && activity.cacheFileExists(cacheItem.filePath);
									if (keepFile)
									{
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										// Clear downloaded state if cache disabled or file no longer exists.
										activity.cacheService.setItemState(uri, ItemState.NONE);
									}
									dataChanged = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService ciService = activity.cacheService;
			}
			return dataChanged;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The result is the Boolean returned by doInBackground; a cancelled task or an
			// unchanged cache leaves the list as it is.
			boolean dataChanged = (Boolean)result;
			if (!isCancelled() && dataChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
