/*
 * Activity that lists one playlist's audio tracks and gives them transport controls, a seek bar
 * and a now-playing title, with playback itself handled by a bound AudioService. onStart binds the
 * player and registers three local broadcast receivers, and onStop reverses all of it. Between
 * those calls, AudioServiceReceiver and progressUpdater keep the controls in step with the player,
 * and PlaylistManagerReceiver swaps in playlists that Audio543666_PlaylistManager loads or expands
 * in the background. When the track resources are not expandable, onCreate builds the playlist
 * straight from resource arrays. Context-menu actions start downloads, set a track as a ringtone,
 * notification or alarm sound (behind storage and write-settings permission prompts), share text,
 * or open a track info dialog. Shuffle and repeat modes are saved in a private preferences file
 * and win over the playlist's own values.
 */
package com.mivorio.dev546104.app985079;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's click and context-menu callbacks, so a tapped row reaches onItemClick
 * and a long-pressed row reaches onCreateContextMenu(ContextMenu, int) with its list position.
 */
public class Audio543666 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener {
	/**
	 * Lowercases the literal and appends "_event", giving "audio_event"; it is called next to
	 * getActivityTitleForAnalytics after play, refresh and download actions.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The playlist shown in the list. onServiceConnected replaces it with the service's instance
	 * when the two are equivalent, and the playlist manager's broadcasts replace it after a load
	 * or expansion.
	 */
	private Playlist playlist;
	/**
	 * -1 until onCreate fills it from AppResources.getIconResId; share actions use it to get the
	 * app label when there is no track text.
	 */
	int brandResId = -1;
	protected RecyclerView recyclerView;
	/**
	 * Sound type (1, 2 or 3) and list position waiting on a permission answer; -1 in both means
	 * nothing is pending, and each permission flow resets them when it ends or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestAux = -1;
	private LocalBroadcastManager localBroadcastManager;
	private SeekBar seekBar;
	private CacheListener cacheSession;
	/**
	 * Overwritten in onStart from PodcastPreferences, so this initial value only matters before
	 * the first start.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private ImageButton playButton, pauseButton;
	private TextView titleView, currentTimeView, totalTimeView;
	private Toast toast = null;
	/**
	 * ARGB colors for the transport icons; applyThemeColors replaces both from the toolbar theme
	 * or palette swatch.
	 */
	private int defaultIconColor = 0xDFFFFFFF;
	private int activeIconColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * bindRequested is set as soon as bindService is called, so onStop unbinds even if
	 * onServiceConnected has not run yet; the feature flags decide which context-menu and share
	 * entries exist.
	 */
	private boolean serviceBound = false, bindRequested = false, cacheServiceBound, ringtoneEnabled = true, notificationSoundEnabled = true, alarmSoundEnabled = true, shareEnabled = true, shareActionEnabled = true;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Phase flag the blink runnable flips on each call to alternate the current-time text between
	 * shown and hidden.
	 */
	private boolean blinkVisible = false;
	private View trackInfoView;
	/**
	 * Track info dialog contents and scroll offset; onSaveInstanceState writes them and onCreate
	 * restores them so a recreated dialog shows the same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched; onPrepareDialog reads it to start the fetch, and
	 * showTrackInfo or a cancel clears it.
	 */
	AudioItem trackInfoItem;
	AsyncPlaylistTask trackInfoTask;
	/**
	 * Volatile so a value written on another thread is seen on the UI thread; isNewHtml skips
	 * fetching a live stream URL equal to this one.
	 */
	volatile String lastBadHtml;
	/**
	 * Static, so every instance of this screen shares one helper for the parent-reachability
	 * check.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	/**
	 * playlistExpandable says whether the track resources must be expanded by the playlist
	 * manager; refreshPending, when true, makes service connection or a list refresh start track
	 * 0.
	 */
	private boolean playlistExpandable, refreshPending;
	/**
	 * Created during construction on the main thread, so runnables posted to it run there.
	 */
	private final Handler uiHandler = new Handler();
	private String statusText;
	/**
	 * autoPlayTrack is the list index to start once the service and playlist are ready, or -1 for
	 * none; it is cleared after use so it only plays once.
	 */
	private int autoPlayTrack = -1, lastRotation = -1;
	private MenuItem refreshMenuItem;
	/**
	 * progressWhenReady records a refresh-progress request made before the options menu existed;
	 * needRefreshAction decides whether the menu keeps the refresh item at all.
	 */
	private boolean progressWhenReady, needRefreshAction;
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedForConfigChange;
	protected LinearLayoutManager layoutManager;
	// Toggles the current time text on and off while playback is paused.
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// The time view is looked up lazily by setCurrentTime, so it may still be null when
			// blinking starts.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Builds share text such as: title "Song", album "A", no artist, year "1999" and a share URL
	 * give "Song (A, 1999) <uri>", which is then put into the listening_to string. An item without
	 * a title gives just its URI. A null item gives an empty inner text, but the format string is
	 * still applied.
	 */
	private String buildListeningToText(AudioItem item) {
		String listeningToText = "";
		// Is playlist item null?
		if (item != null) {
			// Is track title available?
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				listeningToText = trackTitle;
				// Are album, artist, year, or any of those?
				String album = item.album;
				boolean albumResult = false;
				if (album != null && album.length() > 0)
					albumResult = true;
				String artist = item.artist;
				boolean artistResult = false;
				if (artist != null && artist.length() > 0)
					artistResult = true;
				String year = item.year;
				boolean yearResult = false;
				if (year != null && year.length() > 0)
					yearResult = true;
				// Parentheses are added only when at least one of album, artist or year is
				// non-empty, and the parts are joined by ", " in that order.
				if (albumResult || artistResult || yearResult) {
					listeningToText += " (";
					if (albumResult) {
						listeningToText += album;
						if (artistResult)
							listeningToText += ", " + artist;
						if (yearResult)
							listeningToText += ", " + year;
					} else if (artistResult) {
						listeningToText += artist;
						if (yearResult)
							listeningToText += ", " + year;
					} else if (yearResult) {
						listeningToText += year;
					}
					listeningToText += ")";
				}
				// Does item have a URI?
				if (item.hasShareUrl()) {
					if (listeningToText.length() > 0)
						listeningToText += " ";
					listeningToText += item.uri;
				}
			} else {
				// Item has a URI?
				String url = item.uri;
				if (url != null && url.length() > 0)
					listeningToText = item.uri;
			}
		}
		// The result always passes through the listening_to format, even when the inner text is
		// empty.
		return getString(R.string.listening_to, listeningToText);
	}

	/**
	 * Polls the service once a second while it plays: it copies the position into the seek bar and
	 * time label, then reposts itself. The loop ends when the service stops playing, or when
	 * audioService or seekBar is null; onStop nulls seekBar, which ends it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			AudioService service = audioService;
			if (service == null)
				return;
			if (seekBar == null)
				return;
			int position = service.getPosition();
			// -1 means the service has no position, so the label shows 0:00 instead of a formatted
			// time.
			if (position != -1) {
				seekBar.setProgress(position);
				String positionText = TimeFormat.format(position);
				setCurrentTime(positionText);
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};
	/** Reconciles the cache states of the playlist items with the cache files and the player. */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Back reference to the owning screen; doInBackground reads its playlist and both services
		 * directly, so it must be set before execute.
		 */
		Audio543666 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs off the UI thread and returns whether any cache state changed. With a player bound,
		 * it also starts queued downloads, marks stale PLAYING or STREAMING rows as STOPPED and
		 * copies the player state onto the current row. Without a player, it only checks the
		 * downloaded flags against the files on disk.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean refreshAdapter = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					// When the service is playing a different playlist, an empty item is used as
					// the current item, so the stale-state and live-state branches below compare
					// against it instead of a real track.
					boolean playingThisPlaylist = activity.playlist.isSame(audioService.getPlaylist());
					AudioItem currentItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Checked on every row so cancel(true) from onStop ends the scan promptly.
						if (isCancelled()) {
							break;
						}
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String playlistItemUrl = playlistItem.uri;
							boolean isCurrentTrack = playlistItem.isSameAs(currentItem);
							// Items without a cache record skip the file checks but can still get
							// live player state below.
							if (activity.audioCacheService.hasItem(playlistItemUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(playlistItemUrl);
								// If currently flagged, see if it still meets the criteria to remain flagged.
								if (cacheItem.downloaded) {
									// Currently flagged so verify it still is valid
									boolean hasLocalFile = storageAvailable && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
									if (!hasLocalFile) {
										activity.audioCacheService.setItemFlag(playlistItemUrl, false);
										refreshAdapter = true;
									}
								} else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
									// Is the downloaded item currently valid?
									boolean hasLocalFile = storageAvailable && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
									if (!hasLocalFile) {
										activity.audioCacheService.setItemState(playlistItemUrl, CacheItem.ItemState.NONE);
									} else
										activity.audioCacheService.setItemFlag(playlistItemUrl, true);
									// Set in both outcomes, because either the state was reset to
									// NONE or the flag was raised.
									refreshAdapter = true;
								}
								CacheItem.ItemState state = cacheItem.state;
								// Queued downloads start only when auto-download is enabled, and
								// never for local items or live streams.
								if (autoDownload && state == CacheItem.ItemState.QUEUED) {
									if (playlistItem.isRemote() && !playlistItem.type.isLiveStream())
										activity.audioCacheService.startDownload(playlistItem.uri);
								} else if (state == CacheItem.ItemState.PLAYING || state == CacheItem.ItemState.STREAMING) {
									// A row still marked PLAYING or STREAMING that is not the
									// track the service is on gets STOPPED.
									if (!playingThisPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setItemState(playlistItemUrl, CacheItem.ItemState.STOPPED);
										refreshAdapter = true;
									}
								}
							}
							// The current track's state is overwritten from the player every pass;
							// a stopped player leaves it as it was.
							if (playingThisPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemState(playlistItemUrl, CacheItem.ItemState.STREAMING);
									else
										activity.audioCacheService.setItemState(playlistItemUrl, CacheItem.ItemState.PLAYING);
									refreshAdapter = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(playlistItemUrl, CacheItem.ItemState.PAUSED);
									refreshAdapter = true;
								}
							}
						}
					}
				}
				// Audio service isn't available.
				else {
					// Without the player there is no current track, so only the flag and file
					// checks run here.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String playlistItemUrl = playlistItem.uri;
							if (activity.audioCacheService.hasItem(playlistItemUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(playlistItemUrl);
								// If currently flagged, see if it still meets the criteria to remain flagged.
								if (cacheItem.downloaded) {
									// Currently flagged so verify it still is valid
									boolean hasLocalFile = storageAvailable && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
									if (!hasLocalFile) {
										activity.audioCacheService.setItemFlag(playlistItemUrl, false);
										refreshAdapter = true;
									}
								} else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
									// Is the downloaded item currently valid?
									boolean hasLocalFile = storageAvailable && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
									if (!hasLocalFile) {
										activity.audioCacheService.setItemState(playlistItemUrl, CacheItem.ItemState.NONE);
									} else
										activity.audioCacheService.setItemFlag(playlistItemUrl, true);
									refreshAdapter = true;
								}
							}
						}
					}
				}
			}
			return refreshAdapter;
		}

		/**
		 * Runs on the UI thread; the whole list is rebound only when the scan changed something
		 * and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			boolean refreshAdapter = result;
			if (!isCancelled() && refreshAdapter) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Reset connected flag.
			cacheServiceBound = false;
			// Dropping the session object on disconnect means it will not be used after the cache
			// service goes away.
			cacheSession = null;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Parse and store reference to class we can use to access service.
			@SuppressWarnings("rawtypes")
			LocalServiceBinder binder = (LocalServiceBinder)service;
			// The binder carries a reference to the service object, so calls go straight to it in
			// this process.
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			// The data file is selected first, and only then is the screen-named file handed over
			// to be merged and deleted.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio543666_cache.dat");
		}
	};
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Reset connected flag.
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Parse and store reference to class we can use to access service.
			@SuppressWarnings("rawtypes")
			LocalServiceBinder binder = (LocalServiceBinder)service;
			// Runs on the main thread after bindService succeeds. It refreshes the controls,
			// restarts blinking if this playlist is paused, reconciles the service's playlist with
			// this screen's, plays any pending track and syncs the shuffle and repeat indicators.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			// Called before the playlist reconciliation below, so the controls reflect the service
			// exactly as found.
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused)
					if (blinkController != null)
						blinkController.start();
			}
			// If our playlist exists, check to make sure player has correct one.  If not,
			// point player at our playlist but reset player and don't autostart.
			if (playlist != null && audioService != null) {
				Playlist playerPlaylist = audioService.getPlaylist();
				// Is player playlist empty?
				if (playerPlaylist == null || playerPlaylist.size() == 0) {
					// Set it to our playlist unconditionally.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResuming(false);
				}
				// Is it the same as ours?  Then use the player's instance.
				else if (playlist.isSame(playerPlaylist)) {
					// Adopting the service's instance means both sides share one current index and
					// player state, and the adapter is pointed at that instance too.
					playlist = playerPlaylist;
					audioService.errorCount = 0;
					audioService.setResuming(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playerPlaylist);
				}
				// A pending auto-play index wins over a pending refresh; both are cleared so a
				// reconnect does not start the track again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Make sure shuffle and repeat indicators are accurate.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}
	};
	/**
	 * True only when both the service and our playlist exist and the service's playlist is the
	 * same one by isSame; receivers and controls use it to ignore other screens' playback.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			if (playlist.isSame(audioService.getPlaylist()))
				return true;
		}
		return false;
	}
	/**
	 * Shows pause only when the caller says playback is running and the service is on this
	 * playlist; in every other case play is shown. Both buttons are looked up lazily and skipped
	 * if absent.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean enable = false;
		if (isPlaying) {
			if (isPlayingThisPlaylist())
				enable = true;
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (enable)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (enable)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	boolean showingTrackInfo;
	/**
	 * A null URL counts as not new, so an item without a URI shows its stored info without any
	 * download.
	 */
	private boolean isNewHtml(String html) {
		boolean result = false;
		if (html != null && !html.equals(lastBadHtml))
			result = true;
		return result;
	}
	/**
	 * Clears the task and item references at once, then posts the dialog work to uiHandler so it
	 * runs on the main thread. There the progress dialog is removed and the info fields are filled
	 * before the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Clear the task reference regardless of outcome.
		trackInfoTask = null;
		trackInfoItem = null;
		// Create a runnable that encapsulates the dialog update and loading.
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Make sure progress dialog is dismissed before proceeding.
					Audio543666.this.removeDialog(DIALOG_TRACK_PROGRESS);
					String lineBreak = System.getProperty("line.separator");
					// Fill in remaining attributes that the info parser knows about if it
					// is a legitimate result.
					if (result == null || result == DownloadResult.none()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// A non-empty stream song title goes two line breaks below the item title;
						// the five status lines cover online state, listeners, peak, maximum and
						// bitrate.
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
						else
							trackInfoTitle = item.title;
						String shoutcastString = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak + 
								getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak +
								getString(R.string.metadata_bitrate, result.bitrate);
						trackInfoShoutcast = shoutcastString;
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Set this *before* we show the dialog.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}
	/** Updates the shuffle indicator to reflect its new state. */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SEQUENTIAL and unknown modes show the shuffle icon in the active color; SHUFFLE keeps
		// the current drawable and uses the default color.
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator == null)
			return;
		switch (shuffleMode) {
		case SEQUENTIAL:
			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			shuffleIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
	/** Updates shuffle mode, saves it to preferences, and displays a message if requested. */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String tooltip) {
		// Set playlist shuffle mode if our playlist exists.
		if (playlist != null) {
			// Our playlist is reshuffled at once when SHUFFLE is chosen; switching to SEQUENTIAL
			// only changes the mode field.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playerPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled only when its order differs from ours. When both
			// fields hold the same instance, the shuffle above already applies, so it is not
			// shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playerPlaylist.hasSameOrder(playlist)))
				playerPlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name with commit, which writes synchronously, so loadShuffleMode
				// reads the new value straight away.
				editor.putString(SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		// The toast shows only for a non-empty tooltip; menu selections pass null and stay silent.
		if (tooltip != null && tooltip.length() > 0) {
			showToast(tooltip);
		}
	}
	/** Updates the repeat indicator to reflect its new state. */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null)
			return;
		// OFF and unknown modes use the plain repeat icon in the active color; ONE_TRACK uses the
		// repeat-one icon and ALL_TRACKS the plain icon, both in the default color.
		switch (repeatMode) {
		case OFF:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
	/** Sets repeat mode on the audio service and the playlist, saves it, and displays a message if requested. */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String tooltip) {
		// The mode goes to the service and to our playlist separately, because they may be
		// different objects.
		AudioService service = audioService;
		if (service != null)
			service.setRepeatMode(repeatMode);
		Playlist playlist = this.playlist;
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved under REPEAT_MODE by enum name; getRepeatMode reads it back before
				// anything else.
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (tooltip != null && tooltip.length() > 0) {
			showToast(tooltip);
		}
	}
	/** Creates and displays a yes/no prompt. */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener onPositive, DialogInterface.OnCancelListener onCancel) {
		// Create the dialog builder.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The cancel listener runs when the dialog is dismissed with back or an outside touch;
		// callers use it to clear the pending request.
		builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, onPositive)
		.setNegativeButton(android.R.string.cancel, onPositive)
		.setOnCancelListener(onCancel)
		.create()
		.show();
	}
	/** Shows a toast using a single shared instance. */
	private void showToast(String message) {
		// Reuses one Toast, so repeated taps replace the text on screen instead of queueing
		// several toasts.
		if (message == null) {
			return;
		}
		if (message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/** Asks the user to allow this app to modify system settings for the given request. */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Remembers the request, then asks whether to open the system screen that grants
	 * modify-settings access. Declining or cancelling clears the pending values; accepting leads
	 * to onActivityResult, which resumes the ringtone flow.
	 */
	private void requestWriteSettingsPermission(int id, int position) {
		pendingRequestCode = id;
		pendingRequestAux = position;
		showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The data URI names this app's package, so the settings screen opens on this
					// app's toggle.
					intent.setData(Uri.parse("package:com.mivorio.dev546104.app985079"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRequestAux = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestAux = -1;
			}
		});
	}
	/** Requests permission to use external storage if not already available. */
	private static final int REQUEST_RINGTONE_SOUND = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	/**
	 * Without storage permission, it shows a rationale prompt first when Android asks for one,
	 * otherwise requests the permission directly, and onRequestPermissionsResult finishes the job.
	 * With permission already granted, it dispatches at once: id 2 and position 5 become
	 * setRingtone(5, TYPE_NOTIFICATION).
	 */
	private void requestSetRingtone(int id, int position) {
		pendingRequestCode = id;
		pendingRequestAux = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String prompt = getString(R.string.file_save_permission_request);
				showChoiceDialog(prompt, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses pendingRequestCode, which was set to id above, as the request
							// code.
							ActivityCompat.requestPermissions(Audio543666.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestAux = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestAux = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, id);
			}
		} else {
			switch (pendingRequestCode) {
			case REQUEST_ALARM_SOUND:
				setRingtone(pendingRequestAux, RingtoneManager.TYPE_ALARM);
				break;
			case REQUEST_NOTIFICATION_SOUND:
				setRingtone(pendingRequestAux, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_RINGTONE_SOUND:
				setRingtone(pendingRequestAux, RingtoneManager.TYPE_RINGTONE);
				break;
			default:
				break;
			}
			// Cleared after a direct dispatch so a later permission answer cannot repeat the
			// action.
			pendingRequestCode = -1;
			pendingRequestAux = -1;
		}
	}
	/**
	 * Before Android M the permission is granted at install, so only M and later query
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = android.provider.Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Reports no phone only when the device type is PHONE_TYPE_NONE; a missing TelephonyManager is
	 * treated as a phone being present.
	 */
	private boolean isCellularAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = true;
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		}
		return result;
	}
	private static boolean isExternalStorageMounted() {
		boolean result = false;
		// Only MEDIA_MOUNTED counts, so read-only or removed storage returns false.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			result = true;
		return result;
	}

	/** Selects the given index in the list as the current track and starts playing. */
	private void playTrack(int trackNumber) {
		// Our playlist's index moves first, and the item is taken from the adapter, so an index
		// the adapter can't resolve returns after the selection has already changed.
		if (playlist != null)
			playlist.setCurrentIndex(trackNumber);
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(trackNumber) : null);
		if (item == null)
			return;
		// If audio service is available, tell it to play the current track.
		if (audioService != null) {
			// The service is given our playlist and a clean error and resume state before the play
			// intent names the index to start.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setResuming(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev546104.app985079.extra.TRACK_INDEX", trackNumber);
			startService(intent);
			// Reset the cached title view so it is looked up again.
			titleView = null;
			// Start binding if it isn't already in progress.  Otherwise, just update UI.
			if (!serviceBound) {
				// The play intent doubles as the bind intent when no binding exists yet; otherwise
				// the controls refresh at once.
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
				updatePlaybackUi();
		}
	}

	/**
	 * When the menu item does not exist yet, the request is remembered in progressWhenReady and
	 * replayed by onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else
			progressWhenReady = true;
	}
	private void hideRefreshItem() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}
	/**
	 * loadShuffleMode returns a value whenever preferences are available, defaulting to
	 * SEQUENTIAL, so the playlist and service fallbacks apply only if getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = loadShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else
					result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				if (audioService != null) {
					result = audioService.getRepeatMode();
				} else
					result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}
	/**
	 * The shuffle key is stored as "PLAYLIST_MODE"; renaming it would stop values saved earlier
	 * from being read.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
	private SharedPreferences getPrefs() {
		// A named file separate from getPreferences, which holds the list position in a file keyed
		// to this activity class.
		return getSharedPreferences("com.mivorio.dev546104.app985079.AudioActivity", Context.MODE_PRIVATE);
	}
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		return result;
	}
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			result = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		return result;
	}
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// With no saved value the list scrolls to row 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}
	private void saveListPosition() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible, for example with an empty list or a row
			// taller than the screen; that is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The player state name and current index are written alongside the scroll
						// row in the same commit.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	private void stopBlinking() {
		// Forces the label visible after stopping, because blinking may have left it hidden.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/** Hands the given playlist to the audio service, keeping the current track of an equivalent service playlist. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands the service the new playlist while keeping the track it is on. When the service's
		// list is not deep-equal to ours but is the same playlist by isSame, the new list's index
		// is recomputed. The service's own index is kept if it still points at the service's
		// current item; otherwise that item is looked up in the new list by identity, then by URI.
		// A service on an unrelated playlist is left untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Comparison state is reset before deepEquals so an earlier comparison cannot
				// affect this one.
				Playlist.resetComparison();
				if (!serviceList.deepEquals(playlist)) {
					if (!serviceList.isSame(newPlaylist))
						return;
					int newIndex = serviceList.getCurrentIndex();
					// Example: the service index is 3 but its current item now sits at index 5 in
					// the new list, so indexOf gives 5 and the new list's index is set to 5.
					if (newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1)
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
						} else
							newIndex = -1;
					}
					// Only update the index if it is valid.
					if (newPlaylist.isValidIndex(newIndex))
						newPlaylist.setCurrentIndex(newIndex);
				}
				// The player state is copied even when the lists are deep-equal, so the list can
				// show the service's state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry's group id selects the action and its item id carries the list position,
		// which onContextItemSelected reads back. The ringtone entry also requires phone support.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && isCellularAvailable())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position comes from the item id set when the menu was built; -1 falls through to the
		// superclass.
		int position = item.getItemId();
		if (position != -1) {
			Intent intent = null;
			switch (item.getGroupId()) {
			default:
				return super.onContextItemSelected(item);
			case 6: // Track info
				// Keep going only if the playlist isn't null.
				if (playlist != null) {
					// Attempt to get the item.
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						// onPrepareDialog for the progress dialog starts the fetch from
						// trackInfoItem, so it must be assigned before showDialog.
						showDialog(DIALOG_TRACK_PROGRESS);
					}
				}
				break;
			case 18: // Reset the track position
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// Seeks to 0 only when the service is on this playlist and this row is its
					// current track; otherwise it only resets the item's cache priority.
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.errorCount = 0;
						audioService.setResuming(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemPriority(playlist.getUri(position), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemPriority(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: // Delete download
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(selectedItem.uri);
						else {
							// Without a cache service reference, the delete is sent as an intent
							// the cache service handles when it starts.
							intent = new Intent("com.mivorio.dev546104.app985079.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev546104.app985079.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case 13: // Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
						audioCacheService.cancelDownload(selectedItem.uri);
				}
				break;
			case 11: // Download and play
				if (playlist != null) {
					// Get the item.  Live streams can't be queued for download.
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isRemote() && 
							!selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from RequestCodes.next().
						// Android reuses a PendingIntent whose intent matches and whose request
						// code is equal, ignoring extras, so this keeps each download's index and
						// title.
						int requestCode = RequestCodes.next();
						Playlist parent = playlist;
						AudioItem currentItem = selectedItem;
						String trackTitle = currentItem.title;
						Intent handlerIntent = new Intent("com.mivorio.dev546104.app985079.audio.action.PLAY", null, this, AudioService.class);
						handlerIntent.putExtra("com.mivorio.dev546104.app985079.extra.TRACK_INDEX", position);
						handlerIntent.putExtra("com.mivorio.dev546104.app985079.extra.PLAYER_TYPE", 0);
						if (parent != null) {
							handlerIntent.putExtra("com.mivorio.dev546104.app985079.extra.PLAYLIST_ID", parent.id);
						}
						handlerIntent.putExtra("com.mivorio.dev546104.app985079.extra.PLAYLIST_MANAGER_PREFIX", Audio543666_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							handlerIntent.putExtra("com.mivorio.dev546104.app985079.extra.TITLE", trackTitle);
						// Pass in a pending intent that the handler can use to load the
						// playlist in case it hasn't been loaded.
						Intent loadIntent = Audio543666_PlaylistManager.createLoadIntent(this, "Audio543666_playlist.json");
						// A nested PendingIntent to load the saved playlist goes along, so the
						// play handler can load the playlist if it is not already loaded.
						handlerIntent.putExtra("com.mivorio.dev546104.app985079.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
								RequestCodes.next(), loadIntent, 0));
						// If this intent could be created...
						PendingIntent downloadIntent = PendingIntent.getService(this, requestCode, handlerIntent, 0);
						if (downloadIntent != null) {
							// If the audio cache service reference is not null...
							if (audioCacheService != null) {
								// Add an autoplay download for the track.
								audioCacheService.startDownload(selectedItem.uri, false, true, downloadIntent);
							} else {
								Intent downloaderIntent = new Intent("com.mivorio.dev546104.app985079.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								downloaderIntent.putExtra("com.mivorio.dev546104.app985079.extra.FROM_URI", selectedItem.uri);
								downloaderIntent.putExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY", true);
								downloaderIntent.putExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY_INTENT", downloadIntent);
								startService(downloaderIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 12: // Download
				if (playlist != null) {
					// Get the item.  Live streams can't be queued for download.
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isRemote() && 
							!selectedItem.type.isLiveStream()) {
						if (audioCacheService != null)
							audioCacheService.startDownload(selectedItem.uri);
						else {
							intent = new Intent("com.mivorio.dev546104.app985079.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev546104.app985079.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					// Stop and pause are sent only when the chosen row is the service's current
					// track on this playlist.
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.errorCount = 0;
						audioService.setResuming(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 16: // Pause
				if (audioService != null && playlist != null) {
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.errorCount = 0;
						audioService.setResuming(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 14:
			case 15: // Play
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 1: // Ringtone
				// Modify-settings access is checked first; requestSetRingtone then checks storage
				// permission before setRingtone runs.
				if (ringtoneEnabled) {
					// Changing the ringtone needs permission to modify system settings.
					if (canWriteSettings()) {
						requestSetRingtone(REQUEST_RINGTONE_SOUND, position);
					} else
						requestWriteSettingsPermission(REQUEST_RINGTONE_SOUND, position);
				}
				break;
			case 2: // Notification sound
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestSetRingtone(REQUEST_NOTIFICATION_SOUND, position);
					} else
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
				}
				break;
			case 3: // Alarm sound
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestSetRingtone(REQUEST_ALARM_SOUND, position);
					} else
						requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					// Keep going only if the playlist isn't null.
					if (playlist != null) {
						// Attempt to get the item.
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildListeningToText(audioItem);
							// Falls back to the app label when the built text is empty.
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppResources.getLabel(this, brandResId));
							// Pass the text to the sharing activity.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the playlist manager's results. LOADED and EXPANDED install the manager's
		 * current playlist with the screen's saved modes and sync it into the service. NOT_LOADED
		 * falls back to expanding from resources. An expansion ERROR hides the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playerNeedsReset = true;
			if ("com.mivorio.dev546104.app985079.Audio543666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The reset flag is true only when a service exists and its playlist is null or
				// the same as the old one, so audioService is non-null wherever the flag is used.
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSame(playlist))
					playerNeedsReset = false;
				// Modes are captured before the swap and copied onto the loaded playlist, so its
				// stored modes do not replace the user's choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio543666_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saved after installing so the stored copy carries the current modes.
					savePlaylist();
					if (playerNeedsReset) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused)
							if (blinkController != null)
								blinkController.start();
					}
				}
			} else if ("com.mivorio.dev546104.app985079.Audio543666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev546104.app985079.Audio543666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSame(playlist))
					playerNeedsReset = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio543666_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playerNeedsReset) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// Runs whether or not a playlist arrived, so the progress indicator never stays up
				// after expansion.
				hideRefreshItem();
			} else if ("com.mivorio.dev546104.app985079.Audio543666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev546104.app985079.Audio543666.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws IllegalArgumentException for a status name PlaylistStatus
					// does not define.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusValue);
					switch (errorStatus) {
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Maps a RingtoneManager type to its display label; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		// Get the name of the attempted ringtone set.
		int nameRes = 0;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			nameRes = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameRes = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			nameRes = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		String typeName = getString(nameRes);
		return typeName;
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ringtone results are not reported on this screen.
		}
	}
	/**
	 * Checks are made in order and each stops with a toast: storage mounted, playlist present,
	 * valid item, not a live stream, and for ringtones only, phone support. Notification and alarm
	 * sounds can still be set without a phone. The item, folder and type then go to
	 * SetRingtoneService.
	 */
	private void setRingtone(int position, int type) {
		if (!isExternalStorageMounted()) {
			// Missing external storage.
			int nameRes = 0;
			// The same type-to-label mapping as getRingtoneTypeName; an unknown type throws before
			// any toast.
			switch (type) {
			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
			String typeName = getString(nameRes);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(Audio543666.this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(Audio543666.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(position))
			item = playlist.getItem(position);
		if (item == null) {
			String message = getString(R.string.error_could_not_get_selected_item);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		// Check for live stream item.
		if (item.type.isLiveStream()) {
			String typeName = getRingtoneTypeName(type);
			String formatString = getString(R.string.unable_to_set_live_stream, typeName);
			Toast.makeText(this, formatString, Toast.LENGTH_LONG).show();
			return;
		}
		// Without phone support, a ringtone can't be set.
		if (!isCellularAvailable()) {
			if (type == RingtoneManager.TYPE_RINGTONE) {
				String formatString = getString(R.string.unable_to_set_ringtone_on_wifi);
				Toast.makeText(this, formatString, Toast.LENGTH_LONG).show();
				return;
			}
		}
		// Start a new set ringtone request.
		Intent setItemIntent = new Intent(Audio543666.this, SetRingtoneService.class);
		setItemIntent.putExtra("com.mivorio.dev546104.app985079.SetRingtoneService.AUDIO_ITEM", item);
		setItemIntent.putExtra("com.mivorio.dev546104.app985079.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setItemIntent.putExtra("com.mivorio.dev546104.app985079.SetRingtoneService.RINGTONE_TYPE", type);
		startService(setItemIntent);
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio543666_activity_title);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO        = 0x02;
	private static final int DIALOG_TRACK_PROGRESS    = 0x03;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			result = new AlertDialog.Builder(this)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case DIALOG_TRACK_PROGRESS:
			result = new ProgressDialog(this);
			ProgressDialog dialog = (ProgressDialog)result;
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the fetch and removes the dialog, so
					// the next showDialog builds a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_TRACK_PROGRESS);
					}
				}
			});
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Skipped when the dialog is restored without showTrackInfo having filled the fields.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// Falls back to the track_has_no_title string for a null or empty title.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}
					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistHLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistLabel != null)
							artistLabel.setVisibility(View.VISIBLE);
						if (artistHLine != null)
							artistHLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						} 
					} else {
						if (artistLabel != null)
							artistLabel.setVisibility(View.GONE);
						if (artistHLine != null)
							artistHLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumHLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumLabel != null)
							albumLabel.setVisibility(View.VISIBLE);
						if (albumHLine != null)
							albumHLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null)
							albumLabel.setVisibility(View.GONE);
						if (albumHLine != null)
							albumHLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearHLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearLabel != null)
							yearLabel.setVisibility(View.VISIBLE);
						if (yearHLine != null)
							yearHLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null)
							yearLabel.setVisibility(View.GONE);
						if (yearHLine != null)
							yearHLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastHLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastLabel != null)
							shoutcastLabel.setVisibility(View.VISIBLE);
						if (shoutcastHLine != null)
							shoutcastHLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabel != null)
							shoutcastLabel.setVisibility(View.GONE);
						if (shoutcastHLine != null)
							shoutcastHLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionHLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionLabel != null)
							descriptionLabel.setVisibility(View.VISIBLE);
						if (descriptionHLine != null)
							descriptionHLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout; trackInfoScrollY is 0
							// for fresh info and the saved offset after recreation.
							final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null)
								scrollview.post(new Runnable() { 
									public void run() { 
										scrollview.scrollTo(0, trackInfoScrollY); 
									} 
								});
						}
					} else {
						if (descriptionLabel != null)
							descriptionLabel.setVisibility(View.GONE);
						if (descriptionHLine != null)
							descriptionHLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_TRACK_PROGRESS: {
			// Do nothing if item is null.
			final AudioItem item = trackInfoItem;
			// Live streams fetch their stream URL with Downloader unless it matches lastBadHtml.
			// Asset items read an asset file descriptor, and other items go to ShoutcastInfoTask
			// with their URI.
			if (item != null) {
				// Live streams get their metadata from the stream URL.
				if (item.type.isLiveStream()) {
					// If the URL is different from the last bad HTML download...
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						TrackDownloadCallback callback = new TrackDownloadCallback(this, item);
						// Create the downloader task with the callback, and start it.
						Downloader task = new Downloader(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					// The URL is the same as a previous invalid HTML source.
					else {
						// Display info we have.
						showTrackInfo(item, DownloadResult.none());
					}
				}
				// This is a static item of some type.
				else {
					trackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						// Create the task and execute it.
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder prefixes the asset path: folder "music"
							// and uri "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder))
								url = folder + "/" + url;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
						} catch (IOException ioEx) {
							ioEx.printStackTrace();
							// Clear the task reference because there's no handler for it.
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						// Create the task with the callback, and execute it.
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Create a runnable that encapsulates the error handler.
				if (uiHandler != null) {
					// A null item means there is nothing to fetch, so the error runnable is posted
					// instead.
					uiHandler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
		break;
		}
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen's result code is not used; access is checked again with
		// canWriteSettings before the ringtone flow resumes.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Resumes only when both a sound type and a position are still pending.
				if (pendingRequestCode != -1 && pendingRequestAux != -1)
					requestSetRingtone(pendingRequestCode, pendingRequestAux);
			} else {
				pendingRequestCode = -1;
				pendingRequestAux = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// If playlist expandable, check its status.
		if (playlistExpandable) {
			AdHelper.handleRestart();
			PlaylistStatus status = Audio543666_PlaylistManager.getStatus(this);
			// If it is expanded, expand it again, which also saves it.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} // If it is saved, load it.
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	/**
	 * Asks the manager to load the saved file; the result comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		// Ask the playlist manager to load the saved playlist.
		Intent storageIntent = new Intent("com.mivorio.dev546104.app985079.Audio543666.PlaylistManager.action.LOAD", null, this, Audio543666_PlaylistManager.class);
		storageIntent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", "Audio543666_playlist.json");
		storageIntent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(storageIntent);
	}
	/**
	 * Puts an empty named playlist with the current modes into the manager first, then sends the
	 * resource array ids to expand and save. The refresh progress stays up until PLAYLIST_EXPANDED
	 * or an expansion ERROR arrives.
	 */
	private void expandPlaylist() {
		Intent pmIntent = new Intent("com.mivorio.dev546104.app985079.Audio543666.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543666_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio543666/playlist_6"; builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio543666_PlaylistManager.setCurrentPlaylist(builder.build());
		// Add common extras.
		pmIntent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543666_track_files);
		pmIntent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543666_track_titles);
		pmIntent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543666_track_descriptions);
		pmIntent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543666_track_types);
		pmIntent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", "Audio543666_playlist.json");
		pmIntent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pmIntent);
		// Show the refresh progress.
		showRefreshItem();
	}
	/**
	 * The manager's current playlist is set to ours before the service starts, so the save uses
	 * this instance.
	 */
	private void savePlaylist() {
		// Ask the playlist manager to save the current playlist.
		Intent storageAction = new Intent("com.mivorio.dev546104.app985079.Audio543666.PlaylistManager.action.SAVE", null, this, Audio543666_PlaylistManager.class);
		storageAction.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", "Audio543666_playlist.json");
		Audio543666_PlaylistManager.setCurrentPlaylist(playlist);
		startService(storageAction);
	}
	@Override
	public void onCreate(Bundle savedState) {
		// Sets up the controls, list and playlist. An expandable playlist is loaded from storage
		// unless the manager is already loading or expanding; otherwise the playlist is built from
		// the resource arrays at once.
		super.onCreate(savedState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio543666_activity_title);
		// Load the playback controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// NO_ID keeps the id from the inflated layout instead of replacing it with the stub's
			// inflated id.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		// Configure recycler view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (brandResId == -1)
			brandResId = AppResources.getIconResId(this);
		boolean isGettingTrackInfo = false;
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedState.getString(LAST_BAD_HTML);
			// A saved trackInfoItem means a fetch was in progress when the previous instance was
			// destroyed.
			isGettingTrackInfo = (trackInfoItem = (AudioItem)savedState.getParcelable(GETTING_TRACK_INFO)) != null;
			trackInfoTitle = savedState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		Intent triggerIntent = getIntent();
		if (triggerIntent != null) {
			// Taken from the launch intent only on a fresh start; after recreation the saved value
			// is used, which is -1 once the track has played.
			autoPlayTrack = savedState == null ? triggerIntent.getIntExtra(AUTO_PLAY_TRACK, -1) : savedState.getInt(AUTO_PLAY_TRACK, -1);
		}
		refreshPending = false;
		// While the manager is still busy from an earlier instance, no new load starts;
		// expandability is computed only on a fresh start, and the refresh progress reappears if
		// an expansion is running.
		if (!Audio543666_PlaylistManager.isLoadingOrExpanding(this)) {
			// Is the playlist expandable?
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio543666_track_types, R.array.Audio543666_track_files);
			// If so, try to load saved data and show the refresh action.
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 is passed when track info is shown or being fetched; otherwise
				// saved data up to one day old is accepted.
				loadPlaylist(showingTrackInfo || isGettingTrackInfo ? 0 : 86400000L);
			} else {
				// Build the playlist from the resources.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio543666/playlist_6";
				builder = builder.addTracks(this, 
						R.array.Audio543666_track_files,
						R.array.Audio543666_track_titles,
						R.array.Audio543666_track_descriptions,
						R.array.Audio543666_track_types
						);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Set the playlist attributes we need to override.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio543666_track_types, R.array.Audio543666_track_files);
			}
			if (Audio543666_PlaylistManager.isExpanding(this))
				showRefreshItem();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// "window" is the WINDOW_SERVICE name; the rotation is recorded for later comparison.
		Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// White is the value that tells applyThemeColors to take colors from the toolbar theme.
		applyThemeColors(0xFFFFFFFF);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else
			menu.removeItem(R.id.share);
		// The refresh item exists only for expandable playlists; a progress request made before
		// the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshItem();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Shuffle choices report false so the superclass also sees them; the goto-current-track
		// item always shows the no_current_track toast.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share: {
			String text = "";
			// With a loaded track, the share text uses the service's title unless it is the
			// no_track placeholder, plus a shareable URI; otherwise it uses our playlist's current
			// item.
			if (audioService != null && audioService.isTrackLoaded()) {
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareUrl()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildListeningToText(playlist.getCurrentItem());
			}
			if (text.length() == 0)
				text = getString(R.string.listening_to, AppResources.getLabel(this, brandResId));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu entries that match the saved modes, so the menu shows the
				// same state as the indicators.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE_SOUND:
			// An empty grantResults means the request was interrupted, so nothing is set.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingRequestAux, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingRequestAux, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingRequestAux, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending values are cleared after every answer, including codes passed to the superclass.
		pendingRequestCode = -1;
		pendingRequestAux = -1;
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
		// The scroll row is saved on each pause, so restoreListPosition returns to it after a
		// refresh or restart.
		saveListPosition();
		retainedForConfigChange = false;
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Binds the player if no bind is outstanding, registers the three receivers, and refreshes
		// the controls. Null checks on the receiver fields stop repeated starts from registering
		// twice.
		playbackMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev546104.app985079.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app985079.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985079.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev546104.app985079.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev546104.app985079.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev546104.app985079.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev546104.app985079.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985079.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev546104.app985079.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985079.Audio543666.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev546104.app985079.Audio543666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev546104.app985079.Audio543666.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev546104.app985079.Audio543666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev546104.app985079.Audio543666.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		updatePlaybackUi();
	}
	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding.
		if (playlistExpandable && !Audio543666_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			// Cancels the cache scan so it does not reach a stopped screen.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding while a bind is only requested is allowed, and it also cancels the pending
		// connection.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		// Nulling seekBar ends the progressUpdater loop; titleView is looked up again on the next
		// start.
		seekBar = null;
		hideRefreshItem();
	}
	@Override
	public void onDestroy() {
		// The info fetch is cancelled and the service reference dropped, since onStop has already
		// unbound.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int viewId = view.getId();
		Intent intent = null;
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int pos = 0;
				if (playlist != null)
					pos = playlist.getCurrentIndex();
				intent.putExtra("com.mivorio.dev546104.app985079.extra.TRACK_INDEX", pos);
				intent.putExtra("com.mivorio.dev546104.app985079.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					// Get the adapter.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// If it isn't null, notify it that the data changed.
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					// Get the adapter.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// If it isn't null, notify it that the data changed.
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, shuffleMode == Playlist.ShuffleMode.SHUFFLE ?
					getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off));
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save off the current view hierarchy first.
		super.onSaveInstanceState(outState);
		outState.putInt(AUTO_PLAY_TRACK, autoPlayTrack);
		// Save off the item whose track info is being fetched, if any.
		if (trackInfoItem != null)
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		// Save off whether we're showing track info so that it is restored to
		// the correct state.
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// If track info dialog is valid, get its scroll position.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast while the service is on another playlist. STATE_CHANGED updates
		 * the buttons, blinking and time, then redraws the list. POSITION_CHANGED moves the seek
		 * bar, NOW_PLAYING_TEXT_CHANGED and ERROR set the title, and TRACK_CHANGED does nothing.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// If the playlist doesn't match the service, don't do anything.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev546104.app985079.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateName = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.STATE");
				// valueOf throws if the state extra is null or not a PlayerState name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);
				switch (playerState) {
				case Preparing: {
					// Update UI with current track title.
					if (audioService != null)
						setTrackTitle(audioService.getTrackTitle());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				}
				case Paused: {
					updatePlayPauseButtons(false);
					// Start blinking the current time.
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				}
				case Playing: {
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				}
				case Stopped: {
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop the title is blanked unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				}
				default:
					break;
				}
				// Get the adapter.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// If it isn't null, notify it that the data changed.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev546104.app985079.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev546104.app985079.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					String timeText = TimeFormat.format(progress);
					setCurrentTime(timeText);
				}
			} else if ("com.mivorio.dev546104.app985079.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. With the player stopped, any other text is blanked
				// unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null)
						if (audioService.getState() == AudioService.PlayerState.Stopped)
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev546104.app985079.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev546104.app985079.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	private void setTotalTime(String value) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}
	private void setCurrentTime(String value) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}
	private void updatePlaybackUi() {
		// Looks the seek bar up on every call, which restores it after onStop nulled it. When the
		// service is absent or on another playlist, the controls reset to a no-track state.
		// Otherwise the seek range, position, times and title come from the service, and the
		// one-second updater starts only while playing.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view must be looked up again or the
					// current text is missing or the no_track placeholder.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTrackTitle());
					int position = audioService.getPosition();
					String timeText = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
					} else
						seekBar.setProgress(0);
					setCurrentTime(timeText);
					int duration = audioService.getDuration();
					timeText = "0:00";
					if (duration != -1) {
						timeText = TimeFormat.format(duration);
					}
					setTotalTime(timeText);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist;
						// progress set in code does not seek.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							String timeText = TimeFormat.format(progress);
							setCurrentTime(timeText);
						}
					}
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	@Override
	protected void onToolbarSwatchReady(int lightColor, int swatchColor) {
		// Handle the main toolbar colors first.
		int primaryColor = lightColor;
		// A white light color is ignored, leaving the panel and toolbar color as they were.
		if (primaryColor != 0xFFFFFFFF) {
			toolbarColor = primaryColor;
			// Set the transport panel color.
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(swatchColor);
	}
	private void applyThemeColors(int color) {
		// White means "use the theme": the toolbar theme's primary color becomes the default icon
		// color if the theme attribute resolves, otherwise the previous default stays. The active
		// color is the theme's secondary color, falling back to the default.
		if (color == 0xFFFFFFFF) {
			// Get theme attribute for current toolbar theme.
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeRes));
				defaultIconColor = color;
			}
		} else
			defaultIconColor = color;
		activeIconColor = defaultIconColor;
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeRes), defaultIconColor);
		}
		// Update the color filters for the transport controls and indicators.
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(defaultIconColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(defaultIconColor);
		}
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Both indicators get the active color here; updateShuffleIndicator and
			// updateRepeatIndicator recolor them by mode later.
			shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(defaultIconColor);
		}
	}
	private void setTrackTitle(String value) {
		// statusText is stored even when the view is missing, so onSaveInstanceState keeps the
		// title.
		statusText = value;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(value);
		}
	}
	private void refreshPlaylistView() {
		// Creates the adapter once and afterwards only swaps its playlist, then restores the
		// scroll row. A pending auto-play or refresh starts only when the service is stopped, or
		// paused on a different playlist, so a track already playing here is not interrupted; both
		// pending values are cleared either way.
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,  R.layout.audio_list_row_audio543666));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist == null || audioService == null)
			return;
		// For auto play, start the requested track.
		if (autoPlayTrack >= 0) {
			boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
			// If the player is active...
			if (audioService.isStopped()) {
				playTrack(autoPlayTrack);
			}
			// It is paused but the playlist doesn't match ours.
			else if (audioService.isPaused() && !isSamePlaylist) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			refreshPending = false;
		} else {
			if (!refreshPending)
				return;
			boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
			if (audioService.isStopped()) {
				playTrack(0);
			} else if (audioService.isPaused() && !isSamePlaylist) {
				playTrack(0);
			}
			refreshPending = false;
		}
	}
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; each must stay unique
	 * within the bundle.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String STATUS_TEXT = "StatusText";
}
