/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService by sending it
 * play, pause, stop, next and previous intents, with AudioCacheService handling downloads and
 * SetRingtoneService setting tracks as phone sounds. The playlist is either built directly from
 * the Audio543659_track_* resource arrays or loaded and expanded by Audio543659_PlaylistManager,
 * which answers through local broadcasts to PlaylistManagerReceiver. onCreate must run before
 * onStart, which binds the service and registers the receivers on localBroadcastManager; onStop
 * undoes both. currentPlaylist and audioService are the shared state, and most playback UI updates
 * run only while isThisPlaylistPlaying reports that the service holds this activity's playlist.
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

public class Audio543659 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener {
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and compared with the no_track string to decide whether a fresh title
     * should be fetched from the service or cleared on stop.
     */
    private String statusText;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
     * onSaveInstanceState stores them so a recreated activity can rebuild the open dialog.
     * showTrackInfo sets artist, album and year to empty strings, so those sections stay hidden
     * for dialogs it fills.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * read by onPrepareDialog to start the fetch, and cleared once a result arrives or the fetch
     * is cancelled; a non-null value is saved so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it while the
     * dialog is open, onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 so new
     * info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Running metadata fetch, if any. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and nulled when showTrackInfo receives a result.
     */
    AsyncPlaylistTask metadataTask;
    /**
     * Live stream uri for which no fresh fetch is made: isNewHtml returns false for it, and
     * onPrepareDialog then shows the item's own info without downloading. Being volatile, a write
     * made on a background thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist is built through Audio543659_PlaylistManager. When true, onStop saves
     * the playlist through the manager and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are ready;
     * onServiceConnected and refreshAdapter consume it and reset it, so the start happens once.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet set; onCreate fills it from AppResources.getIconResId and it is later
     * passed to AppResources.getLabel when building share text.
     */
    int themeColor = -1;
    /**
     * Set-as request (1 ringtone, 2 notification, 3 alarm) and track position kept across the
     * permission and system settings round trips; -1 means nothing is pending. Every outcome path
     * resets both to -1 so a later result cannot replay an old request.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refresh menu item, non-null only while needRefresh kept it in the menu. showRefreshAction
     * and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu replays the request once refreshItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it when the playlist is
     * expandable, and it is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open. OK or cancel clears it; onCreate also reads the
     * saved value to choose a max playlist age of 0 while the dialog is up.
     */
    boolean showingTrackInfo;
    /**
     * This activity's playlist. The service may hold a different playlist or an equivalent
     * instance; PLAYLIST_LOADED and PLAYLIST_EXPANDED replace it, and onServiceConnected swaps in
     * the service's instance when isSame matches.
     */
    private Playlist currentPlaylist;
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Static, so a single helper is shared by every instance of this activity.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * Refreshed from PodcastPreferences in each onStart; STREAM only until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the shown one instead
     * of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Initial colors used only until applyColors runs at the end of onCreate. accentColor tints
     * the transport buttons and time labels, tintColor the shuffle and repeat indicators.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound turns true on connection; serviceBinding turns true as soon as bindService is
     * called. onStart checks both to avoid binding twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the context menu entries and, separately, the handlers for ringtone, notification,
     * alarm and share; the ringtone entry also needs hasPhone.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Every intent in this class puts 0 under this extra.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev546104.app985079.extra.PLAYER_TYPE";
    /**
     * Receivers are non-null exactly while registered: onStart creates and registers them, onStop
     * unregisters and nulls them.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheListener cacheListener;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, download and delete actions fall back to starting
     * AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Views looked up lazily on first use. onStop nulls seekBar and trackTitleView so they are
     * found again, and a null trackTitleView also makes updatePlaybackUi fetch a fresh title from
     * the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blink step, so the current time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it is bound to the main thread's Looper and posted runnables
     * such as showTrackInfo's update run on the UI thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll view.
     */
    private View trackInfoView;
    private int toolbarColor;
    /**
     * Rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index to auto-play once both playlist and service are ready; -1 means none. It is
     * cleared as soon as it has been consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the audio service binds: store the service, refresh the player UI, reconcile
     * playlists, then start any pending auto-play. Auto-play must come after the reconciliation so
     * the service already holds the playlist being played.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the service through serviceReference; the later null checks on
            // audioService allow for get() returning null.
            audioService = (AudioService) ((LocalServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this playlist restarts the blinking time label so the
            // paused state shows right after binding.
            if (audioService != null && isThisPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // If the service already holds a non-empty playlist that isSame as ours, its instance
            // is adopted so activity and service share one object and the adapter shows it. If the
            // service holds none or an empty one, ours is handed over. A different playlist in the
            // service is left untouched.
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.isSame(playlist)) {
                        currentPlaylist = playlist;
                        audioService.errorCount = 0;
                        audioService.setResuming(false);
                        AudioListAdapter recyclerAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    audioService.setResuming(false);
                }
                // Auto-play was deferred until binding. A specific track wins over the "start at
                // 0" flag, and both flags are cleared so it runs once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow getShuffleMode and getRepeatMode, which prefer the values saved in
            // preferences over the playlist's own.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the cache service and marks it bound. selectFile runs before
            // mergeAndDeleteFile, so the merge happens while "audio_cache.dat" is the selected
            // file.
            audioCacheService = (AudioCacheService) ((LocalServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio543659_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * Drives the paused indicator: each run of the Runnable toggles the current time label's
     * visibility. stopBlink stops it and makes the label visible again so it is never left hidden.
     */
    private BlinkController blinkController =
            new BlinkController(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                            blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Polls the playback position once a second and reposts itself only while the service reports
     * playing, so polling stops by itself when playback stops or pauses. A position of -1 is
     * passed to the seek bar while the label shows "0:00".
     */
    private Runnable progressRunnable =
        new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Returns the share text for the specified track: its title, followed by artist, album and year when set.
     */
    private String getTrackDescription(AudioItem audioItem) {
        // Stays empty for a null item or an item with neither title nor uri; even then it goes
        // through the listening_to format below.
        String trackText = "";
        if (audioItem != null) {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String yearName = audioItem.year;

                boolean haveArtistName = (artistName != null && artistName.length() > 0);
                boolean haveAlbumName = (albumName != null && albumName.length() > 0);
                boolean haveYearName = (yearName != null && yearName.length() > 0);

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // album and year alone gives "Song (Album, 1999)"; year alone gives "Song (1999)".
                if (haveArtistName || haveAlbumName || haveYearName) {
                    trackText = trackName + " (";
                    // We'll show what we have in this order: artist, album, and year.
                    if (haveArtistName) {
                        trackText += artistName;
                        if (haveAlbumName) {
                            trackText += ", " + albumName;
                        }
                        if (haveYearName) {
                            trackText += ", " + yearName;
                        }
                    }
                    else if (haveAlbumName) {
                        trackText += albumName;
                        if (haveYearName) {
                            trackText += ", " + yearName;
                        }
                    }
                    else {
                        trackText += yearName;
                    }
                    trackText += ")";
                } else {
                    trackText = trackName;
                }
                // Example: "Song (A)" with a share url becomes "Song (A) " followed by the uri.
                // The space is added only when text precedes it.
                if (audioItem.hasShareUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.uri;
                }
            } else {
                // Without a title the uri alone is used, and the hasShareUrl check is not applied.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is decided by the shared helper with the "material" key.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets a track as ringtone, notification or alarm once write-storage permission is granted.
     * type 1, 2 or 3 doubles as the permission request code, so onRequestPermissionsResult can map
     * the answer back; the pending fields are stored first because the permission result arrives
     * later.
     */
    private void startSetAsAction(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the confirm dialog asks first and only its OK
            // button requests the permission; Cancel, back or an outside tap clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio543659.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                }
                                // Cancel shares the same listener as OK (see showConfirmDialog)
                                // and falls through to clearing the pending request.
                                case Dialog.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                // No rationale needed: request the permission directly, again using type as the
                // request code.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // Request codes 1, 2 and 3 map to the ringtone types 1, 2 and 4.
            switch (type) {
                case 1: {
                    setMediaAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setMediaAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setMediaAs(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Permission was already granted and the action ran, so nothing stays pending.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist saved in "Audio543659_playlist.json".
     * The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. maxPlaylistAge is in milliseconds; callers pass 86400000 (24 hours)
     * or 0.
     */
    private void startLoadPlaylist(long maxPlaylistAge) {
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev546104.app985079.Audio543659.PlaylistManager.action.LOAD", null,
                Audio543659.this, Audio543659_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", "Audio543659_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(loadPlaylistIntent);
    }

    /*
     * Shows the specified track info in the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Cleared before posting so a cancel of the progress dialog no longer acts on this fetch
        // and onSaveInstanceState stops saving it as pending.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posting moves the dialog work onto the UI thread whichever thread delivered the
            // result.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // DownloadResult.none() is compared by identity. It marks "no server data",
                    // and then only the item's own title is shown.
                    if (result != null && result != DownloadResult.none()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String shoutcastSummary = "";
                        if (result.getSongTitle().length() > 0) {
                            // Example: item title "Radio One" and song title "Tune" give "Radio
                            // One", a blank line, then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, max listeners,
                        // then bitrate.
                        shoutcastSummary = getString(result.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                    result.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                    result.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                    result.bitrate);
                        trackInfoShoutcast = shoutcastSummary;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result always opens scrolled to the top; only a recreation restores
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows the shuffle state on its indicator. colorRes holds a color value, not a resource id.
     * SEQUENTIAL resets the drawable and uses tintColor, SHUFFLE keeps the drawable and uses
     * accentColor, and any other mode resets to the tinted icon and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Update shuffle status.
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int colorRes = 0;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorRes = tintColor;
                    break;
                }
                case SHUFFLE: {
                    colorRes = accentColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(colorRes, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, saves it under "PLAYLIST_MODE" and optionally toasts. The saved value is what
     * getShuffleMode returns afterwards.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Set shuffle mode.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when hasSameOrder reports it differs from
            // ours, which avoids shuffling a second time when the local shuffle already reordered
            // a matching list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value immediately
                // afterwards.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows the repeat state: OFF uses the plain icon in tintColor, ONE_TRACK the repeat-one icon
     * in accentColor, ALL_TRACKS the plain icon in accentColor; any other value falls back to the
     * plain tinted icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Update repeat status.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorRes = 0;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorRes = tintColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorRes = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorRes = accentColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(colorRes, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Changes the repeat mode and updates the UI accordingly.
     * If toastText is not null, it will be show as a toast after the mode has been set.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Set mode.
        if (audioService != null) {
            // The service is told first; the local playlist is then kept in step and the choice
            // saved under "REPEAT_MODE" for getRepeatMode.
            audioService.setRepeatMode(repeatMode);
        }

        // Keep this in synch with the local playlist.
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPause(boolean playing) {
        // Pause shows only while playing and while the service holds this playlist; otherwise Play
        // shows. Exactly one of the two buttons is visible when both exist.
        final boolean showPause = (playing && isThisPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null uri other than lastBadHtml. Example: null gives false, and so
     * does the uri stored in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Asks the user to allow modifying system settings before a set-as action. OK opens the system
     * screen with request code 50; onActivityResult case 50 then rechecks canWriteSettings and
     * resumes with the stored pending request.
     */
    private void requestWriteSettings(final int type, int itemIndex) {
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE: {
                            // The following code opens the "Modify system settings" page for the specific app.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev546104.app985079"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case Dialog.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Null or empty text is ignored. The single Toast is created on first use and its text
     * replaced afterwards.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /*
     * Applies the specified color, or, if none specified, the default colors.
     */
    private void applyColors(int newColor) {
        // -1 selects the primary color of the toolbar theme. If that theme attribute is missing,
        // accentColor keeps its previous value. Since opaque white has the int value -1, it is
        // treated the same as "no color".
        if (newColor == -1) {
            int toolbarThemeAccentAttributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAccentAttributeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeAccentAttributeId));
            }
        } else {
            accentColor = newColor;
        }
        // tintColor defaults to the accent and is replaced by the theme's secondary color, derived
        // with accentColor, when the toolbar theme attribute exists.
        tintColor = accentColor;
        int toolbarThemeAccentAttributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAccentAttributeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeAccentAttributeId), accentColor);
        }
        // Accent goes to play, pause, previous, next and both time labels and the title; tint goes
        // to the shuffle and repeat indicators. Missing views are skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /*
     * Sets the Ringtone, Notification or Alarm sound to a playlist file.
     * @param whichType 1 (ringtone), 2 (notification) or 4 (alarm).
     */
    private void setMediaAs(int position, int whichType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones a phone. Each failure shows a long toast; success hands the
        // item, playlist folder and type to SetRingtoneService, which reports back through the
        // SetRingtoneReceiver broadcasts.
        if (isExternalStorageMounted()) {
            AudioItem menuAudioItem = null;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(position)) {
                    menuAudioItem = currentPlaylist.getItem(position);
                }
                if (menuAudioItem != null) {
                    if (menuAudioItem.type.isLiveStream()) {
                        // getSetAsLabel throws for any other type; callers here pass one of the
                        // three RingtoneManager types.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSetAsLabel(whichType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && whichType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev546104.app985079.SetRingtoneService.AUDIO_ITEM", menuAudioItem);
                            intent.putExtra("com.mivorio.dev546104.app985079.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.mivorio.dev546104.app985079.SetRingtoneService.RINGTONE_TYPE", whichType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSetAsLabel(whichType)), Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Plays the specified track from the current playlist.
     */
    private void playTrack(int trackIndex) {
        // The local index moves even when no service is bound yet. The item is read from the
        // adapter, so trackIndex must be an adapter position.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            // The playlist is handed to the service before the play intent, so TRACK_INDEX refers
            // to this list.
            audioService.setPlaylist(currentPlaylist);
            audioService.errorCount = 0;
            audioService.setResuming(false);

            final String actionName = audioService.getPlayAction();
            Class serviceClass = audioService.getClass();
            Intent nextIntent = new Intent(actionName, null, this, serviceClass);
            nextIntent.putExtra("com.mivorio.dev546104.app985079.extra.TRACK_INDEX", trackIndex);
            startService(nextIntent);
            // Nulling the cached title view makes updatePlaybackUi look it up again and fetch the
            // new track's title from the service.
            trackTitleView = null;
            // If the service is not bound yet, bind to it; onServiceConnected then refreshes the
            // UI. Otherwise refresh now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(nextIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /*
     * Updates the player UI.
     * The UI will only be updated if the current Playlist associated with this activity is also
     * associated with the service.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call because onStop nulls it. Without it nothing
        // is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Service missing or holding another playlist: disable seeking, reset times and title to
        // the no-track state, stop blinking and redraw rows, then stop.
        if (audioService == null || !isThisPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            final RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        if (audioService.isTrackLoaded()) {
            seekBar.setMax(audioService.getDuration());

            // Make sure we have the latest track title.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTrackTitle());
            }

            int currentSeekPosition = audioService.getPosition();
            String currentSeekPositionString = "0:00";
            if (currentSeekPosition != -1) {
                seekBar.setProgress(currentSeekPosition);
                currentSeekPositionString = TimeFormat.format(currentSeekPosition);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(currentSeekPositionString);
            int totalTime = audioService.getDuration();
            String totalTimeString = "0:00";
            // A duration of -1 leaves the total at "0:00".
            if (totalTime != -1) {
                totalTimeString = TimeFormat.format(totalTime);
            }
            setTotalTime(totalTimeString);
            if (audioService.isPlaying()) {
                // Starts the once-a-second position polling while playing.
                seekBar.postDelayed(progressRunnable,1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Manage seek controls.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isThisPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    String currentTimeString = TimeFormat.format(progress);
                    setCurrentTime(currentTimeString);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Play and pause visibility follows the service's playing state.
        updatePlayPause(audioService.isPlaying());
    }

    /*
     * Stops blink animation
     */
    private void stopBlink() {
        // The label is made visible again after stopping, so a stop mid-blink never leaves the
        // time hidden.
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCurrentTime(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    private void setTotalTime(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no view is found, so the title survives in
        // onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id the track position;
        // onContextItemSelected reads both back. Groups: 6 track info, 1 ringtone, 2 notification,
        // 3 alarm, 4 share.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            final AudioItem currentAudioItem = currentPlaylist.getItem(position);
            if (currentAudioItem != null) {
                // Set header title.
                menu.setHeaderTitle(currentAudioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone radio, matching the check in
            // setMediaAs.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) { // The item id is the track position.
        // Item ids carry the track position set in onCreateContextMenu; -1 is passed to the
        // superclass.
        final int position = menuItem.getItemId();

        if (position != -1) {
            Intent intent;
            final int menuItemGroupId = menuItem.getGroupId();
            switch (menuItemGroupId) {
                case 6: { // Track info.
                    if (currentPlaylist != null) {
                        // Get the current audio item.
                        final AudioItem currentAudioItem = currentPlaylist.getItem(position);
                        if (currentAudioItem != null) {
                            // Showing the progress dialog triggers onPrepareDialog, which starts
                            // the fetch for pendingItem.
                            pendingItem = currentAudioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 1: { // Set as ringtone.
                    if (ringtoneEnabled) {
                        // Two gates apply: the system write-settings permission is checked here,
                        // and startSetAsAction then checks write-storage permission.
                        if (canWriteSettings()) {
                            startSetAsAction(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                }
                case 2: { // Set as notification tone.
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startSetAsAction(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }
                case 3: { // Set as alarm tone.
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startSetAsAction(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }
                case 4: { // Share this track.
                    if (shareEnabled) {
                        intent = null;
                        int message = -1;
                        if (currentPlaylist != null) {
                            AudioItem currentAudioItem = currentPlaylist.getItem(position);
                            if (currentAudioItem != null) {
                                // Share text comes from getTrackDescription; a null item or
                                // missing playlist shows an error toast instead of starting a
                                // share.
                                String trackText = getTrackDescription(currentAudioItem);
                                // If we couldn't get a track name, return the app name.
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to,
                                        AppResources.getLabel(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                message = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            message = R.string.error_no_playlist;
                        }
                        if (intent == null) {
                            if (message != -1) {
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 11: { // Download and play.
                    if (currentPlaylist != null) {
                        final AudioItem currentAudioItem = currentPlaylist.getItem(position);
                        if (currentAudioItem != null) {
                            // Only remote items that are not live streams can be downloaded; other
                            // items are ignored here.
                            if (currentAudioItem.isRemote() && !currentAudioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                // Prepare a pending intent that will be called when the file has been downloaded.
                                final Playlist currentPlaylist = this.currentPlaylist;
                                final String trackTitle = currentAudioItem.title;
                                // This PLAY intent is wrapped in a PendingIntent and handed to the
                                // cache, so playback of this track starts once the download
                                // completes.
                                final Intent audioServiceIntent = new Intent(
                                    "com.mivorio.dev546104.app985079.audio.action.PLAY", null, this, AudioService.class);
                                // Set the track index.
                                audioServiceIntent.putExtra("com.mivorio.dev546104.app985079.extra.TRACK_INDEX", position);
                                // Set the player type.
                                audioServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                                // Set the current playlist ID
                                if (currentPlaylist != null) {
                                    audioServiceIntent.putExtra("com.mivorio.dev546104.app985079.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                // Set the PlaylistManager prefix.
                                audioServiceIntent.putExtra("com.mivorio.dev546104.app985079.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio543659_PlaylistManager.getActionPrefix());

                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    audioServiceIntent.putExtra("com.mivorio.dev546104.app985079.extra.TITLE", trackTitle);
                                }
                                // Set the "load playlist" action so that we can restore this playlist.
                                final Intent loadIntent = Audio543659_PlaylistManager.createLoadIntent(this, "Audio543659_playlist.json");
                                // A second PendingIntent, which loads the saved playlist, travels
                                // inside the play intent. Each PendingIntent gets its own
                                // RequestCodes.next() code, so the two are not merged by the
                                // system.
                                audioServiceIntent.putExtra("com.mivorio.dev546104.app985079.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                final PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, audioServiceIntent, 0);

                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the
                                    // download is started with an intent carrying the uri,
                                    // AUTOPLAY true and the PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(currentAudioItem.uri, false, true, pendingIntent);
                                    } else {
                                        final String actionName = "com.mivorio.dev546104.app985079.AudioCache.action.DOWNLOAD";
                                        Class serviceClass = AudioCacheService.class;
                                        Intent cacheIntent = new Intent(actionName, null, getApplicationContext(), serviceClass);
                                        cacheIntent.putExtra("com.mivorio.dev546104.app985079.extra.FROM_URI", currentAudioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }
                                    String eventName = getEventName();
                                    String activityTitle = getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: { // Download only.
                    if (currentPlaylist != null) {
                        final AudioItem currentAudioItem = currentPlaylist.getItem(position);
                        if (currentAudioItem != null) {
                            if (currentAudioItem.isRemote() && !currentAudioItem.type.isLiveStream()) {
                                // Same routing as above, but with AUTOPLAY false and no play
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(currentAudioItem.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev546104.app985079.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev546104.app985079.extra.FROM_URI", currentAudioItem.uri);
                                    intent.putExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: { // Cancel download.
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (currentPlaylist != null && audioCacheService != null) {
                        final AudioItem currentAudioItem = currentPlaylist.getItem(position);
                        if (currentAudioItem != null) {
                            audioCacheService.cancelDownload(currentAudioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: { // Play.
                    playTrack(position);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                }
                case 16: { // Pause.
                    // Pause, stop and rewind act only when the service holds this playlist and the
                    // chosen position is its current track.
                    if (audioService != null && currentPlaylist != null) {
                        boolean fireIntent = false;
                        if (currentPlaylist.isSame(audioService.getPlaylist()) && currentPlaylist.isCurrent(position)) {
                            fireIntent = true;
                        }
                        if (fireIntent) {
                            // Fire the pause intent.
                            audioService.errorCount = 0;
                            audioService.setResuming(false);
                            final String actionName = audioService.getPauseAction();
                            Class serviceClass = audioService.getClass();
                            intent = new Intent(actionName, null, this, serviceClass);
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: { // Stop.
                    if (audioService != null && currentPlaylist != null) {
                        boolean fireIntent = false;
                        if (currentPlaylist.isSame(audioService.getPlaylist()) && currentPlaylist.isCurrent(position)) {
                            fireIntent = true;
                        }
                        if (fireIntent) {
                            // Fire the stop intent.
                            audioService.errorCount = 0;
                            audioService.setResuming(false);
                            final String actionName = audioService.getStopAction();
                            Class serviceClass = audioService.getClass();
                            intent = new Intent(actionName, null, this, serviceClass);
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: { // Rewind to the start.
                    if (audioService != null && currentPlaylist != null) {
                        boolean fireIntent = false;
                        boolean changed = false;
                        if (currentPlaylist.isSame(audioService.getPlaylist()) && currentPlaylist.isCurrent(position)) {
                            fireIntent = true;
                        }
                        // Rewinding the current track seeks to 0 and sets the cache priority to 0;
                        // for other tracks only the priority changes, and only when the cache
                        // service is bound. The list is redrawn whenever something changed.
                        if (fireIntent) {
                            audioService.errorCount = 0;
                            audioService.setResuming(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(
                                    currentPlaylist.getUri(position), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(
                                    currentPlaylist.getUri(position), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
                            if (trackAdapter != null) {
                                trackAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: { // Delete the cached file.
                    if (currentPlaylist != null) {
                        final AudioItem currentAudioItem = currentPlaylist.getItem(position);
                        if (currentAudioItem != null) {
                            // Deletion goes directly to a bound cache service, or otherwise
                            // through a DELETE intent with the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(currentAudioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev546104.app985079.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app985079.extra.FROM_URI", currentAudioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the activity's
     * own getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app985079.AudioActivity", MivorioActivity.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode returns null only when getPrefs does; otherwise a missing key yields
     * OFF. The playlist, service and OFF fallbacks therefore apply only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: saved preference, then local playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences sharedPreferences = getPrefs();
        // valueOf requires the stored string to be an exact RepeatMode name; any other value
        // throws IllegalArgumentException.
        return sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences sharedPreferences = getPrefs();
        return sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListIndex() {
        // Scrolls back to the first fully visible row saved by saveListState; 0 when nothing was
        // saved.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int lastlistIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastlistIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Save current list position.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(android.content.Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     * Returns whether the current Playlist associated with this activity is also associated with the service.
     */
    private boolean isThisPlaylistPlaying() {
        // Uses isSame() rather than identity, because the service may hold its own equivalent
        // playlist instance.
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSame(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android M no runtime grant is needed, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhone() {
        // A device counts as having a phone unless its phone type is PHONE_TYPE_NONE; a null
        // TelephonyManager also counts as having one.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean phoneExists = true;
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phoneExists = false;
        }
        return phoneExists;
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /*
     * Returns the appropriate string, depending on type.
     */
    private String getSetAsLabel(int type) {
        // Maps a RingtoneManager type to its label; any other value throws
        // IllegalArgumentException.
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from startSetAsAction. The action runs only when the first
        // result is granted; a denied or interrupted request, which returns empty arrays, does
        // nothing.
        switch (requestCode) {
            case 1: // RINGTONE
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // NOTIFICATION
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // ALARM
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared for every request code, including ones passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A bare playlist
     * with the saved modes is placed in the manager first; the intent then names the files,
     * titles, descriptions and types arrays and asks for a save after expanding. Completion
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void startExpandPlaylist() {
        final String actionName = "com.mivorio.dev546104.app985079.Audio543659.PlaylistManager.action.EXPAND";
        Class serviceClass = Audio543659_PlaylistManager.class;
        Intent intent = new Intent(actionName, null, getApplicationContext(), serviceClass);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio543659.this);
        playlistExpander.name = "Audio543659/playlist_3";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = getClass().getName();
        Audio543659_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543659_track_files);
        intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543659_track_titles);
        intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543659_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543659_track_types);
        intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", "Audio543659_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev546104.app985079.Audio543659.PlaylistManager.action.SAVE", null,
                this, Audio543659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", "Audio543659_playlist.json");
        // The playlist is passed to the manager through its static current playlist before the
        // SAVE intent is started.
        Audio543659_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app985079.Audio543659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service's current track is kept unless there is no service or the service
                // holds a non-null playlist that is not isSame as ours; a service without a
                // playlist keeps it true. A true value thus implies audioService is non-null
                // below.
                boolean keepCurrentTrack = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSame(currentPlaylist))) {
                    keepCurrentTrack = false;
                }
                // Modes are read before currentPlaylist is replaced, because getRepeatMode and
                // getShuffleMode can fall back to it.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio543659_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;
                    // precheckPlaylist carries the service's current track over to the new
                    // instance before the adapter shows it.
                    precheckPlaylist(currentPlaylist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saved again so the stored file carries the applied modes.
                    savePlaylistState();

                    if (keepCurrentTrack) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }

                    // Reset UI.
                    updatePlaybackUi();
                    // A paused service on this playlist restarts the blink after the UI reset.
                    if (audioService != null && isThisPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app985079.Audio543659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist instead.
                startExpandPlaylist();
            } else if ("com.mivorio.dev546104.app985079.Audio543659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except no save, since the expand request
                // already asked for one, and no playback UI reset; the refresh progress is hidden
                // afterwards.
                boolean keepCurrentTrack = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSame(currentPlaylist))) {
                    keepCurrentTrack = false;
                }
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                final Playlist expandedPlaylist = Audio543659_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;
                    precheckPlaylist(currentPlaylist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (keepCurrentTrack) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev546104.app985079.Audio543659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action required.
            } else if ("com.mivorio.dev546104.app985079.Audio543659.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf requires STATUS to name a PlaylistStatus. Only ERROR_EXPANDING hides
                    // the refresh progress; other errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts from the service about a different playlist are ignored, so another
            // activity's playback never changes this screen.
            if (!isThisPlaylistPlaying()) {
                // The remaining actions only make sense when the current playlist is playing in the service.
                return;
            }

            if ("com.mivorio.dev546104.app985079.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The STATE extra must name a PlayerState, or valueOf throws.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and rewinds the seek bar
                    // and label to zero.
                    case Preparing: {
                        if (audioService != null) {
                            String nowPlaying = audioService.getTrackTitle();
                            setTrackTitle(nowPlaying);
                        }
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPause(true);
                        stopBlink();
                        break;
                    }
                    // Paused shows the play button and starts blinking the time label.
                    case Paused: {
                        updatePlayPause(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    // Stopped resets position and buttons; a real title is cleared to "", but the
                    // no-track placeholder is left as it is.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        // Do nothing.
                    }
                }
                // Refresh all item views.
                final RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
                if (trackAdapter != null) {
                    trackAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app985079.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the broadcast, 0 when absent.
                    int position = intent.getIntExtra("com.mivorio.dev546104.app985079.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTimeString = TimeFormat.format(position);
                    setCurrentTime(currentTimeString);
                }
            } else if ("com.mivorio.dev546104.app985079.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; a real text is blanked while the service is
                // stopped and a real title is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev546104.app985079.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title area; a null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev546104.app985079.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action required.
            } else if ("com.mivorio.dev546104.app985079.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Async task class used to re-sync the music list with the audio cache info retrieved from the
     * cache.
     */
    @SuppressWarnings("rawtypes")
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads it straight away.
         */
        Audio543659 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean dataChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Define shortcut locals.
                final boolean storageAvailable = CacheSettings.isStorageAvailable();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean itemMatch = activity.currentPlaylist.isSame(activity.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item stands in; isTheSame
                    // then has no effect because every use also requires itemMatch.
                    final AudioItem currentServiceItem = itemMatch
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = activity.currentPlaylist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        final AudioItem audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            final String audioFilename = audioItem.uri;
                            final boolean isTheSame = audioItem.isSameAs(currentServiceItem);
                            if (activity.audioCacheService.hasItem(audioFilename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioFilename);
                                // A record flagged as downloaded whose file is gone, or whose
                                // storage is unavailable, loses the flag. A DOWNLOADED record
                                // without the flag gets the flag if the file exists, or is reset
                                // to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!storageAvailable || !activity.hasCachedFile(cacheItem.filePath)) {
                                        // No local file; reset flag.
                                        activity.audioCacheService.setItemFlag(audioFilename, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(audioFilename, true);
                                    } else {
                                        // No local file; reset cache state.
                                        activity.audioCacheService.setItemState(audioFilename, CacheItem.ItemState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                // Reset status for items that aren't playing.
                                final CacheItem.ItemState itemState = cacheItem.state;
                                // With auto-download enabled, queued items are queued again. Playing
                                // or streaming states left on non-current items are turned to
                                // STOPPED.
                                if (autoDownload && itemState == CacheItem.ItemState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if (itemState == CacheItem.ItemState.PLAYING || itemState == CacheItem.ItemState.STREAMING) {
                                    // Example: a record left as PLAYING while the service now
                                    // plays another track is set to STOPPED.
                                    if (!itemMatch || !isTheSame) {
                                        activity.audioCacheService.setItemState(audioFilename, CacheItem.ItemState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // If this is the track that is currently playing, update its status in the cache.
                            if (itemMatch && isTheSame) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(audioFilename, CacheItem.ItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(audioFilename, CacheItem.ItemState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(audioFilename, CacheItem.ItemState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are not touched.
                    final int size = activity.currentPlaylist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            final String audioFilename = audioItem.uri;
                            if (activity.audioCacheService.hasItem(audioFilename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioFilename);
                                if (cacheItem.downloaded) {
                                    if (!storageAvailable || !activity.hasCachedFile(cacheItem.filePath)) {
                                        // No local file; reset flag.
                                        activity.audioCacheService.setItemFlag(audioFilename, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(audioFilename, true);
                                    } else {
                                        // No local file; reset cache state.
                                        activity.audioCacheService.setItemState(audioFilename, CacheItem.ItemState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
            // Do nothing.
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean dataChanged = (Boolean) obj;
            if (!isCancelled()) {
                if (dataChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Returns whether the external storage is mounted.
     *
     * @return true if external storage is mounted
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /*
     * Returns whether the cache holds a local file for the specified path.
     */
    private boolean hasCachedFile(String path) {
        // getFilePath maps the cache record's path to a file on disk. A null or empty path counts
        // as missing.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /*
     * Call this to enable the "refreshing..." animation.
     */
    private void showRefreshAction() {
        // With the menu item present its action view is expanded now; otherwise
        // onCreateOptionsMenu replays the request through progressWhenReady.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            // Show the progress once the action has been created.
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also drops any deferred request, so a later menu creation does not show progress.
        progressWhenReady = false;
    }

    /*
     * Hands the playlist to the service, keeping the service's current track if it plays the same list.
     */
    private void precheckPlaylist(Playlist playlist) {
        // Without a service nothing happens. With a service whose playlist is null, the new
        // playlist is simply handed over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The comparison state is reset before deepEquals.
                Playlist.resetComparison();
                // If the service's playlist deep-equals ours, the index work is skipped. If it
                // differs and is not even isSame, the service is left with its own playlist and
                // nothing is handed over.
                if (!servicePlaylist.deepEquals(currentPlaylist)) {
                    if (!servicePlaylist.isSame(playlist)) {
                        return;
                    }
                    // The service's current item is looked up in the new list, first as an item
                    // and then by uri. Example: a track at index 3 in the old list and at index 5
                    // in the new one sets index 5. An index that isValidIndex rejects leaves the
                    // playlist's index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state before the handoff.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543659_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored on each pause so restoreListIndex can scroll back later.
        saveListState();
        retaining = false;
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the item and service references dropped. onSaveInstanceState
        // has run before onDestroy, so the saved pending item is not affected.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys here mirror the reads in onCreate; "LastBad7Html" and the others must match
        // exactly.
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is open and its view exists;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Determine player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start audio service and bind to it, so that we know when it's ready.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final String actionName = "com.mivorio.dev546104.app985079.audio.action.START";
            Class serviceClass = AudioService.class;
            Intent intent = new Intent(actionName, null, this, serviceClass);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when null, so they are never registered twice.
        // localBroadcastManager must already be set, which onCreate does.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985079.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985079.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985079.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985079.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app985079.broadcast.ERROR");
            // Audio events are registered with the local broadcast manager.
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev546104.app985079.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev546104.app985079.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev546104.app985079.Audio543659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev546104.app985079.Audio543659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev546104.app985079.Audio543659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev546104.app985079.Audio543659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev546104.app985079.Audio543659.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // If the service has not connected yet, this shows the idle state until onServiceConnected
        // refreshes it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it is managed and the manager is not already saving or
        // expanding.
        boolean usePlaylistManager = (playlistExpandable && !Audio543659_PlaylistManager.isSavingOrExpanding(this));
        if (usePlaylistManager) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from services.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Set up options menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share action always shows in the toolbar; otherwise it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefresh; a deferred progress request is replayed
        // now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id = 0;

        // Show selected shuffle option.
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem;
                // Check marks follow the saved modes: SEQUENTIAL checks "off", any other shuffle
                // mode "on"; repeat defaults to "off" for OFF or any unknown value.
                id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // Show selected repeat option.
        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not marked handled are also passed to the superclass.
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            // The list position is saved before the playlist is rebuilt from the resource arrays.
            case R.id.refresh: {
                // Save current list position.
                saveListState();
                // Start refreshing playlist.
                startExpandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                String trackTitle = "";
                // Share text prefers the service's loaded track, unless its title is empty or the
                // placeholder, with the share uri appended when present. Otherwise the local
                // current item is described, and the app label is the last fallback.
                if (audioService != null && audioService.isTrackLoaded()) {
                    trackTitle = audioService.getTrackTitle();
                    if (trackTitle == null) {
                        trackTitle = "";
                    }
                    if (trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    } else {
                        trackTitle = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareUrl()) {
                        // Append the URI.
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    trackTitle = getTrackDescription(currentPlaylist.getCurrentItem());
                }
                // If we couldn't get a track name, return the app name.
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppResources.getLabel(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_on: {
                // Shuffle changes leave handled false, so the superclass also receives the
                // selection.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes count as handled only when a playlist exists; otherwise the
                // superclass gets them.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                handled = false;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent = null;
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the playlist to the service first, then starts its current index, or
                // 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev546104.app985079.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise only
                // the local index moves and the rows are redrawn to show it.
                if (isThisPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    final RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
                    if (trackAdapter != null) {
                        trackAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isThisPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
                    if (trackAdapter != null) {
                        trackAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                switch (currentMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    }
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
        }
    }

    /*
     * This runs on the UI thread.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACKINFO: {
                // Each optional section hides its heading, divider and text when its value is
                // empty; the title falls back to the no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    // Supply current track info.
                    TextView selectedTextView = null;
                    View headingView = null;
                    // Title is always filled in.
                    selectedTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (selectedTextView != null) {
                        selectedTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    // Artist.
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    selectedTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (selectedTextView != null) {
                            selectedTextView.setText(trackInfoArtist);
                            selectedTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (selectedTextView != null) {
                            selectedTextView.setVisibility(View.GONE);
                        }
                    }

                    // Album.
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    selectedTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (selectedTextView != null) {
                            selectedTextView.setText(trackInfoAlbum);
                            selectedTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (selectedTextView != null) {
                            selectedTextView.setVisibility(View.GONE);
                        }
                    }

                    // Year.
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    selectedTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (selectedTextView != null) {
                            selectedTextView.setText(trackInfoYear);
                            selectedTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (selectedTextView != null) {
                            selectedTextView.setVisibility(View.GONE);
                        }
                    }

                    // Server info.
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    selectedTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (selectedTextView != null) {
                            selectedTextView.setText(trackInfoShoutcast);
                            selectedTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (selectedTextView != null) {
                            selectedTextView.setVisibility(View.GONE);
                        }
                    }

                    // Description.
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    selectedTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (selectedTextView != null) {
                            selectedTextView.setText(trackInfoDescription);
                            selectedTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (selectedTextView != null) {
                            selectedTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are fetched with Downloader unless their uri equals
                    // lastBadHtml, in which case the item's own info is shown without a download.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Downloader downloader = new Downloader(new TrackInfoDownloadCallback(this, item));
                            metadataTask = downloader;
                            downloader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.none());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoLoadedCallback metadataListener = new TrackInfoLoadedCallback(this, item);

                        // Assets are opened from the playlist folder when one is set. Example:
                        // folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                            metadataTask = assetTask;
                            try {
                                String assetName = item.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            // Other items are read with ShoutcastInfoTask from their uri.
                            ShoutcastInfoTask infoTask = new ShoutcastInfoTask(metadataListener);
                            metadataTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new UnableToGetTrackInfo(this));
                }
                break;
            }
        }
    }

    /*
     * Creates and returns the requested dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACKINFO: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach it. OK and cancel both clear showingTrackInfo.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so it is rebuilt next time;
                // with no running task nothing is done.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls pane color unchanged, while applyColors always
        // runs with the foreground color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout mediaControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControlsLayout != null) {
                mediaControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first, because onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio543659_activity_title);

        // Media UI listener setup...
        ViewStub mediaControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (mediaControlsStub != null) {
            mediaControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated pane with the id its layout declares.
            mediaControlsStub.setInflatedId(View.NO_ID);
            View mediaControlsPane = mediaControlsStub.inflate();
            if (mediaControlsPane == null) {
                mediaControlsStub.setVisibility(View.GONE);
            }
        }
        // Set button listeners.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Initialize list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppResources.getIconResId(this);
        }

        boolean trackInfoPending = false;
        // Restores the track info dialog state, the title and the refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play. Playback starts once both the playlist and the service are
            // ready. A recreated screen takes the saved index, -1 once the track has started.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded through it and a plain one is
        // built right away from the resource arrays. When the manager is busy, its broadcast
        // delivers the playlist later.
        if (!Audio543659_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543659_track_types, R.array.Audio543659_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = (showingTrackInfo || trackInfoPending ? 0 : 86400000); // Don't reload while track info is shown or pending.
                startLoadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio543659.this);
                playlistExpander.name = "Audio543659/playlist_3";
                playlistExpander = playlistExpander.addTracks(this, R.array.Audio543659_track_files, R.array.Audio543659_track_titles,
                        R.array.Audio543659_track_descriptions, R.array.Audio543659_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClass = getClass().getName();
                currentPlaylist = playlistExpander.build();
                refreshAdapter();
            }
        } else {
            // After a recreation the saved flags are already restored, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio543659_track_types, R.array.Audio543659_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio543659_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of the current display rotation.
        Display currentDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (currentDisplay != null) {
            displayRotation = currentDisplay.getRotation();
        }

        // -1 selects the theme's default colors.
        applyColors(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // Request code 50 comes from requestWriteSettings. If permission is now granted,
                // the stored request resumes through startSetAsAction, which still checks storage
                // permission; otherwise it is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        startSetAsAction(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist,  R.layout.audio_list_row_audio543659));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListIndex();
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Check whether we have a different playlist.
                final boolean samePlaylist = currentPlaylist.isSame(audioService.getPlaylist());
                // Auto-play runs only when the service is stopped, or paused on a different
                // playlist, so current playback is not interrupted. Example: a service playing any
                // track skips auto-play. The flags are cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Check whether we have a different playlist.
                final boolean samePlaylist = currentPlaylist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists are refreshed on restart: an EXPANDED status re-expands, SAVED
        // reloads with a 24-hour max age, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.handleRestart();
            PlaylistStatus state = Audio543659_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                startExpandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                startLoadPlaylist(86400000);
            }
        }
    }
}
