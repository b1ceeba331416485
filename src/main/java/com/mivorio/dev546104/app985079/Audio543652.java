/*
 * Shows an audio playlist in a RecyclerView and controls a bound AudioService through intents,
 * mirroring its state in the play and pause buttons, seek bar, time labels and track title. The
 * playlist is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * loaded or expanded by Audio543652_PlaylistManager, which reports back through local broadcasts
 * that swap the new playlist in and merge it with the service's. onStart binds the service and
 * registers three local receivers; onStop undoes both, saves an expandable playlist and drops
 * cached views, so service state is observed only while the activity is started. Shuffle and
 * repeat modes live in a named preferences file and are pushed to both the activity's playlist and
 * the service's. Row context menus lead to ringtone setting behind two permission steps, sharing,
 * cache actions, and a track info lookup shown through dialog 3 and then dialog 2.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Serves as the click listener for the player buttons and as both the row click and the context
 * menu listener for AudioListAdapter; refreshPlaylistView passes this activity to the adapter in
 * all three roles.
 */
public class Audio543652 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener
{
	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio543652_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static boolean enabled = true;

	/**
	 * Static, so every instance of the activity shares it; isParentReachable queries it with the
	 * fixed string "material".
	 */
	private static NavigationHelper navigationHelper = new NavigationHelper();

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Last toolbar swatch colour received by onToolbarSwatchReady; the same colour is painted
	 * behind the music controls.
	 */
	private int toolbarColor;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isParentReachable( this, "material" );
	}

	/**
	 * Turns AudioService broadcasts into control updates. A broadcast is dropped whole when the
	 * service is not playing this activity's playlist, so the controls stay in the no-track state
	 * that updateControls sets for that case.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( !isPlayingCurrentPlaylist() )
			{
				return;
			}

			if ( "com.mivorio.dev546104.app985079.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateName = intent.getStringExtra( "com.mivorio.dev546104.app985079.extra.STATE" );
				intent.getIntExtra( "com.mivorio.dev546104.app985079.extra.PLAYER_TYPE", 0 );
				// The STATE extra must hold the exact name of a PlayerState constant; Enum.valueOf
				// throws for any other string and for a missing extra.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf( stateName );

				switch ( state )
				{
					// Preparing shows the new title at once and resets the seek bar and time to
					// zero, because no position is known yet for the new track.
					case Preparing:
						if ( audioService != null )
						{
							setTrackTitle( audioService.getTrackTitle() );
						}
						setPlayingControls( true );
						stopBlinking();
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						break;

					case Stopped:
						resetProgressDisplay();
						setPlayingControls( false );
						stopBlinking();
						// After a stop the title is blanked unless it already shows the no-track
						// label, which is left in place; any other text, such as a track title or
						// an error, is cleared.
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
						{
							setTrackTitle( "" );
						}
						break;

					case Playing:
						updateControls();
						setPlayingControls( true );
						stopBlinking();
						break;

					// Paused starts the blink controller, which keeps toggling the current time
					// label until a later stopBlinking call.
					case Paused:
						setPlayingControls( false );
						if ( blinkController != null )
						{
							blinkController.start();
						}
						break;

					default:
						break;
				}

				// Every state broadcast rebinds all rows, so each row is drawn again against the
				// new player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.mivorio.dev546104.app985079.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// seekBar is null after onStop until updateControls or resetProgressDisplay looks
				// it up again, so position broadcasts arriving in that gap are ignored.
				if ( seekBar != null )
				{
					int position = intent.getIntExtra( "com.mivorio.dev546104.app985079.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTimeText( TimeFormat.format( position ) );
				}
			}
			else if ( "com.mivorio.dev546104.app985079.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String nowPlayingText = intent.getStringExtra( "com.mivorio.dev546104.app985079.extra.NOW_PLAYING_TEXT" );
				// A missing or empty text becomes the no-track label. A non-empty text is blanked
				// when the service is stopped and the title shows anything but that label: a
				// stopped service sending "Song A" while "Song B" is displayed leaves the title
				// empty instead of showing a stale name.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 )
				{
					nowPlayingText = getString( R.string.no_track );
				}
				else if ( audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
				{
					nowPlayingText = "";
				}
				setTrackTitle( nowPlayingText );
			}
			else if ( "com.mivorio.dev546104.app985079.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.mivorio.dev546104.app985079.broadcast.ERROR".equals( action ) )
			{
				// Error broadcasts without a message leave the title alone; with one, the message
				// replaces the title and, through setTrackTitle, becomes statusText.
				String errorMessage = intent.getStringExtra( "com.mivorio.dev546104.app985079.extra.ERROR_MESSAGE" );
				if ( errorMessage != null )
				{
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "com.mivorio.dev546104.app985079.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.mivorio.dev546104.app985079.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Handles the playlist manager's results. Loaded and expanded playlists replace the activity's
	 * playlist, are merged with the service's and shown; a playlist that could not be loaded
	 * triggers an expansion from the resource arrays instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Computed before the playlist field is replaced, because isSame must compare the
				// service's playlist with the old one; a service holding no playlist at all counts
				// as playing it.
				boolean playingPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSame( playlist ) );
				// The modes are read before the swap and copied onto the loaded playlist, so it
				// keeps the modes in use now rather than whatever came with the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio543652_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// mergePlaylist moves the loaded playlist's current index onto the item the
					// service is playing and hands the playlist to the service.
					mergePlaylist( playlist );

					refreshPlaylistView();

					setShuffleIcon( getShuffleMode() );
					setRepeatIcon( getRepeatMode() );

					// Writes the adopted playlist back through the manager's SAVE action;
					// savePlaylistToFile publishes it as the manager's current playlist first.
					savePlaylistToFile();

					// When the service was playing the old playlist it is pointed at the new
					// object, with its error count reset to zero.
					if ( playingPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.errorCount = 0;
					}

					updateControls();

					// Restarts the blinking time label when the service is paused on this
					// playlist, matching what a Paused broadcast does.
					if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused )
					{
						if ( blinkController != null )
						{
							blinkController.start();
						}
					}
				}
			}
			else if ( "com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// No saved playlist was available, so the playlist is expanded from the track
				// resource arrays; that expansion reports back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ( "com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Follows the loaded path except that no save is started here, since
				// expandPlaylist sets SAVE_AFTER_EXPANDING, and the refresh spinner is collapsed
				// at the end.
				boolean playingPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSame( playlist ) );
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio543652_PlaylistManager.getCurrentPlaylist();

				if ( expandedPlaylist != null )
				{
					playlist = expandedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist( playlist );

					refreshPlaylistView();

					setShuffleIcon( getShuffleMode() );
					setRepeatIcon( getRepeatMode() );

					if ( playingPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.errorCount = 0;
					}
				}

				// Runs even when the manager returned no playlist, so the spinner shown for the
				// expansion does not outlive it.
				hideRefreshAction();
			}
			else if ( "com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// Only ERROR_EXPANDING changes the UI, collapsing the refresh spinner; the status
				// name must match a PlaylistStatus constant or valueOf throws.
				String statusName = intent.getStringExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.STATUS" );
				if ( statusName != null )
				{
					PlaylistStatus status = PlaylistStatus.valueOf( statusName );
					switch ( status )
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * -1 means not yet resolved; onCreate resolves it once through AppResources, and both share
	 * actions use it to look up the app label.
	 */
	int iconResId = -1;
	/**
	 * Set in playConnection.onServiceConnected and cleared in onDestroy; every use checks it for
	 * null, since the service may not be connected yet.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Background reconciliation of cache states; onStop cancels it and drops the reference.
	 */
	private Audio543652.CacheSyncTask cacheSyncTask;

	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied when
	 * dialog 2 is prepared; showTrackInfo resets it to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown by dialog 2; setTrackInfo fills these fields from a lookup result, and they
	 * survive recreation through the saved state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Lookup running for dialog 3; cancelling the progress dialog or destroying the activity
	 * cancels it with interruption allowed.
	 */
	AsyncPlaylistTask metadataTask;
	/**
	 * Item whose info dialog 3 is fetching; it is saved as a Parcelable so that after recreation
	 * onPrepareDialog can start the lookup for it again.
	 */
	AudioItem pendingItem;
	/**
	 * URL for which isNewHtml returns false, so live stream info for it is shown without
	 * downloading; volatile makes a write visible to other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * True while dialog 2 is meant to be on screen; both dismiss paths of that dialog clear it,
	 * and onCreate uses it to pick the maximum age passed to loadPlaylist.
	 */
	boolean showingTrackInfo;

	private AudioCacheService audioCacheService;

	/**
	 * True when the playlist comes from the playlist manager instead of being built in onCreate;
	 * it decides whether onStop saves and whether onRestart resynchronises.
	 */
	private boolean playlistExpandable;

	/**
	 * Requests playing track 0 once both the playlist and the service are available; the auto-play
	 * paths in onServiceConnected and refreshPlaylistView clear it after use.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	/**
	 * Records a request to show the refresh spinner made before the options menu existed;
	 * onCreateOptionsMenu honours it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; onCreate sets it from
	 * playlistExpandable, and the bundle restores it on recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	private View trackInfoView;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	/**
	 * Ringtone request waiting on a permission: the context menu group (1 ringtone, 2
	 * notification, 3 alarm) and the row position; -1 in either means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Default tint with alpha 0xdf (223 of 255) over white, used until applyToolbarTheme replaces
	 * both colours.
	 */
	private int controlColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;
	/**
	 * serviceBound is true only between onServiceConnected and disconnection; bindRequested is set
	 * as soon as bindService is called, so onStart never binds twice and onStop also unbinds a
	 * connection still being set up.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Feature switches for the row context menu entries; onCreateContextMenu adds only the enabled
	 * entries and onContextItemSelected checks them again.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share item is kept and always shown, or
	 * removed.
	 */
	private boolean shareMenuEnabled = true;

	private CacheListener cacheListener;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no-track label to decide whether a new title may
	 * overwrite it.
	 */
	private String statusText;
	/**
	 * Reused by showToast, so a new mode message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast toast = null;


	// Layout
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Looked up again by updateControls on every call and nulled in onStop, so each reader checks
	 * it for null.
	 */
	private SeekBar seekBar;

	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Visibility to apply on the next blink tick; it flips after each tick, alternating visible
	 * and invisible.
	 */
	private boolean blinkVisible = false;

	// Handler used for updating the UI
	private final Handler handler = new Handler();

	// Track to start playing once the playlist and the service are ready, or -1
	private int autoPlayTrack = -1;

	/**
	 * Builds the controls, restores dialog and title state from the bundle, then obtains the
	 * playlist: through the manager for an expandable playlist, or built at once from resource
	 * arrays otherwise. The service is bound in onStart, not here.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio543652_activity_title );

		// Music controls
		ViewStub mediaController = (ViewStub)findViewById( R.id.music_controls );
		if ( mediaController != null )
		{
			mediaController.setLayoutResource( R.layout.music_controls );
			// NO_ID leaves the inflated layout with the id it declares itself.
			mediaController.setInflatedId( View.NO_ID );
			// When inflation yields no view the stub is hidden; the button lookups below then find
			// nothing and their listeners are skipped.
			if ( mediaController.inflate() == null )
			{
				mediaController.setVisibility( View.GONE );
			}
		}

		// playButton and pauseButton may already be cached by setPlayingControls, so they are
		// looked up only while still null.
		if ( playButton == null )
		{
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}

		ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
		if ( prevButton != null )
		{
			prevButton.setOnClickListener( this );
		}

		ImageButton nextButton = (ImageButton)findViewById( R.id.next );
		if ( nextButton != null )
		{
			nextButton.setOnClickListener( this );
		}

		ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
		{
			shuffleButton.setOnClickListener( this );
		}

		ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
		{
			repeatButton.setOnClickListener( this );
		}

		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		// Declares that adapter changes never resize the RecyclerView itself, so it can skip
		// relayout of its own bounds on item changes.
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );

		recyclerView.setLayoutManager( layoutManager );

		if ( iconResId == -1 )
		{
			iconResId = AppResources.getIconResId( this );
		}

		boolean stateRestored;
		// stateRestored ends true when the info dialog was showing or a lookup was pending, which
		// makes the playlist load below pass a maximum age of 0 instead of one day.
		if ( savedInstanceState != null )
		{
			stateRestored = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = stateRestored;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

			pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if( pendingItem != null )
			{
				stateRestored = true;
			}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );

			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			// A title saved in the bundle is shown at once, before any broadcast can report one.
			statusText = savedInstanceState.getString( "StatusText" );
			if(statusText != null)
			{
				setTrackTitle( statusText );
			}

			// These three flags are restored so a recreated activity keeps the refresh spinner and
			// refresh menu item as they were.
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else
		{
			stateRestored = false;
		}

		Intent inputIntent = getIntent();
		if ( inputIntent != null )
		{
			// On first creation the track comes from the launching intent's AutoPlayTrack extra;
			// after recreation it comes from the bundle, where a track already started was saved
			// as -1, so it is not started twice.
			autoPlayTrack = savedInstanceState == null ? inputIntent.getIntExtra( "AutoPlayTrack", -1 ) : savedInstanceState.getInt( "AutoPlayTrack", -1 );
			inputIntent.getBooleanExtra( "fromNotification", false );
		}
		autoPlayFirst = false;

		// When the manager is not already busy, the playlist is requested or built now; otherwise
		// its result will arrive through PlaylistManagerReceiver.
		if ( !Audio543652_PlaylistManager.isLoading( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio543652_track_types, R.array.Audio543652_track_files );
			if ( playlistExpandable )
			{
				needRefreshAction = true;
				// Maximum age: 0 when an info dialog is involved, otherwise 1000*60*60*24 =
				// 86,400,000 ms, one day.
				loadPlaylist( ( showingTrackInfo  || stateRestored )? 0 : 1000*60*60*24);
			}
			else
			{
				// A playlist that is not expandable is assembled here from four parallel resource
				// arrays, given the current shuffle and repeat modes and this class name as owner,
				// and shown at once without the manager.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
				playlistExpander.name = "Audio543652/playlist_0";
				Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks( this, R.array.Audio543652_track_files, R.array.Audio543652_track_titles, R.array.Audio543652_track_descriptions, R.array.Audio543652_track_types );
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClass = getClass().getName();
				playlist = trackExpander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// Loading is already in progress, for example after a rotation: the flags are computed
			// only on a fresh start, since the bundle restored them otherwise, and the spinner is
			// shown if the manager is expanding.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio543652_track_types, R.array.Audio543652_track_files );
				needRefreshAction = playlistExpandable;
			}
			if( Audio543652_PlaylistManager.isExpanding( this ) )
			{
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout contentAdLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdHelper.loadContentAd( this, contentAdLayout );

		// The display rotation at creation is recorded in lastRotation.
		Display display = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if( display != null )
		{
			lastRotation = display.getRotation();
		}

		// Tints the controls from the theme before any toolbar swatch has been delivered.
		applyToolbarTheme( -1 );
	}

	/**
	 * Expanding the refresh item's action view shows progress in the toolbar. Before
	 * onCreateOptionsMenu has found the item, the request is stored in startProgressWhenReady
	 * instead and replayed there.
	 */
	private void showRefreshAction()
	{
		if( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the spinner if the menu item exists and always clears any deferred request, so a
	 * later menu creation does not show it again.
	 */
	private void hideRefreshAction()
	{
		if( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		startProgressWhenReady = false;
	}

	/**
	 * Loads the content ad into the same layout again once the superclass signals a delayed ad
	 * load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdHelper.loadContentAd( this, contentAdLayout );
	}

	/**
	 * Cancels a running track info lookup and drops the pending item and the service reference
	 * before the superclass tears down.
	 */
	@Override
	public void onDestroy()
	{
		if( metadataTask != null )
		{
			metadataTask.cancel( true );
			metadataTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * The manager takes the playlist from its static current slot, so setCurrentPlaylist must run
	 * before startService delivers the SAVE action; the file name matches the one loadPlaylist and
	 * expandPlaylist use.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent( "com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.action.SAVE", null, this, Audio543652_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", "Audio543652_playlist.json" );

		Audio543652_PlaylistManager.setCurrentPlaylist( playlist );

		startService( intent );
	}

	/**
	 * Scrolls to the row saved by saveListPosition in this activity's private preferences, or to
	 * row 0 when none was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null )
		{
			int listIndex = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( listIndex );
			}
		}
	}

	/**
	 * Stores the first fully visible row, falling back to 0 when no row is fully visible, together
	 * with the playlist's player state and current index when a playlist exists.
	 */
	private void saveListPosition()
	{
		if ( layoutManager != null )
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( index == RecyclerView.NO_POSITION )
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", index );
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Binds the service and registers the receivers each time the activity becomes visible,
	 * pairing with onStop, then refreshes the controls from whatever state is known.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		// Bind to the audio service
		if ( !serviceBound && !bindRequested )
		{
			// bindRequested is set before bindService so another onStart, or playTrack, does not
			// issue a second bind while the first is pending.
			bindRequested = true;
			Intent serviceIntent = new Intent( "com.mivorio.dev546104.app985079.audio.action.START", null, this, AudioService.class );
			// PLAYER_TYPE 0 is the same value every play intent in this class sends.
			serviceIntent.putExtra( "com.mivorio.dev546104.app985079.extra.PLAYER_TYPE", 0 );
			bindService( serviceIntent, playConnection, Context.BIND_AUTO_CREATE );
		}

		if ( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction( "com.mivorio.dev546104.app985079.broadcast.STATE_CHANGED" );
			filter.addAction( "com.mivorio.dev546104.app985079.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.mivorio.dev546104.app985079.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.mivorio.dev546104.app985079.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.mivorio.dev546104.app985079.broadcast.ERROR" );
			// A filter with the DEFAULT category still matches broadcasts that carry no category,
			// since only the intent's own categories must all appear in the filter.
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}

		if ( setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction( "com.mivorio.dev546104.app985079.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.mivorio.dev546104.app985079.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
			{
				localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
			}
		}

		if ( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction( "com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
			{
				localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
			}
		}

		// Without a connected service this puts the controls in the no-track state;
		// onServiceConnected calls it again once the service arrives.
		updateControls();
	}

	/**
	 * Saves, cancels background work, unbinds, unregisters all three receivers and clears cached
	 * views, reversing what onStart set up.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving, so
		// mode and selection changes made here persist.
		if ( playlistExpandable && !Audio543652_PlaylistManager.isSaving( this ) )
		{
			savePlaylistToFile();
		}

		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Unbinding is tied to bindRequested as well as serviceBound, because a bind that was
		// issued but has not connected still holds the connection; both flags reset so the next
		// onStart binds afresh.
		if ( serviceBound || bindRequested )
		{
			unbindService( playConnection );
			serviceBound = false;
			bindRequested = false;
		}

		if ( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// Nulling these forces fresh lookups after a restart; with seekBar null, progressRunnable
		// and position broadcasts stop touching the bar.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Takes the service from the local binder, refreshes the controls, and settles which playlist
	 * object the activity and the service share before any auto-play.
	 */
	private ServiceConnection playConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			// serviceReference.get() can yield null, so each later step checks audioService before
			// use.
			audioService = (AudioService)( (LocalServiceBinder) service ).serviceReference.get();
			serviceBound = true;
			updateControls();
			if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused )
			{
				if ( blinkController != null )
				{
					blinkController.start();
				}
			}

			// Link playlist and service
			if ( playlist != null && audioService != null )
			{
				// If the service already holds a non-empty playlist that isSame as ours, the
				// activity adopts the service's object so both see one current index; a different
				// non-empty playlist is left untouched.
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					if ( playlist.isSame( servicePlaylist ) )
					{
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setResuming( false );
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}
				else
				{
					// A service with no playlist, or an empty one, is given the activity's
					// playlist with its error count and resume flag cleared.
					audioService.setPlaylist( playlist );
					audioService.errorCount = 0;
					audioService.setResuming( false );
				}
				// An explicit track from the intent wins over autoPlayFirst; both are cleared
				// after use so a reconnect does not restart playback.
				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if ( autoPlayFirst )
				{
					playTrack( 0 );
					autoPlayFirst = false;
				}
			}

			// The icons are redrawn here because getShuffleMode and getRepeatMode can fall back to
			// the service now that it is connected.
			setShuffleIcon( getShuffleMode() );
			setRepeatIcon( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			serviceBound = false;
		}
	};

	/**
	 * On connection selects the shared cache file and merges this activity's own cache file into
	 * it; on disconnection the cache listener is dropped along with the binding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			audioCacheService = (AudioCacheService)( (LocalServiceBinder) service ).serviceReference.get();
			cacheBound = true;

			audioCacheService.selectFile( "audio_cache.dat" );

			audioCacheService.mergeAndDeleteFile( "Audio543652_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName className )
		{
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Each tick shows or hides the current time label according to blinkVisible and then flips it;
	 * the controller decides how often ticks come.
	 */
	private BlinkController blinkController = new BlinkController( new Runnable()
	{
		@Override
		public void run()
		{
			if ( timeCurrentView != null )
			{
				timeCurrentView.setVisibility( blinkVisible?View.VISIBLE:View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );

	/**
	 * Polls the service position into the seek bar and time label, reposting itself after 1000 ms
	 * only while the service is playing and the bar exists, so the loop ends on pause, stop or
	 * onStop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int position = audioService.getPosition();

					// -1 stands for no known position; the label then shows 0:00 instead of a
					// formatted time.
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						setCurrentTimeText( TimeFormat.format( position ) );
					}
					else
					{
						seekBar.setProgress( position );
						setCurrentTimeText( "0:00" );
					}

					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressRunnable, 1000 );
					}
				}
			}
		}
	};

	/**
	 * Builds the text for sharing an item. An item without a title uses its URI alone; a titled
	 * item gets album, artist and year in parentheses in that order, joined by commas, and its URI
	 * appended when it has a share URL. Title "Song", empty album, artist "Band" and year "1999"
	 * give "Song (Band, 1999)". The result is always wrapped in the listening_to string.
	 */
	private String getNowPlayingText( AudioItem item )
	{
		String nowPlayingText = "";

		if ( item != null )
		{
			nowPlayingText = item.title;

			if ( nowPlayingText == null || nowPlayingText.length() == 0 )
			{
				nowPlayingText = item.uri;

				if ( nowPlayingText == null || nowPlayingText.length() == 0 )
					nowPlayingText = "";
			}
			else
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if ( hasAlbum || hasArtist || hasYear )
				{
					nowPlayingText += " (";
					if ( hasAlbum )
					{
						nowPlayingText += album;
						if ( hasArtist )
						{
							nowPlayingText += ", " + artist;
						}
						if ( hasYear )
						{
							nowPlayingText += ", " + year;
						}
					}
					else if ( hasArtist )
					{
						nowPlayingText += artist;
						if ( hasYear )
						{
							nowPlayingText += ", " + year;
						}
					}
					else if ( hasYear )
					{
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}

				if( item.hasShareUrl() )
				{
					if( nowPlayingText.length() > 0 )
					{
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
		}

		return getString( R.string.listening_to, nowPlayingText );
	}

	/**
	 * Checks the sub-menu entries that match the current modes each time the menu is shown;
	 * SEQUENTIAL maps to the off item and any other shuffle mode to the on item.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem shuffleMenuItem = menu.findItem( R.id.shuffle_mode);
		if( shuffleMenuItem != null )
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if( shuffleSubMenu != null )
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleModeMenuItem = shuffleSubMenu.findItem( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				if( shuffleModeMenuItem != null )
				{
					shuffleModeMenuItem.setChecked( true );
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem( R.id.repeat_mode);
		if( repeatMenuItem != null )
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if( repeatSubMenu != null )
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// A repeat mode not listed below falls back to the off item.
				int repeatModeItemId = R.id.repeat_mode_off;
				switch ( repeatMode )
				{
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						repeatModeItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem repeatModeMenuItem = repeatSubMenu.findItem( repeatModeItemId );
				if( repeatModeMenuItem != null )
				{
					repeatModeMenuItem.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Inflates the list menu, then keeps or removes the share and refresh items according to the
	 * flags; refreshMenuItem is held only while the refresh item exists, so the show and hide
	 * helpers know where to act.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if( shareMenuEnabled )
		{
			MenuItem item = menu.findItem( R.id.share );
			if( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if( item != null )
				{
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		if( needRefreshAction )
		{
			// A spinner requested before the menu existed is shown now that the item can be
			// expanded.
			refreshMenuItem = menu.findItem( R.id.refresh );
			if( startProgressWhenReady )
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	/**
	 * Toolbar and overflow actions; any item not marked handled is also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;

		int id = item.getItemId();
		switch ( id )
		{
			// Stop uses the service's own stop action and class, so the service decides how
			// stopping is carried out.
			case R.id.stop:
				if ( audioService != null )
				{
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				handled = true;
				break;

			// Always shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;

			// Repeat items count as handled only when a playlist exists; otherwise the superclass
			// also receives them.
			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;

			// Shuffle items change the mode but leave handled false, so the superclass is called
			// for them too.
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = false;
				break;

			case R.id.refresh:
			{
				// Saves the list position before expanding so restoreListPosition can return to it
				// when the expanded playlist is shown.
				saveListPosition();
				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.share:
			{
				// Share text is chosen in order: the loaded track's title plus its share URL, else
				// the activity playlist's current item, else the app label inside listening_to.
				String shareText = "";

				if ( audioService != null && audioService.isTrackLoaded() )
				{
					String title = audioService.getTrackTitle();
					// A title equal to the no-track label is not shared.
					if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
					{
						shareText = getString( R.string.listening_to, title );
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if( currentItem != null && currentItem.hasShareUrl() )
					{
						if( shareText.length() > 0 )
						{
							shareText += " ";
						}

						shareText += currentItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					shareText = getNowPlayingText( playlist.getCurrentItem() );
				}

				if ( shareText.length() == 0 )
				{
					shareText = getString( R.string.listening_to, AppResources.getLabel( this, iconResId ) );
				}

				Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, shareText );
				startActivity( shareIntent );
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected( item );
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private int lastRotation = -1;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows progress while it is fetched; both are managed
	 * dialogs, so their content is set in onPrepareDialog each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		switch ( id )
		{
			case 2:
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				dialog = new android.support.v7.app.AlertDialog.Builder( this )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialogInterface, int i )
							{
								// Both the OK button and cancelling clear showingTrackInfo, so a
								// recreated activity does not treat the dialog as open.
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialogInterface )
							{
								showingTrackInfo = false;
							}
						} )
						.create()
				;
				break;

			case 3:
				ProgressDialog progressDialog;
				dialog = progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				// Cancelling the progress dialog stops the lookup and removes the dialog, so the
				// next showDialog(3) creates it again and onPrepareDialog starts a fresh lookup.
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialogInterface )
					{
						if ( metadataTask != null )
						{
							metadataTask.cancel( true );
							metadataTask = null;
							pendingItem = null;
							removeDialog( 3 );
						}
					}
				} );
				break;

			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		return dialog;
	}

	/**
	 * Showing dialog 3 starts a lookup for pendingItem, chosen by the kind of item; showTrackInfo
	 * later swaps dialog 3 for dialog 2. Showing dialog 2 copies the track info fields into its
	 * views.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		switch ( id )
		{
			case 3:
				// Read into a local because the field is cleared on failure while the local still
				// feeds the fallback.
				AudioItem pendingItem = this.pendingItem;

				if ( pendingItem != null )
				{
					if ( pendingItem.type.isLiveStream() )
					{
						// A live stream whose URL equals lastBadHtml is not downloaded again. Its
						// info is shown with an empty result.
						if( isNewHtml( pendingItem.uri ) )
						{
							this.pendingItem = pendingItem;

							// Downloader fetches the stream URL in the background; its callback is
							// given this activity and the item.
							metadataTask = new Downloader( new Audio543652_TrackInfoDownloadCallback( this, pendingItem ) );
							( (Downloader)metadataTask ).execute( new String[]{ pendingItem.uri } );
						}
						else
						{
							showTrackInfo( pendingItem, DownloadResult.none() );
						}
					}
					else
					{
						this.pendingItem = pendingItem;
						// Asset and stream lookups share one loaded callback built from this
						// activity and the item.
						Audio543652_TrackInfoLoadedCallback listener = new Audio543652_TrackInfoLoadedCallback( this, pendingItem );

						// The asset is opened here to get a file descriptor, and AssetInfoTask
						// reads the info from it in the background.
						if ( pendingItem.isAsset() )
						{
							metadataTask = new AssetInfoTask( listener );
							AssetFileDescriptor afd;
							try
							{
								String fileName = pendingItem.uri;

								// Assets in a folder are opened relative to it: folder "sounds"
								// and file "a.mp3" open "sounds/a.mp3". An empty or null folder,
								// or a playlist still loading, leaves the name unchanged.
								String folderPrefix = playlist != null ? playlist.folder : null;
								if( folderPrefix != null && !"".equals( folderPrefix ) )
								{
									fileName = folderPrefix + "/" + fileName;
								}
								afd = getAssets().openFd( fileName );
								( (AssetInfoTask)metadataTask ).execute( new AssetFileDescriptor[]{ afd } );
							}
							catch ( IOException e )
							{
								// If the asset cannot be opened, the task and pending item are
								// cleared and the fallback is posted to the handler, so it runs
								// after onPrepareDialog has returned.
								e.printStackTrace();
								metadataTask = null;
								this.pendingItem = null;

								if( handler != null )
								{
									handler.post( new Audio543652_TrackInfoFallback( this, pendingItem ) );
								}
							}
						}
						else
						{
							// Items that are neither live streams nor assets are looked up by URI
							// with ShoutcastInfoTask.
							metadataTask = new ShoutcastInfoTask( listener );
							( (ShoutcastInfoTask)metadataTask ).execute( new String[]{ pendingItem.uri } );
						}
					}
				}
				else
				{
					// With no pending item there is nothing to look up, so the unable-to-get
					// message is posted through the handler.
					if( handler != null )
					{
						handler.post( new Audio543652_UnableToGetTrackInfo( this ) );
					}
				}
				break;

			case 2:
				// Fills the dialog only while showingTrackInfo is set; the title always shows,
				// using track_has_no_title when it is empty.
				if ( showingTrackInfo && trackInfoView != null )
				{
					TextView tv;
					View headerView, lineView;

					tv = (TextView)trackInfoView.findViewById( R.id.title_text );
					if ( tv != null )
					{
						if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
						{
							tv.setText( trackInfoTitle );
						}
						else
						{
							tv.setText( getString( R.string.track_has_no_title ) );
						}
					}

					headerView = trackInfoView.findViewById( R.id.artist_heading );
					lineView = trackInfoView.findViewById( R.id.artist_line );
					tv = (TextView)trackInfoView.findViewById( R.id.artist_text );
					// Artist, album, year, stream details and description follow one pattern:
					// heading, divider line and text are shown together when the value is
					// non-empty and all set to GONE otherwise, so no empty section takes space.
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						if ( headerView != null )
						{
							headerView.setVisibility( View.VISIBLE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}
						if ( tv != null )
						{
							tv.setText( trackInfoArtist );
							tv.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( headerView != null )
						{
							headerView.setVisibility( View.GONE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}
						if ( tv != null )
						{
							tv.setVisibility( View.GONE );
						}
					}

					headerView = trackInfoView.findViewById( R.id.album_heading );
					lineView = trackInfoView.findViewById( R.id.album_line );
					tv = (TextView)trackInfoView.findViewById( R.id.album_text );
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						if ( headerView != null )
						{
							headerView.setVisibility( View.VISIBLE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}
						if ( tv != null )
						{
							tv.setText( trackInfoAlbum );
							tv.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( headerView != null )
						{
							headerView.setVisibility( View.GONE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}
						if ( tv != null )
						{
							tv.setVisibility( View.GONE );
						}
					}

					headerView = trackInfoView.findViewById( R.id.year_heading );
					lineView = trackInfoView.findViewById( R.id.year_line );
					tv = (TextView)trackInfoView.findViewById( R.id.year_text );
					if ( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						if ( headerView != null )
						{
							headerView.setVisibility( View.VISIBLE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}
						if ( tv != null )
						{
							tv.setText( trackInfoYear );
							tv.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( headerView != null )
						{
							headerView.setVisibility( View.GONE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}
						if ( tv != null )
						{
							tv.setVisibility( View.GONE );
						}
					}

					headerView = trackInfoView.findViewById( R.id.shoutcast_heading );
					lineView = trackInfoView.findViewById( R.id.shoutcast_line );
					tv = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						if ( headerView != null )
						{
							headerView.setVisibility( View.VISIBLE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}
						if ( tv != null )
						{
							tv.setText( trackInfoShoutcast );
							tv.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( headerView != null )
						{
							headerView.setVisibility( View.GONE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}
						if ( tv != null )
						{
							tv.setVisibility( View.GONE );
						}
					}

					headerView = trackInfoView.findViewById( R.id.description_heading );
					lineView = trackInfoView.findViewById( R.id.description_line );
					tv = (TextView)trackInfoView.findViewById( R.id.description_text );
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
						if ( headerView != null )
						{
							headerView.setVisibility( View.VISIBLE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.VISIBLE );
						}
						if ( tv != null )
						{
							tv.setText( trackInfoDescription );
							tv.setVisibility( View.VISIBLE );

							// Only the description section restores the saved scroll offset; the
							// scroll is posted to the view's queue so it runs after the text
							// change rather than inside it.
							ScrollView view = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
							if ( view != null )
							{
								final ScrollView scrollView = view;
								view.post( new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								} );
							}
						}
					}
					else
					{
						if ( headerView != null )
						{
							headerView.setVisibility( View.GONE );
						}
						if ( lineView != null )
						{
							lineView.setVisibility( View.GONE );
						}
						if ( tv != null )
						{
							tv.setVisibility( View.GONE );
						}
					}
				}
				break;
		}
	}

	/**
	 * Saves the auto-play track, the pending lookup item when there is one, the dialog and refresh
	 * flags and the title, mirroring what onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		outState.putInt( "AutoPlayTrack", autoPlayTrack );

		if( pendingItem != null )
		{
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		}
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		// The live scroll position is read only while dialog 2 is showing; otherwise no offset is
		// saved and onCreate falls back to 0.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		outState.putString( "StatusText", statusText );
	}


	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * On return from the stopped state an expandable playlist is brought back in line with the
	 * manager: EXPANDED status triggers another expansion and SAVED status a load with a one-day
	 * maximum age; other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( playlistExpandable )
		{
			AdHelper.handleRestart();

			PlaylistStatus status = Audio543652_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylist( 1000 * 60 * 60 * 24 );
			}
		}
	}

	/**
	 * Publishes an empty skeleton playlist with this activity's name, modes and owner as the
	 * manager's current playlist, then asks the manager to fill it from the four track arrays; the
	 * result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543652_PlaylistManager.class );
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
		playlistExpander.name = "Audio543652/playlist_0";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClass = getClass().getName();
		Audio543652_PlaylistManager.setCurrentPlaylist( playlistExpander.build() );

		intent.putExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543652_track_files );
		intent.putExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543652_track_titles );
		intent.putExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543652_track_descriptions );
		intent.putExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543652_track_types );
		intent.putExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", "Audio543652_playlist.json" );
		// SAVE_AFTER_EXPANDING is true here, and the PLAYLIST_EXPANDED handler starts no save of
		// its own.
		intent.putExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );

		// The spinner is requested last; if the menu is not built yet the request is deferred.
		showRefreshAction();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Creates the adapter on first use or hands it the current playlist, restores the list
	 * position, then carries out any pending auto-play once both playlist and service exist.
	 */
	private void refreshPlaylistView()
	{
		if ( recyclerView == null )
		{
			return;
		}

		if ( recyclerView.getAdapter() == null )
		{
			AudioListAdapter adapter = new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_audio543652 );
			recyclerView.setAdapter( adapter );
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}

		restoreListPosition();

		if ( playlist == null || audioService == null )
		{
			return;
		}

		if ( autoPlayTrack >= 0 )
		{
			boolean servicePlaylistOK = playlist.isSame( audioService.getPlaylist() );

			// && binds tighter than ||, so this plays when the service is stopped, or paused on a
			// different playlist; a service paused on this same playlist is not restarted.
			if ( audioService.isStopped() || audioService.isPaused() && !servicePlaylistOK )
			{
				playTrack( autoPlayTrack );
			}
			// autoPlayTrack is consumed even when no play was started, so a later refresh does not
			// play it.
			autoPlayTrack = -1;
		}
		else
		{
			// Without an auto-play request the method returns here and autoPlayFirst keeps its
			// value.
			if ( !autoPlayFirst )
			{
				return;
			}

			boolean servicePlaylistOK = playlist.isSame( audioService.getPlaylist() );

			if ( audioService.isStopped() || audioService.isPaused() && !servicePlaylistOK )
			{
				playTrack( 0 );
			}
		}

		autoPlayFirst = false;
	}

	/**
	 * Dispatches the player buttons by view id.
	 */
	@Override
	public void onClick( View v )
	{
		if ( v != null )
		{
			int id = v.getId();

			if ( id == R.id.play )
			{
				if ( audioService != null )
				{
					// The play button first points the service at this playlist, then sends the
					// play action with the playlist's current index, or 0 without a playlist.
					audioService.setPlaylist( playlist );
					audioService.errorCount = 0;

					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					intent.putExtra( "com.mivorio.dev546104.app985079.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
					intent.putExtra( "com.mivorio.dev546104.app985079.extra.PLAYER_TYPE", 0 );
					startService( intent );

					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			}
			else if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			else if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			else if ( id == R.id.prev )
			{
				// Prev and next go through the service only when it plays this playlist; otherwise
				// they move the selection in the local playlist and rebind the rows without
				// starting playback.
				if ( isPlayingCurrentPlaylist() )
				{
					Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else if ( playlist != null )
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if ( id == R.id.next )
			{
				if ( isPlayingCurrentPlaylist() )
				{
					Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else if ( playlist != null )
				{
					playlist.next( Playlist.AdvanceReason.MANUAL );

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if ( id == R.id.indicator_shuffle )
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
				// mode in a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				String toastString = "";
				if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					toastString = getString( R.string.audio_shuffle_is_on );
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastString = getString( R.string.audio_shuffle_is_off );
				}

				setShuffleMode( shuffleMode, toastString );
			}
			else if ( id == R.id.indicator_repeat )
			{
				int toastId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				switch ( repeatMode )
				{
					case OFF:
						toastId = R.string.repeating_current_song;
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode( repeatMode, getString( toastId ) );
						break;

					case ONE_TRACK:
						toastId = R.string.repeating_all_songs;
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode( repeatMode, getString( toastId ) );
						break;

					case ALL_TRACKS:
						toastId = R.string.repeat_is_off;
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode( repeatMode, getString( toastId ) );
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * A fixed, named preferences file holds the modes, separate from getPreferences, which holds
	 * the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences( "com.mivorio.dev546104.app985079.AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * The saved preference decides whenever getPrefs returns a file, with SEQUENTIAL as its
	 * default; the playlist, then the service, then SEQUENTIAL are consulted only when getPrefs
	 * returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if( shuffleMode == null )
		{
			if( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if( audioService != null )
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		if( prefs != null )
		{
			// Enum.valueOf throws if the stored string does not name a ShuffleMode constant.
			return Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		}
		else
		{
			return null;
		}
	}

	/**
	 * Same order of sources as getShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if( repeatMode == null )
		{
			if( playlist != null )
			{
				repeatMode = playlist.repeatMode;
			}
			else if( audioService != null )
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		if( prefs != null )
		{
			return Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		}
		else
		{
			return null;
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with controlColor; SEQUENTIAL and any other
	 * mode reset to the shuffle drawable with indicatorColor.
	 */
	private void setShuffleIcon( Playlist.ShuffleMode shuffleMode )
	{
		ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
		{
			int color;
			switch ( shuffleMode )
			{
				case SHUFFLE:
					color = controlColor;
					break;

				case SEQUENTIAL:
					shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					color = indicatorColor;
					break;

				default:
					shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					color = indicatorColor;
					break;
			}
			shuffleButton.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Applies the mode to the activity's playlist, reshuffling it for SHUFFLE, then to the
	 * service's playlist, then commits it and shows a toast when one is given.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastString )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				// The service's playlist is shuffled only when its order differs from the activity
				// playlist, or when there is no activity playlist.
				if ( playlist != null ? !servicePlaylist.hasSameOrder( playlist ) : true )
				{
					servicePlaylist.shuffle();
				}
			}
		}

		setShuffleIcon( shuffleMode );

		// Committed under PLAYLIST_MODE, the key getSavedShuffleMode reads.
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}

		if ( toastString != null && toastString.length() > 0 )
		{
			showToast( toastString );
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one drawable and other modes the plain repeat drawable; the final
	 * setColorFilter tints OFF and unknown modes with indicatorColor and the active modes with
	 * controlColor.
	 */
	private void setRepeatIcon( Playlist.RepeatMode repeatMode )
	{
		ImageView repeatButton = (ImageView)findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
		{
			int color;
			switch ( repeatMode )
			{
				case OFF:
					repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = indicatorColor;
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					color = controlColor;
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatButton.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					color = controlColor;
					break;

				default:
					repeatButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = indicatorColor;
					break;
			}
			repeatButton.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Pushes the mode to the service and to the activity playlist, redraws the icon and commits it
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastString )
	{
		if ( audioService != null )
		{
			audioService.setRepeatMode( repeatMode );
		}
		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}

		setRepeatIcon( repeatMode );

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}

		if ( toastString != null && toastString.length() > 0 )
		{
			showToast( toastString );
		}
	}

	/**
	 * A colour of -1 leaves toolbarColor and the controls' background unchanged; textColor is
	 * passed on either way.
	 */
	@Override
	protected void onToolbarSwatchReady( int color, int textColor )
	{
		if ( color != -1 )
		{
			toolbarColor = color;

			LinearLayout musicControls = (LinearLayout)findViewById( R.id.music_controls );
			if ( musicControls != null )
			{
				musicControls.setBackgroundColor( toolbarColor );
			}
		}

		applyToolbarTheme( textColor );
	}

	/**
	 * controlColor comes from textColor or from the toolbar theme's primary colour; indicatorColor
	 * comes from the theme through getSecondaryColor, or equals controlColor when the theme
	 * attribute does not resolve (id 0). Every control is then tinted, buttons and labels with
	 * controlColor and the two indicators with indicatorColor.
	 */
	private void applyToolbarTheme( int textColor )
	{
		// -1 means: take the colour from the toolbar theme
		if( textColor == -1 )
		{
			// When the attribute does not resolve, controlColor keeps its previous value,
			// initially 0xdfffffff.
			int colorTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if ( colorTheme != 0 )
			{
				controlColor = ThemeUtils.getPrimaryColor( ThemeUtils.obtainTheme( this, colorTheme ) );
			}
		}
		else
		{
			controlColor = textColor;
		}

		indicatorColor = controlColor;
		int colorTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if ( colorTheme != 0 )
		{
			indicatorColor = ThemeUtils.getSecondaryColor( ThemeUtils.obtainTheme( this, colorTheme ), controlColor );
		}

		ImageView playButton = (ImageView)findViewById( R.id.play );
		if ( playButton != null )
		{
			playButton.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView pauseButton = (ImageView)findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			pauseButton.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
		}
		TextView trackTitleView = (TextView) findViewById( R.id.track_title );
		if ( trackTitleView != null )
		{
			trackTitleView.setTextColor( controlColor );
		}
		TextView timeCurrentView = (TextView) findViewById( R.id.time_current );
		if ( timeCurrentView != null )
		{
			timeCurrentView.setTextColor( controlColor );
		}
		ImageView prevButton = (ImageView) findViewById( R.id.prev );
		if ( prevButton != null )
		{
			prevButton.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView nextButton = (ImageView) findViewById( R.id.next );
		if ( nextButton != null )
		{
			nextButton.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView shuffleButton = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
		{
			shuffleButton.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView repeatButton = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
		{
			repeatButton.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
		}
		TextView timeTotalView = (TextView) findViewById( R.id.time_total );
		if ( timeTotalView != null )
		{
			timeTotalView.setTextColor( controlColor );
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; a type other than ringtone, notification or
	 * alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName( int type )
	{
		int resId;
		if ( type != RingtoneManager.TYPE_ALARM )
		{
			switch ( type )
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException( "Invalid type: " + type );
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}
		return getString( resId );
	}

	/**
	 * From API 23 (M) writing system settings needs the user's grant; earlier versions always
	 * allow it.
	 */
	private boolean canWriteSettings()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			return Settings.System.canWrite( this );
		}
		else
		{
			return true;
		}
	}

	/**
	 * Request code 50 is the one requestWriteSettingsPermission starts the system settings screen
	 * with.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Returning from the system's write settings screen
		if ( requestCode == 50 )
		{
			// If access was granted and a request is still pending, it continues to the storage
			// permission step; if not, the pending request is dropped.
			if ( canWriteSettings() )
			{
				if ( pendingType != -1 && pendingIndex != -1 )
				{
					setRingtoneOrRequestPermission( pendingType, pendingIndex );
				}
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Puts the seek bar and current time back at zero, looking the bar up again if onStop cleared
	 * it.
	 */
	private void resetProgressDisplay()
	{
		if ( seekBar == null )
		{
			seekBar = (SeekBar)findViewById( R.id.seekbar );
		}
		if ( seekBar != null )
		{
			seekBar.setProgress( 0 );
		}
		setCurrentTimeText( "0:00" );
	}

	/**
	 * statusText is updated even when the title view cannot be found, so it always holds the last
	 * title for saving and comparisons.
	 */
	private void setTrackTitle( String title )
	{
		statusText = title;

		if ( trackTitleView == null )
		{
			trackTitleView = (TextView)findViewById( R.id.track_title );
		}
		if ( trackTitleView != null )
		{
			trackTitleView.setText( title );
		}
	}

	private void setCurrentTimeText( String time )
	{
		if ( timeCurrentView == null )
		{
			timeCurrentView = (TextView)findViewById( R.id.time_current );
		}
		if ( timeCurrentView != null )
		{
			timeCurrentView.setText( time );
		}
	}

	private void setTotalTimeText( String time )
	{
		if ( timeTotalView == null )
		{
			timeTotalView = (TextView)findViewById( R.id.time_total );
		}
		if ( timeTotalView != null )
		{
			timeTotalView.setText( time );
		}
	}

	/**
	 * Returns "audio_event", lower-casing the fixed "Audio" prefix.
	 */
	private static String getEventPrefix()
	{
		String prefix = "Audio";
		return prefix.toLowerCase() + "_event";
	}

	/**
	 * Recomputes the whole control area from the service. Without a service playing this playlist
	 * everything resets to the no-track state; otherwise the bar range, position, times and title
	 * come from the loaded track and the progress loop starts while playing.
	 */
	private void updateControls()
	{
		// Always looked up again, so a bar nulled by onStop is recovered here.
		seekBar = (SeekBar)findViewById( R.id.seekbar );

		if ( seekBar != null )
		{
			if ( audioService == null || !isPlayingCurrentPlaylist() )
			{
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );

				setPlayingControls( false );
				setCurrentTimeText( "0:00" );
				setTotalTimeText( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				int position;
				String time;

				seekBar.setEnabled( true );

				if ( audioService.isTrackLoaded() )
				{
					int duration;

					// The bar's range is the track duration, so its progress uses the same units
					// the service reports and seekTo accepts.
					seekBar.setMax( audioService.getDuration() );

					// The service's title is written only when there is no title view yet, no
					// text, or the no-track label, so an error or now-playing text already shown
					// is not overwritten.
					if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
					{
						setTrackTitle( audioService.getTrackTitle() );
					}

					position = audioService.getPosition();
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						time = TimeFormat.format( position );
					}
					else
					{
						seekBar.setProgress( 0 );
						time = "0:00";
					}
					setCurrentTimeText( time );

					duration = audioService.getDuration();
					time = "0:00";

					// A duration of -1 means unknown and shows 0:00.
					if ( duration != -1 )
					{
						time = TimeFormat.format( duration );
					}
					setTotalTimeText( time );

					// Each call while playing posts another progressRunnable after 1000 ms, which
					// then keeps reposting itself while playback lasts.
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressRunnable, 1000 );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}

				// Only user drags seek, and only while the service plays this playlist; the time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
					{
						if ( fromUser && audioService != null )
						{
							if ( isPlayingCurrentPlaylist() )
							{
								audioService.seekTo( progress );
							}
							setCurrentTimeText( TimeFormat.format( progress ) );
						}
					}

					@Override
					public void onStartTrackingTouch( SeekBar seekBar )
					{
					}

					@Override
					public void onStopTrackingTouch( SeekBar seekBar )
					{
					}
				} );

				setPlayingControls( audioService.isPlaying() );
			}
		}
	}

	private void setPlayingControls( boolean playing )
	{
		// The playing state shows only when the service is on this playlist; afterwards exactly
		// one of the two buttons is visible.
		playing = playing && isPlayingCurrentPlaylist();

		if ( playButton == null )
		{
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			if ( playing )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			if ( playing )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Stops blinking and forces the time label visible; nothing happens before the label has been
	 * looked up.
	 */
	private void stopBlinking()
	{
		if ( blinkController != null && timeCurrentView != null )
		{
			blinkController.stop();
			timeCurrentView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * True only when a service is connected, a playlist exists and the service's playlist isSame
	 * as it; most control paths depend on this check.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSame( audioService.getPlaylist() );
	}

	/**
	 * True when the cache service is bound, the URI is non-empty and a file exists at the path the
	 * service gives for it.
	 */
	private boolean isCached( String fromUri )
	{
		return audioCacheService != null && fromUri != null && fromUri.length() > 0 && new File( audioCacheService.getFilePath( fromUri ) ).exists();
	}

	/**
	 * False for null and for the URL held in lastBadHtml.
	 */
	private boolean isNewHtml( String url )
	{
		return url != null && !url.equals( lastBadHtml );
	}

	private boolean hasCellularRadio()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );

		// A missing TelephonyManager counts as having a radio; otherwise any phone type except
		// NONE does.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	/**
	 * Builds the row menu: the group id names the action and the item id carries the row position,
	 * which onContextItemSelected reads back. The track info entry is added only for a non-null
	 * item, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, int position )
	{
		if ( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem item = playlist.getItem( position );

			if ( item != null )
			{
				menu.setHeaderTitle( item.title );

				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			if ( ringtoneEnabled && hasCellularRadio() )
			{
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}
			if ( notificationEnabled )
			{
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}
			if ( alarmEnabled )
			{
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}

			if( shareEnabled )
			{
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	/**
	 * Dispatches on the group id, using the item id as the row position; every recognised group
	 * consumes the selection even when its action ends up doing nothing.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int position = item.getItemId();
		if ( position != RecyclerView.NO_POSITION )
		{
			switch ( item.getGroupId() )
			{
				// Ringtone
				case 1:
					// Groups 1 to 3 go straight to the storage permission step when settings may
					// be written, and through the write settings dialog otherwise; both paths keep
					// the group number as the type.
					if ( ringtoneEnabled )
					{
						if ( canWriteSettings() )
						{
							setRingtoneOrRequestPermission( 1, position );
						}
						else
						{
							requestWriteSettingsPermission( 1, position );
						}
					}
					return true;

				// Notification sound
				case 2:
					if ( notificationEnabled )
					{
						if ( canWriteSettings() )
						{
							setRingtoneOrRequestPermission( 2, position );
						}
						else
						{
							requestWriteSettingsPermission( 2, position );
						}
					}
					return true;

				// Alarm sound
				case 3:
					if ( alarmEnabled )
					{
						if ( canWriteSettings() )
						{
							setRingtoneOrRequestPermission( 3, position );
						}
						else
						{
							requestWriteSettingsPermission( 3, position );
						}
					}
					return true;

				// Share
				case 4:
					if ( shareEnabled )
					{
						// Sharing a row uses the getNowPlayingText text, falling back to the app
						// label, and reports a missing item or playlist with a toast.
						Intent shareIntent = null;
						if ( playlist != null )
						{
							AudioItem audioItem = playlist.getItem( position );
							if ( audioItem != null )
							{
								String shareText = getNowPlayingText( audioItem );
								if ( shareText.length() == 0 )
								{
									shareText = getString( R.string.listening_to, AppResources.getLabel( this, iconResId ) );
								}
								shareIntent = new Intent( android.content.Intent.ACTION_SEND );
								shareIntent.setType( "text/plain" );
								shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, shareText );
							}
							else
							{
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
						if ( shareIntent != null )
						{
							startActivity( shareIntent );
						}
					}
					return true;

				// Track info
				case 6:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null )
						{
							// Storing the item and showing dialog 3 makes onPrepareDialog start
							// the lookup.
							pendingItem = audioItem;
							showDialog( 3 );
						}
					}
					return true;

				// Download and play when done
				case 11:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() )
						{
							// Download-then-play applies only to remote items that are not live
							// streams. The play intent is wrapped in a PendingIntent so playback
							// can start after the download; each PendingIntent gets a fresh code
							// from RequestCodes.next, since intents differing only in extras would
							// otherwise resolve to the same PendingIntent.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent( "com.mivorio.dev546104.app985079.audio.action.PLAY", null, this, AudioService.class );
							playIntent.putExtra( "com.mivorio.dev546104.app985079.extra.TRACK_INDEX", position );
							playIntent.putExtra( "com.mivorio.dev546104.app985079.extra.PLAYER_TYPE", 0 );
							if ( currentPlaylist != null )
							{
								playIntent.putExtra( "com.mivorio.dev546104.app985079.extra.PLAYLIST_ID", currentPlaylist.id );
							}
							playIntent.putExtra( "com.mivorio.dev546104.app985079.extra.PLAYLIST_MANAGER_PREFIX", Audio543652_PlaylistManager.getActionPrefix() );
							if ( title != null && !title.isEmpty() )
							{
								playIntent.putExtra( "com.mivorio.dev546104.app985079.extra.TITLE", title );
							}
							// The play intent also carries a PendingIntent that loads this
							// activity's playlist file through the manager.
							Intent loadIntent = Audio543652_PlaylistManager.createLoadIntent( this, "Audio543652_playlist.json" );
							playIntent.putExtra( "com.mivorio.dev546104.app985079.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
							PendingIntent pendingPlayIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
							if ( pendingPlayIntent != null )
							{
								// A bound cache service is called directly; otherwise the same
								// download with autoplay is requested through a DOWNLOAD intent.
								if ( audioCacheService != null )
								{
									audioCacheService.startDownload( audioItem.uri, false, true, pendingPlayIntent );
								}
								else
								{
									Intent intent = new Intent( "com.mivorio.dev546104.app985079.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
									intent.putExtra( "com.mivorio.dev546104.app985079.extra.FROM_URI", audioItem.uri );
									intent.putExtra( "com.mivorio.dev546104.app985079.extra.AUTOPLAY", true );
									intent.putExtra( "com.mivorio.dev546104.app985079.extra.AUTOPLAY_INTENT", pendingPlayIntent );
									startService( intent );
								}

								getEventPrefix();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							}
						}
					}
					return true;

				// Download
				case 12:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() )
						{
							// A plain download makes the same remote, non-live check and uses the
							// bound cache service when available, else a DOWNLOAD intent with
							// AUTOPLAY false.
							if ( audioCacheService == null )
							{
								Intent intent = new Intent( "com.mivorio.dev546104.app985079.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.mivorio.dev546104.app985079.extra.FROM_URI", audioItem.uri );
								intent.putExtra( "com.mivorio.dev546104.app985079.extra.AUTOPLAY", false );
								startService( intent );
							}
							else
							{
								audioCacheService.startDownload( audioItem.uri );
							}
						}
					}
					return true;

				// Cancel download
				case 13:
					// Cancelling needs the bound cache service; without it the selection is
					// consumed with no effect.
					if ( playlist != null && audioCacheService != null )
					{
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null )
						{
							audioCacheService.cancelDownload( audioItem.uri );
						}
					}
					return true;

				// Play
				case 14:
				case 15:
					playTrack( position );

					getEventPrefix();
					getActivityTitleForAnalytics();
					return true;

				// Pause
				case 16:
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing.
					if ( audioService != null && playlist != null && playlist.isSame( audioService.getPlaylist() ) && playlist.isCurrent( position ) )
					{
						audioService.errorCount = 0;
						audioService.setResuming( false );
						Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					return true;

				// Stop
				case 17:
					if ( audioService != null && playlist != null && playlist.isSame( audioService.getPlaylist() ) && playlist.isCurrent( position ) )
					{
						audioService.errorCount = 0;
						audioService.setResuming( false );
						Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					return true;

				// Reset
				case 18:
				{
					// For the current track the service seeks to 0 and, with a bound cache, the
					// priority is reset; other rows only get the priority reset, which needs the
					// cache. Rows are rebound only if something changed.
					if ( audioService != null && playlist != null )
					{
						boolean itemUpdated = false;
						if ( playlist.isSame( audioService.getPlaylist() ) && playlist.isCurrent( position ) )
						{
							audioService.errorCount = 0;
							audioService.setResuming( false );
							audioService.seekTo( 0 );

							if( audioCacheService != null )
							{
								audioCacheService.setItemPriority( playlist.getUri( position ), 0 );
							}

							itemUpdated = true;
						}
						else if( audioCacheService != null )
						{
							audioCacheService.setItemPriority( playlist.getUri( position ), 0 );

							itemUpdated = true;
						}

						if( itemUpdated )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				return true;

				// Delete
				case 19:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null )
						{
							// Deleting uses the bound cache service when present and a DELETE
							// intent otherwise.
							if( audioCacheService == null )
							{
								Intent intent = new Intent( "com.mivorio.dev546104.app985079.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.mivorio.dev546104.app985079.extra.FROM_URI", audioItem.uri );
								startService( intent );
							}
							else
							{
								audioCacheService.deleteCachedFile( audioItem.uri );
							}
						}
					}
					return true;

				default:
					// Groups this activity does not know go to the superclass, as do items
					// carrying NO_POSITION below.
					return super.onContextItemSelected( item );
			}
		}
		return super.onContextItemSelected( item );
	}

	/**
	 * Selects the track locally first so the rows reflect it, then, if the adapter has an item
	 * there and the service is known, hands the playlist to the service and sends the play action
	 * with the index.
	 */
	private void playTrack( int trackIndex )
	{
		// Set playlist position immediately
		if ( playlist != null )
		{
			playlist.setCurrentIndex( trackIndex );
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null?adapter.getItem( trackIndex ):null;

		if ( item != null )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.errorCount = 0;
				audioService.setResuming( false );

				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.mivorio.dev546104.app985079.extra.TRACK_INDEX", trackIndex );
				startService( intent );

				// Nulling the title view forces setTrackTitle to look it up again.
				trackTitleView = null;
				// While not connected, a bind with the play intent leads to onServiceConnected,
				// which refreshes the controls; when connected they are refreshed now.
				if ( !serviceBound )
				{
					bindRequested = true;
					bindService( intent, playConnection, Context.BIND_AUTO_CREATE );
				}
				else
				{
					updateControls();
				}
			}
		}
	}

	@Override
	public void onItemClick( int position )
	{
		// Negative positions such as NO_POSITION are ignored.
		if ( position < 0 )
		{
			return;
		}

		playTrack( position );

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before setting the
	 * sound. The permission request code is the menu type, so onRequestPermissionsResult can map
	 * it back; when a rationale is due a confirmation dialog comes first.
	 */
	private void setRingtoneOrRequestPermission( int type, int position )
	{
		pendingType = type;
		pendingIndex = position;

		if ( android.support.v4.content.ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showConfirmDialog( getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								switch ( which )
								{
									case DialogInterface.BUTTON_NEGATIVE:
									{
										pendingType = -1;
										pendingIndex = -1;
									}
									break;

									case DialogInterface.BUTTON_POSITIVE:
									{
										// The dialog passes pendingType as the request code, the
										// type stored when this method started.
										ActivityCompat.requestPermissions( Audio543652.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType );
									}
									break;

									default:
									{
										pendingType = -1;
										pendingIndex = -1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								pendingType = -1;
								pendingIndex = -1;
							}
						}
				);
				return;
			}
			ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
			return;
		}

		// Menu types 1, 2 and 3 map to the ringtone types 1, 2 and 4
		switch ( type )
		{
			case 1:
				setRingtone( pendingIndex, RingtoneManager.TYPE_RINGTONE );
				break;

			case 2:
				setRingtone( pendingIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;

			case 3:
				setRingtone( pendingIndex, RingtoneManager.TYPE_ALARM );
				break;

			default:
				break;
		}
		// The pending request is cleared after the sound has been requested, whatever the type.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Asks the user to allow writing system settings; OK opens the system screen for this package
	 * with request code 50 and onActivityResult resumes the stored request, while cancel, back or
	 * any other button drops it.
	 */
	private void requestWriteSettingsPermission( int type, int position )
	{
		pendingType = type;
		pendingIndex = position;

		showConfirmDialog( getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingType = -1;
								pendingIndex = -1;
							}
							break;

							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
								intent.setData( Uri.parse( "package:com.mivorio.dev546104.app985079" ) );
								startActivityForResult( intent, 50 );
							}
							break;

							default:
							{
								pendingType = -1;
								pendingIndex = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				}
		);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; cancelling goes
	 * to the separate cancel listener.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
	{
		new android.support.v7.app.AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, clickListener )
				.setNegativeButton( android.R.string.cancel, clickListener )
				.setOnCancelListener( cancelListener )
				.create()
				.show()
		;
	}

	/**
	 * The request code is the menu type from setRingtoneOrRequestPermission. An empty grantResults
	 * array, as when the request is interrupted, counts as denied, and the pending request is
	 * cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch ( requestCode )
		{
			case 1:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;

			case 2:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;

			case 3:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingIndex, RingtoneManager.TYPE_ALARM );
				}
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
	 * phone radio for ringtones; each failure shows a toast. Otherwise SetRingtoneService receives
	 * the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone( int position, int ringtoneType )
	{
		if ( isExternalStorageMounted() )
		{
			if ( playlist != null )
			{
				AudioItem item = null;
				if ( playlist.isValidIndex( position ) )
				{
					item = playlist.getItem( position );
				}

				if ( item != null )
				{
					if ( item.type.isLiveStream() )
					{
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
					}
					else
					{
						if ( !hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
						{
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						}
						else
						{
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.mivorio.dev546104.app985079.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.mivorio.dev546104.app985079.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.mivorio.dev546104.app985079.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
							startService( intent );
						}
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Empty or null messages are ignored; the toast is created once and only its text changes per
	 * message.
	 */
	private void showToast( String message )
	{
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * Asks the manager to load the playlist file, sending the long as MAX_AGE_MILLISECS; the
	 * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist( long minimumDownloadIntervalInMillisecs )
	{
		Intent intent = new Intent( "com.mivorio.dev546104.app985079.Audio543652.PlaylistManager.action.LOAD", null, this, Audio543652_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", "Audio543652_playlist.json" );
		intent.putExtra( "com.mivorio.dev546104.app985079.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumDownloadIntervalInMillisecs );
		startService( intent );
	}

	/**
	 * Hands newPlaylist to the service, first aligning its current index with what the service
	 * plays when the service's playlist is not deep-equal to the activity's but isSame as the new
	 * one. A service on an unrelated playlist returns early and keeps its playlist.
	 */
	private void mergePlaylist( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.resetComparison();

				if ( !servicePlaylist.deepEquals( playlist ) )
				{
					// Leave the service alone unless it is running this playlist
					if ( !servicePlaylist.isSame( newPlaylist ) )
					{
						return;
					}

					// Find the item the service is playing: by current index first, then by item, then by URI
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only while it still points at the item the
					// service is playing. Example: index 3 holds X but the service plays Y, and Y
					// sits at index 5 of newPlaylist, so currentIndex becomes 5.
					if ( currentIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( currentIndex ), audioService.getCurrentItem() ) )
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if ( audioItem != null )
						{
							currentIndex = newPlaylist.indexOf( audioItem );
							if ( currentIndex == -1 )
							{
								currentIndex = newPlaylist.indexOfUri( audioItem.uri );
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// Select the item that matches the one playing in the service
					if ( newPlaylist.isValidIndex( currentIndex ) )
					{
						// An index of -1 or out of range leaves the new playlist's selection as it
						// was.
						newPlaylist.setCurrentIndex( currentIndex );
					}
				}
				// The service's player state is copied even when the two playlists were
				// deep-equal.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist( newPlaylist );
			audioService.errorCount = 0;
		}
	}

	/**
	 * Turns a lookup result into the dialog fields. With a real result the title gains the song
	 * title after a blank line, and the stream text lists status, listeners, peak, maximum and
	 * bitrate, one per line. Item "Radio" with song "Tune" gives "Radio", two line separators,
	 * then "Tune". Artist, album and year are always cleared.
	 */
	private void setTrackInfo( AudioItem item, DownloadResult result )
	{
		String shoutcastText;
		// DownloadResult.none() is compared by reference and marks a lookup that produced nothing.
		if ( result != null && result != DownloadResult.none() )
		{
			String lineSeparator = System.getProperty( "line.separator" );
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append( getString( result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) ).append( lineSeparator )
					.append( getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners ) ).append( lineSeparator )
					.append( getString( R.string.metadata_peak_listeners, result.peakListeners ) ).append( lineSeparator )
					.append( getString( R.string.metadata_max_listeners, result.maxListeners ) ).append( lineSeparator )
					.append( getString( R.string.metadata_bitrate, result.bitrate ) ).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a lookup ends: clears the task and pending item at once, then on the handler
	 * swaps dialog 3 for dialog 2 with fresh fields and the scroll reset to 0.
	 */
	void showTrackInfo( final AudioItem item, final DownloadResult result )
	{
		metadataTask = null;
		pendingItem = null;
		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog rather than dismissDialog, so dialog 3 is rebuilt and its
					// lookup restarts the next time it is shown.
					removeDialog( 3 );
					setTrackInfo( item, result );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					isNewHtml( item.uri );
				}
			} );
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services are read; doInBackground reads its fields from
		 * the worker thread.
		 */
		Audio543652 activity;

		/**
		 * Returns whether any cache entry changed. With a connected player each row's flag and
		 * state are reconciled with the files and the player; without one only the downloaded
		 * flags are checked against the files.
		 */
		@Override
		protected final Object doInBackground( Object[] params )
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if ( playlist != null && activity.audioCacheService != null )
			{
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if ( activity.audioService != null )
				{
					// When the service is on another playlist, currentItem is AudioItem.empty()
					// and any PLAYING or STREAMING entry is set to STOPPED.
					boolean playingPlaylist = activity.playlist.isSame( activity.audioService.getPlaylist() );
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop also ends once the task is cancelled, so onStop stops it between
					// rows.
					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem audioItem = activity.playlist.getItem( i );
						if ( audioItem != null )
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs( currentItem );
							if ( activity.audioCacheService.hasItem( uri ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem( uri );
								// A downloaded flag is cleared when storage is unavailable or the
								// file is missing.
								if ( cacheItem.downloaded )
								{
									if ( !( storageAvailable && activity.isCached( cacheItem.filePath ) ) )
									{
										activity.audioCacheService.setItemFlag( uri, false );
										changed = true;
									}
								}
								else if ( cacheItem.state == CacheItem.ItemState.DOWNLOADED )
								{
									// State DOWNLOADED with the flag unset: the flag is set if the
									// file is there, otherwise the state drops to NONE.
									if ( storageAvailable && activity.isCached( cacheItem.filePath ) )
									{
										activity.audioCacheService.setItemFlag( uri, true );
									}
									else
									{
										activity.audioCacheService.setItemState( uri, CacheItem.ItemState.NONE );
									}
									changed = true;
								}
								// state comes from the CacheItem fetched before the updates above.
								CacheItem.ItemState state = cacheItem.state;
								// With auto download on, queued remote items that are not live
								// streams start downloading.
								if ( autoDownload && state == CacheItem.ItemState.QUEUED )
								{
									if ( audioItem.isRemote() && !audioItem.type.isLiveStream() )
									{
										activity.audioCacheService.startDownload( audioItem.uri );
									}
								}
								else if ( ( state == CacheItem.ItemState.PLAYING || state == CacheItem.ItemState.STREAMING ) && ( !playingPlaylist || !isCurrent ) )
								{
									// PLAYING or STREAMING entries for rows other than the
									// service's current item are set to STOPPED.
									activity.audioCacheService.setItemState( uri, CacheItem.ItemState.STOPPED );
									changed = true;
								}
							}
							// The current row mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED when paused; a stopped player leaves the entry as it
							// is and the loop moves on.
							if ( playingPlaylist && isCurrent )
							{
								AudioCacheService service;
								CacheItem.ItemState newState;
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
									{
										service = activity.audioCacheService;
										newState = CacheItem.ItemState.STREAMING;
									}
									else
									{
										service = activity.audioCacheService;
										newState = CacheItem.ItemState.PLAYING;
									}
								}
								else
								{
									if ( !activity.audioService.isPaused() )
									{
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.ItemState.PAUSED;
								}
								service.setItemState( uri, newState );
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player, entries whose flag agrees with the file are skipped; every
					// other downloaded entry is fixed and counts as a change.
					int count = activity.playlist.size();
					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem audioItem = activity.playlist.getItem( i );
						if ( audioItem != null )
						{
							String uri = audioItem.uri;
							if ( activity.audioCacheService.hasItem( uri ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem( uri );
								if ( cacheItem.downloaded )
								{
									if ( storageAvailable && activity.isCached( cacheItem.filePath ) )
									{
										continue;
									}
									activity.audioCacheService.setItemFlag( uri, false );
								}
								else
								{
									if ( cacheItem.state != CacheItem.ItemState.DOWNLOADED )
									{
										continue;
									}
									if ( storageAvailable && activity.isCached( cacheItem.filePath ) )
									{
										activity.audioCacheService.setItemFlag( uri, true );
									}
									else
									{
										activity.audioCacheService.setItemState( uri, CacheItem.ItemState.NONE );
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if ( activity.playlist != null )
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// The Boolean result is what onPostExecute tests.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean changed = (Boolean)result;
			// Rows are rebound only if the task was not cancelled and something changed.
			if ( !isCancelled() && changed && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
