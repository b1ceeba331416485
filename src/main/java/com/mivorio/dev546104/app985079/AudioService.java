package com.mivorio.dev546104.app985079;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: assets from the playlist's folder, remote files and
 * live streams. The screens bind to it, send it play/pause/stop/previous/next intents and follow
 * it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlayerState { Preparing, Stopped, Playing, Paused }

	private static final String PREFIX = "com.mivorio.dev546104.app985079.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final int POSITION_INTERVAL_MILLIS = 1000;

	/** The running service, for the managers' static hand-over calls. */
	private static volatile AudioService instance;

	/** Playback errors in a row; at the playlist's size the service stops trying the next track. */
	public int errorCount;

	private Playlist playlist;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	private String trackTitle = "";
	private boolean prepared;
	/**
	 * onPrepared sets this back to true, so setResuming(false) affects only the next prepared
	 * track.
	 */
	private boolean resuming = true;
	private int playerType;
	private String pendingPlaylistId;
	private int pendingIndex;
	private BroadcastReceiver managerReceiver;
	private LocalBroadcastManager broadcastManager;
	private Handler handler;

	/**
	 * Runs only while Playing; setState removes it before posting, so only one loop runs at a
	 * time.
	 */
	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( state == PlayerState.Playing )
			{
				sendPosition( getPosition() );
				handler.postDelayed( this, POSITION_INTERVAL_MILLIS );
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		ConnectivityUtil.setContext( this );
		broadcastManager = LocalBroadcastManager.getInstance( this );
		handler = new Handler( Looper.getMainLooper() );
		// Cleared in onDestroy only if it still refers to this instance.
		instance = this;
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return new LocalServiceBinder<AudioService>( this );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		String action = intent != null ? intent.getAction() : null;
		if ( ACTION_PLAY.equals( action ) )
		{
			// Keeps the previous player type when the extra is absent.
			playerType = intent.getIntExtra( PREFIX + "extra.PLAYER_TYPE", playerType );
			onPlayIntent( intent );
		}
		else if ( ACTION_PAUSE.equals( action ) )
		{
			pause();
		}
		else if ( ACTION_STOP.equals( action ) )
		{
			stop();
		}
		else if ( ACTION_PREVIOUS.equals( action ) && playlist != null )
		{
			// The saved position belonged to the old track, so the new one starts at 0.
			playlist.position = 0;
			playlist.previous();
			play( playlist.getCurrentIndex() );
		}
		else if ( ACTION_NEXT.equals( action ) && playlist != null )
		{
			playlist.position = 0;
			playlist.next( Playlist.AdvanceReason.MANUAL );
			play( playlist.getCurrentIndex() );
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays the asked track. A play intent for another playlist (PLAYLIST_ID) first has that
	 * playlist loaded by its manager (PLAYLIST_LOAD_INTENT), and plays once the manager hands it
	 * over; TITLE shows meanwhile, and the manager's PLAYLIST_NOT_LOADED (PLAYLIST_MANAGER_PREFIX)
	 * drops the request.
	 */
	private void onPlayIntent( Intent intent )
	{
		int index = intent.getIntExtra( PREFIX + "extra.TRACK_INDEX", -1 );
		String playlistId = intent.getStringExtra( PREFIX + "extra.PLAYLIST_ID" );
		PendingIntent loadIntent = intent.getParcelableExtra( PREFIX + "extra.PLAYLIST_LOAD_INTENT" );
		// Needs both the id and the load intent. A request for the playlist already held plays
		// directly.
		if ( playlistId != null && loadIntent != null && ( playlist == null || !playlistId.equals( playlist.id ) ) )
		{
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			listenToManager( intent.getStringExtra( PREFIX + "extra.PLAYLIST_MANAGER_PREFIX" ) );
			String title = intent.getStringExtra( PREFIX + "extra.TITLE" );
			if ( title != null )
			{
				setTrackTitle( title );
			}
			try
			{
				// If the PendingIntent was cancelled, the request is dropped. A null title shows
				// as "null" through String.valueOf.
				loadIntent.send();
			}
			catch ( PendingIntent.CanceledException e )
			{
				pendingPlaylistId = null;
				sendError( getString( R.string.audio_service_error_playing, String.valueOf( title ) ) );
			}
			return;
		}
		// Resumes in place only when paused on the same track; any other case rebuilds the player.
		if ( state == PlayerState.Paused && playlist != null && ( index == -1 || index == playlist.getCurrentIndex() ) && AudioItem.areSame( currentItem, playlist.getCurrentItem() ) )
		{
			player.start();
			setState( PlayerState.Playing );
			return;
		}
		play( index );
	}

	private void listenToManager( String managerPrefix )
	{
		// One manager receiver at a time: a new request replaces the old one.
		if ( managerReceiver != null )
		{
			broadcastManager.unregisterReceiver( managerReceiver );
			managerReceiver = null;
		}
		if ( managerPrefix != null )
		{
			managerReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive( Context context, Intent intent )
				{
					// Any PLAYLIST_NOT_LOADED from this manager drops the pending request,
					// whichever playlist it was for.
					pendingPlaylistId = null;
					setTrackTitle( "" );
				}
			};
			IntentFilter filter = new IntentFilter( managerPrefix + "broadcast.PLAYLIST_NOT_LOADED" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			broadcastManager.registerReceiver( managerReceiver, filter );
		}
	}

	/**
	 * Called by a playlist manager's worker thread with the playlist it loaded.
	 */
	static void onPlaylistLoaded( Playlist loaded )
	{
		handOver( loaded );
	}

	/**
	 * Called by a playlist manager's worker thread after an expand, with its playlist.
	 */
	static void onPlaylistExpanded( Playlist expanded )
	{
		handOver( expanded );
	}

	private static void handOver( final Playlist p )
	{
		// Read once. After onDestroy it is null and the hand-over is ignored.
		final AudioService service = instance;
		if ( service == null || p == null )
		{
			return;
		}
		// Posted to the main thread, because managers call from their worker threads and the
		// player fields are used on the main thread.
		service.handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				// A playlist that is no longer pending, such as one that arrives after a drop or a
				// newer request, is ignored.
				if ( p.id != null && p.id.equals( service.pendingPlaylistId ) )
				{
					service.pendingPlaylistId = null;
					service.playlist = p;
					service.errorCount = 0;
					service.play( service.pendingIndex );
				}
			}
		} );
	}

	/**
	 * Starts the playlist's track at index (-1: the first).
	 */
	private void play( int index )
	{
		// Releasing first means an empty or failing playlist leaves no player behind.
		releasePlayer();
		if ( playlist == null || playlist.size() == 0 )
		{
			setState( PlayerState.Stopped );
			return;
		}
		index = index == -1 ? 0 : index;
		if ( index != playlist.getCurrentIndex() )
		{
			// The saved position belongs to the track that was current.
			playlist.position = 0;
		}
		playlist.setCurrentIndex( index );
		currentItem = playlist.getCurrentItem();
		if ( currentItem == null )
		{
			setState( PlayerState.Stopped );
			return;
		}
		setTrackTitle( currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri );
		broadcastManager.sendBroadcast( broadcast( "TRACK_CHANGED" ) );
		player = new MediaPlayer();
		player.setAudioStreamType( AudioManager.STREAM_MUSIC );
		player.setOnPreparedListener( this );
		player.setOnCompletionListener( this );
		player.setOnErrorListener( this );
		try
		{
			if ( currentItem.isAsset() )
			{
				// The asset path is relative to the playlist's folder: folder "songs" and uri
				// "a.mp3" give "songs/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd( playlist.folder + "/" + currentItem.uri );
				player.setDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength() );
				// setDataSource has taken what it needs from the descriptor, so it can be closed
				// here.
				fd.close();
			}
			else
			{
				player.setDataSource( currentItem.uri );
			}
			setState( PlayerState.Preparing );
			// Either onPrepared or onError follows.
			player.prepareAsync();
		}
		catch ( IOException | RuntimeException e )
		{
			e.printStackTrace();
			// Routed through onError so a failure here counts toward errorCount and moves on to
			// the next track.
			onError( player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0 );
		}
	}

	@Override
	public void onPrepared( MediaPlayer mp )
	{
		prepared = true;
		errorCount = 0;
		// Live streams are never seeked.
		if ( resuming && playlist != null && playlist.position > 0 && !isStreaming() )
		{
			mp.seekTo( playlist.position );
		}
		resuming = true;
		mp.start();
		setState( PlayerState.Playing );
	}

	@Override
	public void onCompletion( MediaPlayer mp )
	{
		if ( playlist != null )
		{
			playlist.position = 0;
			playlist.next( Playlist.AdvanceReason.TRACK_COMPLETED );
		}
		// A current index of -1 after next() means there is no track to go on with.
		if ( playlist == null || playlist.getCurrentIndex() == -1 )
		{
			stop();
		}
		else
		{
			play( playlist.getCurrentIndex() );
		}
	}

	/**
	 * Reports the error and tries the next track, until every track of the playlist failed.
	 */
	@Override
	public boolean onError( MediaPlayer mp, int what, int extra )
	{
		// Reset on every successful prepare and on hand-over. With 3 tracks, the third failure in
		// a row stops trying. play() can call back into onError, but that nesting is bounded by
		// the playlist's size.
		errorCount++;
		String name = currentItem != null ? ( currentItem.title != null ? currentItem.title : currentItem.uri ) : "";
		releasePlayer();
		setState( PlayerState.Stopped );
		sendError( getString( R.string.audio_service_error_playing, name ) );
		if ( playlist != null && errorCount < playlist.size() )
		{
			playlist.position = 0;
			playlist.next( Playlist.AdvanceReason.MANUAL );
			play( playlist.getCurrentIndex() );
		}
		// true marks the error as handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void pause()
	{
		if ( state == PlayerState.Playing )
		{
			player.pause();
			if ( playlist != null )
			{
				// onPrepared seeks back to this position when the track is played again.
				playlist.position = player.getCurrentPosition();
			}
			setState( PlayerState.Paused );
		}
	}

	private void stop()
	{
		releasePlayer();
		if ( playlist != null )
		{
			playlist.position = 0;
		}
		setState( PlayerState.Stopped );
		// Bound screens keep the service alive after stopSelf.
		stopSelf();
	}

	private void releasePlayer()
	{
		// The position loop stops before the player goes away.
		handler.removeCallbacks( positionUpdater );
		if ( player != null )
		{
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState( PlayerState newState )
	{
		state = newState;
		if ( playlist != null )
		{
			// Mirrors the state into the playlist, so it travels with the playlist.
			playlist.playerState = newState;
		}
		Intent intent = broadcast( "STATE_CHANGED" );
		intent.putExtra( PREFIX + "extra.STATE", newState.name() );
		intent.putExtra( PREFIX + "extra.PLAYER_TYPE", playerType );
		broadcastManager.sendBroadcast( intent );
		if ( newState == PlayerState.Playing )
		{
			handler.removeCallbacks( positionUpdater );
			handler.post( positionUpdater );
		}
	}

	private void setTrackTitle( String title )
	{
		trackTitle = title;
		Intent intent = broadcast( "NOW_PLAYING_TEXT_CHANGED" );
		intent.putExtra( PREFIX + "extra.NOW_PLAYING_TEXT", title );
		broadcastManager.sendBroadcast( intent );
	}

	private void sendPosition( int millis )
	{
		Intent intent = broadcast( "POSITION_CHANGED" );
		intent.putExtra( PREFIX + "extra.SEEK_POSITION", millis );
		broadcastManager.sendBroadcast( intent );
	}

	private void sendError( String message )
	{
		Intent intent = broadcast( "ERROR" );
		intent.putExtra( PREFIX + "extra.ERROR_MESSAGE", message );
		broadcastManager.sendBroadcast( intent );
	}

	private static Intent broadcast( String name )
	{
		Intent intent = new Intent( PREFIX + "broadcast." + name );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		return intent;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		if ( managerReceiver != null )
		{
			broadcastManager.unregisterReceiver( managerReceiver );
		}
		if ( instance == this )
		{
			instance = null;
		}
		super.onDestroy();
	}

	public String getTrackTitle()
	{
		return trackTitle;
	}

	public PlayerState getState()
	{
		return state;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist( Playlist playlist )
	{
		this.playlist = playlist;
	}

	/**
	 * false: the next track starts at its beginning, not at the playlist's saved position.
	 */
	public void setResuming( boolean resuming )
	{
		this.resuming = resuming;
	}

	public boolean isTrackLoaded()
	{
		// prepared is cleared in releasePlayer, so this is true only between onPrepared and
		// release.
		return player != null && prepared;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isStopped()
	{
		return state == PlayerState.Stopped;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	public boolean isStreaming()
	{
		return currentItem != null && currentItem.type.isLiveStream();
	}

	/** Milliseconds into the track, -1 when unknown. */
	public int getPosition()
	{
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	/** The track's length in ms, -1 when unknown (as for a live stream). */
	public int getDuration()
	{
		return isTrackLoaded() && !isStreaming() ? player.getDuration() : -1;
	}

	public void seekTo( int millis )
	{
		if ( isTrackLoaded() )
		{
			player.seekTo( millis );
			sendPosition( millis );
		}
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode( Playlist.RepeatMode repeatMode )
	{
		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}
}
