/*
 * Drives a screen that lists audio tracks and offers play, pause, previous, next, shuffle and
 * repeat controls over a bound AudioService. The playlist comes either straight from resource
 * arrays in onCreate or from Audio543663_PlaylistManager. That manager is asked to load, expand or
 * save the playlist and answers with local broadcasts, which PlaylistManagerReceiver turns into a
 * new playlist, a synced service and a redrawn list. AudioServiceReceiver and the one-second
 * progressUpdater keep the seek bar, times, title and play/pause buttons in step with the service,
 * but only while the service holds this screen's playlist. Long-press menus open a track-info
 * dialog, share text, start cache actions, or run a permission chain that ends in
 * SetRingtoneService. onStart binds the service and registers three receivers, and onStop undoes
 * each of those steps.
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
 * The activity is its own button click listener and its own adapter callback target. Row taps
 * arrive in onItemClick, row long-presses arrive in onCreateContextMenu, and every control button
 * arrives in onClick, told apart by view id.
 */
public class Audio543663
    extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener
{
  private static boolean showTrackDetails = true;
  /**
   * Static, so every instance of this activity shares one helper; in this class only
   * isParentReachable uses it.
   */
  private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
  /**
   * Holds the swatch colour last applied to the controls bar by onToolbarSwatchReady.
   */
  private int controlsBackgroundColor;
  /**
   * Mirrors the text last passed to setTrackTitle, even when the title view is missing. It is
   * saved as "StatusText" and compared against the no_track string to decide whether a service
   * title may replace it.
   */
  private String statusText;
  private SetRingtoneReceiver setRingtoneReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * The trackInfo fields hold the contents of dialog 2 between showTrackInfo and onPrepareDialog.
   * They are saved and restored so a recreated activity can refill an open info dialog.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoShoutcast;
  String trackInfoDescription;
  String trackInfoAlbum;
  String trackInfoYear;
  /**
   * Tints the shuffle button to match the mode and returns quietly when the layout has no such
   * button. For SHUFFLE only the tint changes, so the drawable set earlier stays.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode sm)
  {
    ImageButton ibShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (ibShuffle == null)
      return;

    switch (sm)
    {
    case SEQUENTIAL:
      ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      ibShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      break;
    case SHUFFLE:
      ibShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      break;
    default:
      ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      ibShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      break;
    }
  }

  /**
   * Applies the mode to the activity playlist and to the service's playlist, redraws the
   * indicator, then persists the mode. getShuffleMode reads the persisted value before any other
   * source, so the stored value is what later calls see.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    // The service may hold a different Playlist object from the activity, so its copy gets the
    // mode separately.
    if (audioService != null)
    {
      Playlist audioPlaylist = audioService.getPlaylist();
      if (audioPlaylist != null)
      {
        audioPlaylist.shuffleMode = shuffleMode;
        // The service copy is reshuffled only when there is no activity playlist or hasSameOrder
        // reports that the two lists differ. A list that the service shares with the activity is
        // therefore not shuffled a second time.
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist)))
          audioPlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // The enum name is stored and parsed back with valueOf in loadSavedShuffleMode, so
        // renaming a ShuffleMode constant would make reading an old stored value throw.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    // A null or empty message keeps the change silent; the options-menu path passes null.
    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }

  /**
   * ONE_TRACK gets its own repeat-one drawable. OFF and ALL_TRACKS share the plain repeat drawable
   * and differ only by tint (inactive versus active).
   */
  private void updateRepeatIndicator(Playlist.RepeatMode rm)
  {
    ImageView ivRepeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (ivRepeat == null)
      return;

    switch (rm)
    {
    case OFF:
      ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      break;
    case ALL_TRACKS:
      ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      ivRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
      // This SRC_IN filter replaces the one set on the previous line, so activeColor is the tint
      // that remains.
      ivRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      break;
    case ONE_TRACK:
      ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
      ivRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      break;
    default:
      ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      break;
    }
  }

  /**
   * The service receives the mode through its setter and the activity playlist through its field.
   * The mode is stored under "REPEAT_MODE", which getRepeatMode reads first.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);

    if (playlist != null)
      playlist.repeatMode = repeatMode;

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }

  /**
   * Both buttons report to the same listener, which tells them apart by the which argument.
   * Dismissing with back or outside touch fires neither button, only cancelListener, so callers
   * reset their pending state in both places.
   */
  private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Pause is shown only when playing and the service holds this activity's playlist; otherwise
   * play is shown. Exactly one of the two buttons ends up visible. For example, if the service is
   * playing a list from another screen, this screen shows play.
   */
  private void updatePlayPauseButtons(final boolean playing)
  {
    // Buttons are looked up lazily and cached, because this can run from a broadcast before or
    // after onCreate wired them.
    final boolean showPause = playing && isPlaylistInService();

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);

    if (playButton != null)
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);

    if (pauseButton != null)
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
  }

  /**
   * Returns true for any non-null uri that differs from lastBadHtml, and false for null or a
   * repeat of it. onPrepareDialog uses it to decide whether a live stream's info is fetched again.
   */
  private boolean isNewBadHtml(final String html)
  {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Caches the view on first use. Only a null field triggers a new lookup.
   */
  private void setCurrentTimeText(String time)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(time);
  }

  private void setTotalTimeText(String time)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);

    if (totalTimeView != null)
      totalTimeView.setText(time);
  }

  /**
   * statusText is updated before the view check, so the text survives into onSaveInstanceState
   * even when the title view is absent.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null)
        trackTitleView = (TextView)findViewById(R.id.track_title);

    if (trackTitleView != null)
        trackTitleView.setText(title);
  }

  /**
   * Request code waiting for a permission answer (one of the three *_PERMISSION_CODE values), or
   * -1 when nothing is pending. It is always set and cleared together with pendingTrackIndex.
   */
  private int pendingRequestCode = -1;
  /**
   * First stage of the ringtone permission chain when the system write-settings toggle is off. It
   * stores the code and track, asks the user, and opens the settings screen with request code 50.
   * onActivityResult then resumes with requestPermissionAndSet if the toggle is on.
   */
  private void requestWriteSettingsAndSet(int requestCode, int trackIndex)
  {
    // Stored before the dialog so the values outlive this call and reach onActivityResult.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI tells the settings screen which app's toggle to show.
                permissionsIntent.setData(Uri.parse("package:com.mivorio.dev546104.app985079"));
                startActivityForResult(permissionsIntent, 50);
                break;
              default:
                // Declining or cancelling drops the pending request, so a later onActivityResult
                // for code 50 finds -1 and does nothing.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  /**
   * Track position awaiting a permission result, or -1. It is an index into playlist, read back
   * when the permission or settings answer arrives.
   */
  private int pendingTrackIndex = -1;
  /**
   * The track index is kept in pendingTrackIndex, and onRequestPermissionsResult reads it as
   * an index.
   */
  private void requestPermissionAndSet(int requestCode, int trackIndex)
  {
    // Second stage: the storage permission. If it is already granted, the ringtone is set at once.
    // Otherwise the system prompt is shown, with an explanatory dialog first when Android asks for
    // a rationale, and the answer arrives in onRequestPermissionsResult keyed by the request code.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                switch (which)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Reads pendingRequestCode at click time, which still holds the code stored
                    // above, so the result returns under that code.
                    ActivityCompat.requestPermissions(Audio543663.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else
    {
      // pendingRequestCode was just set to requestCode. A code outside the three cases sets
      // nothing, but the pending values are still cleared below.
      switch (pendingRequestCode)
      {
        case RINGTONE_PERMISSION_CODE:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_PERMISSION_CODE:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_PERMISSION_CODE:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
 }

  /**
   * These codes double as permission request codes. Keep them distinct from codes the superclass
   * handles, since unmatched results are passed on to super.
   */
  private static final int RINGTONE_PERMISSION_CODE = 1;
  private static final int NOTIFICATION_PERMISSION_CODE = 2;
  private static final int ALARM_PERMISSION_CODE = 3;
  /**
   * Each enable flag starts true and nothing in this class assigns it again. The matching
   * context-menu entries depend only on their other checks.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareActionShown = true;

  /**
   * One Toast is kept and reused, so rapid toggles replace the visible text instead of queueing
   * several toasts.
   */
  private Toast toast = null;
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A primaryColor of -1 means the active colour is taken from the toolbar theme attribute.
   * onCreate passes -1, and onToolbarSwatchReady passes the swatch text colour.
   */
  private void applyToolbarTheme(int primaryColor)
  {
    if (primaryColor == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
    }
    else
      activeColor = primaryColor;

    // Without a resolvable toolbar theme the inactive colour stays equal to the active one, so
    // both indicator states look the same.
    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);

    ImageView ivPlay = (ImageView)findViewById(R.id.play);
    if (ivPlay != null)
      ivPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    ImageView ivPause = (ImageView)findViewById(R.id.pause);
    if (ivPause != null)
      ivPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    TextView tvTitle = (TextView)findViewById(R.id.track_title);
    if (tvTitle != null)
        tvTitle.setTextColor(activeColor);

    TextView tvCurrentTime = (TextView)findViewById(R.id.time_current);
    if (tvCurrentTime != null)
        tvCurrentTime.setTextColor(activeColor);

    ImageView ivPrev = (ImageView)findViewById(R.id.prev);
    if (ivPrev != null)
      ivPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    ImageView ivNext = (ImageView)findViewById(R.id.next);
    if (ivNext != null)
      ivNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    // The shuffle and repeat indicators are set to the inactive tint here. They only show their
    // real state after updateShuffleIndicator and updateRepeatIndicator run again, as
    // onServiceConnected does.
    ImageView ivShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (ivShuffle != null)
        ivShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    ImageView ivRepeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (ivRepeat != null)
        ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    TextView tvTotalTime = (TextView)findViewById(R.id.time_total);
    if (tvTotalTime != null)
        tvTotalTime.setTextColor(activeColor);
  }

  /**
   * Runs its checks in order: external storage mounted, playlist present, index valid, not a live
   * stream, and telephony present when the type is a phone ringtone. The first failure shows a
   * long toast naming the sound type. Only when all checks pass is the item handed to
   * SetRingtoneService as a started service.
   */
  private void setAsRingtone(int trackNum, int ringtoneType)
  {
    if (!isExternalStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null)
    {
      AudioItem item = null;
      // An out-of-range position leaves item null, which gives the could-not-get-item toast rather
      // than an exception.
      if (playlist.isValidIndex(trackNum))
        item = playlist.getItem(trackNum);

      if (item != null)
      {
        if (item.type.isLiveStream())
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        else
        {
          // Only the phone ringtone type needs telephony; notification and alarm sounds are
          // allowed on devices without it.
          if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          else
          {
            // The item, the playlist folder and the RingtoneManager type travel as extras.
            // SetRingtoneService reports back through the RINGTONE_SET and ERROR broadcasts
            // registered in onStart.
            Intent svcIntent = new Intent(this, SetRingtoneService.class);
            svcIntent.putExtra("com.mivorio.dev546104.app985079.SetRingtoneService.AUDIO_ITEM", item);
            svcIntent.putExtra("com.mivorio.dev546104.app985079.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            svcIntent.putExtra("com.mivorio.dev546104.app985079.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(svcIntent);
          }
        }
      }
      else
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  }

  /**
   * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
   * any other value. The callers in this class only pass those three.
   */
  private String getSoundTypeLabel(int ringtoneType)
  {
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }

    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
  }

  /**
   * Whether the track arrays describe a playlist that needs expanding. It gates the load, save and
   * restart paths and survives recreation as "PlaylistIsExpandable".
   */
  private boolean playlistExpandable;

  /**
   * Rebuilds the playlist through the manager. The manager receives an empty skeleton carrying
   * name, load mode, the persisted modes and the owner class. The EXPAND action carries the four
   * resource-array ids and asks for a save afterwards. The reply arrives as PLAYLIST_EXPANDED, or
   * as ERROR with ERROR_EXPANDING, and both stop the spinner started at the end.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543663_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Audio543663/playlist_5";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClass = getClass().getName();

    // The skeleton is published through the manager's static slot. PlaylistManagerReceiver reads
    // the result back from that slot with getCurrentPlaylist.
    Audio543663_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543663_track_files);
    intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543663_track_titles);
    intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543663_track_descriptions);
    intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543663_track_types);
    intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", "Audio543663_playlist.json");
    intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // If the options menu does not exist yet, startRefreshSpinner only records the request, and
    // onCreateOptionsMenu replays it.
    startRefreshSpinner();
  }

  /**
   * Asks the manager to load the saved JSON file, passing the maximum age in milliseconds. The
   * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
   * onCreate and onRestart pass 86400000, that is 24 × 60 × 60 × 1000, one day.
   */
  private void loadPlaylist(long maxAgeMilliSecs)
  {
    Intent intent = new Intent("com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.action.LOAD", null, this, Audio543663_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", "Audio543663_playlist.json");
    intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  /**
   * Clears the pending-fetch state at once, then posts the dialog work to handler so it runs on
   * the thread that created the activity even when called from a background callback.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult result)
  {
    pendingTrackItem = null;
    trackInfoTask = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // Dismisses the progress dialog (id 3) before showing the info dialog (id 2).
          removeDialog(3);

          String text = "";
          // With no result, or the DownloadResult.none() marker, only the item title is used and
          // the stream status text stays empty, so onPrepareDialog hides that section.
          if (result == null || result == DownloadResult.none())
            trackInfoTitle = item.title;
          else
          {
            String lineSeparator = System.getProperty("line.separator");

            // The song title goes after a blank line. For example, item title "Morning Mix" and
            // song "Track A" give "Morning Mix", an empty line, then "Track A".
            if (result.getSongTitle().length() > 0)
              trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            else
              trackInfoTitle = item.title;

            // Builds five lines: online or offline, current and unique listeners, peak, maximum,
            // and bitrate, joined with the platform line separator. online is treated as a flag
            // where any non-zero value means online.
            text = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, result.bitrate);
          }

          trackInfoShoutcast = text;
          // Artist, album and year are blanked so onPrepareDialog hides those three sections for
          // this dialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // The scroll offset is reset so fresh info opens at the top. onSaveInstanceState
          // overwrites it only while the dialog is shown.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Group ids compared in onContextItemSelected; each menu item's own id carries the track
   * position. onCreateContextMenu here adds only the info, ringtone, notification, alarm and share
   * groups.
   */
  private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
  private static final int CONTEXT_MENU_CACHE = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_PLAY = 14;
  private static final int PLAY_OPTIONS_GROUP = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_REPLAY = 18;
  private static final int CONTEXT_MENU_DELETE_FILE = 19;

  /**
   * These alias menu resource ids so onPrepareOptionsMenu can map a RepeatMode to the radio item
   * to check.
   */
  private static final int OPTIONS_REPEAT_MODE_ALL = R.id.repeat_mode_all;
  private static final int OPTIONS_REPEAT_MODE_SINGLE = R.id.repeat_mode_single;
  private static final int OPTIONS_REPEAT_MODE_OFF = R.id.repeat_mode_off;

  /**
   * Kept apart from the 11–19 values so one switch on the group id can tell every group apart.
   */
  private static final int CONTEXT_MENU_PLAYLIST_INFO = 6;
  private static final int RINGTONE_OPTIONS_MENU_GROUP = 1;
  private static final int NOTIFICATION_OPTIONS_MENU_GROUP = 2;
  private static final int ALARM_OPTIONS_MENU_GROUP = 3;
  private static final int SHARE_OPTIONS_MENU_GROUP = 4;

  /**
   * Created during construction on the thread that builds the activity, so runnables posted to it
   * run on the UI thread.
   */
  private final Handler handler = new Handler();
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private View trackInfoView;
  /**
   * Vertical offset of the info dialog's scroll view, restored by a post in onPrepareDialog.
   */
  int trackInfoScrollY;
  private AudioService audioService;
  /**
   * serviceBound is true only between onServiceConnected and a disconnect or unbind.
   * serviceBindRequested covers the gap after bindService, so onStart does not bind twice and
   * onStop unbinds in either state.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private AudioServiceReceiver audioServiceReceiver;
  private Playlist playlist;
  /**
   * The item whose info is being fetched. It is saved as "GettingTrackInfo", and a non-null value
   * on restore makes dialog 3 restart the fetch.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info fetch, cancelled by onDestroy and by cancelling the progress dialog.
   */
  AsyncPlaylistTask trackInfoTask;
  /**
   * Compared by isNewBadHtml and carried across recreation under the key "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True from showTrackInfo until the info dialog's OK or cancel. onPrepareDialog only fills the
   * dialog while it is set.
   */
  boolean showingTrackInfo;
  /**
   * refreshMenuItem exists only when needRefreshAction is set. startProgressWhenReady remembers a
   * spinner request made before the menu was created.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  /**
   * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
   */
  private boolean retainingInstance;
  /**
   * Track to play automatically, or -1. It is taken from the "AutoPlayTrack" extra on first
   * launch, consumed once by refreshList or onServiceConnected, then reset to -1.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Icon resource whose label AppResources gives as the share text fallback; it is resolved once
   * in onCreate.
   */
  int fallbackIconRes = -1;
  private CacheSyncTask cacheSyncTask;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Evaluates to "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Formats a share line as the title plus a bracketed detail list, then an optional share URL,
   * wrapped in the listening_to string. For example, title "Blue", album "Sky", no artist and year
   * "1999" give "Blue (Sky, 1999)". An item without a title falls back to its uri, and a null item
   * leaves the inner text empty.
   */
  private String buildTrackTitle(AudioItem item)
  {
    String trackTitle = "";
    if (item != null)
    {
      if (item.title != null && item.title.length() > 0)
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = album != null && album.length() > 0, hasArtist = artist != null && artist.length() > 0, hasYear = year != null && year.length() > 0;
        // Details keep the order album, artist, year, skip missing parts, and are joined by ", ".
        // Artist "Ann" alone gives "(Ann)".
        if (hasAlbum || hasArtist || hasYear)
        {
          String details = "";
          if (hasAlbum)
          {
            details += album;
            if (hasArtist)
              details += ", " + artist;

            if (hasYear)
              details += ", " + year;
          }
          else if (hasArtist)
          {
            details += artist;
            if (hasYear)
              details += ", " + year;
          }
          else if (hasYear)
          {
            details += year;
          }

          trackTitle = item.title + " (" + details + ")";
        }
        else
          trackTitle = item.title;

        // The uri is appended after a space only when the item reports a share URL.
        if (item.hasShareUrl())
          trackTitle = (trackTitle.length() > 0 ? (trackTitle + " ") : "") + item.uri;
      }
      else if (item.uri != null && item.uri.length() > 0)
      {
        trackTitle = item.uri;
      }
    }

    return getString(R.string.listening_to, trackTitle);
  }

  /**
   * super.onCreate comes first because it installs the layout through the setContentView hook. The
   * rest of this method inflates the controls, wires the buttons, restores saved state, chooses
   * how the playlist is obtained and finally applies the theme colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio543663_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout file instead of taking one
      // from the stub, which is the id onToolbarSwatchReady later looks up.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null)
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

    ImageButton ibPrev = (ImageButton)findViewById(R.id.prev);
    if (ibPrev != null)
      ibPrev.setOnClickListener(this);

    ImageButton ibNext = (ImageButton)findViewById(R.id.next);
    if (ibNext != null)
      ibNext.setOnClickListener(this);

    ImageButton ibShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (ibShuffle != null)
      ibShuffle.setOnClickListener(this);

    ImageButton ivRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
    if (ivRepeat != null)
      ivRepeat.setOnClickListener(this);

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // The layout must contain R.id.recycler; unlike the buttons, this lookup is used without a
    // null check.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (fallbackIconRes == -1)
      fallbackIconRes = AppResources.getIconResId(this);

    // This local shadows the field. Together with gettingTrackInfo it chooses the load age below.
    boolean showingTrackInfo = false;
    boolean gettingTrackInfo = false;

    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // A saved item means a track-info fetch was running when the old instance went away.
      // Restoring pendingTrackItem lets dialog 3, when redisplayed, start it again.
      AudioItem gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null)
      {
        gettingTrackInfo = true;
        pendingTrackItem = gettingTrackInfoItem;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Pushes the restored text back into the title view, which a new instance starts without.
      if (statusText != null)
        setTrackTitle(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      // A fresh launch reads the intent. A recreation reads the saved value instead, so a track
      // already auto-played (saved as -1) does not start again.
      autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : savedInstanceState.getInt("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;
    // When the manager is already loading or expanding, no second request is sent; the pending
    // request's broadcast will deliver the playlist.
    if (!Audio543663_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio543663_track_types, R.array.Audio543663_track_files);
      if (playlistExpandable)
      {
        // Playlist is not loaded and it's expandable, so we want a refresh spinner
        needRefreshAction = true;

        // Passes 86400000 ms (one day) normally, but 0 when a track-info dialog is open or being
        // fetched.
        loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
      }
      else
      {
        // Playlist is not loaded and it's not expandable, so we can just load it right now.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The non-expandable path builds the playlist synchronously from the four arrays and shows
        // it immediately, with no manager round trip.
        builder.name = "Audio543663/playlist_5";
        Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio543663_track_files,
            R.array.Audio543663_track_titles,
            R.array.Audio543663_track_descriptions,
            R.array.Audio543663_track_types);
        resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClass = getClass().getName();
        playlist = resourceBuilder.build();

        refreshList();
      }
    }
    else
    {
      // Set expandability and needRefreshAction if the instance is not being re-instantiated.
      if (savedInstanceState == null)
        playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio543663_track_types, R.array.Audio543663_track_files);

      // The spinner is restarted for an expansion still running from before. If the menu is not
      // created yet this only sets startProgressWhenReady.
      if (Audio543663_PlaylistManager.isExpanding(this))
        startRefreshSpinner();
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Stores the display rotation at creation in lastRotation.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();

    // -1 makes applyToolbarTheme take its colours from the toolbar theme until a swatch arrives.
    applyToolbarTheme(-1);
  }

  /**
   * Sets the flag before delegating. onPause clears it again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Refills the content ad slot when the superclass reports a delayed ad load, using the same
   * container as onCreate.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  private int lastRotation = -1;

  /**
   * Hook for the superclass. audio_main must provide the ids looked up throughout this class, such
   * as recycler, music_controls and seekbar.
   */
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Parent class names come from the activity_000_classes array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio543663_activity_title);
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
  protected boolean isParentReachable()
  {
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Only code 50, the settings screen, is handled here. Everything is still passed on to super
   * afterwards.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code of the write-settings screen.
    if (requestCode == 50)
    {
      // The toggle itself is rechecked instead of trusting resultCode. If it is still off, the
      // pending request is dropped.
      if (canWriteSettings())
      {
        // Both values must still be set; a cancel in the meantime has reset them to -1, and then
        // nothing resumes.
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          requestPermissionAndSet(pendingRequestCode, pendingTrackIndex);
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Continues the ringtone chain when the storage prompt answers. An empty grantResults, as in an
   * interrupted request, counts as denial. Codes other than the three are passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case RINGTONE_PERMISSION_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case NOTIFICATION_PERMISSION_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case ALARM_PERMISSION_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending values are cleared after every result, including codes handled by super.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Only expandable playlists are refreshed on restart. An EXPANDED status starts a new expansion
   * and returns. SAVED reloads the file with a one-day age limit. Any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdHelper.handleRestart();
      PlaylistStatus status = Audio543663_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  /**
   * A swatch of -1 means there is no swatch, so the controls bar keeps its background. textColor
   * still goes through applyToolbarTheme, where -1 again means the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    if (swatchColor != -1)
    {
      controlsBackgroundColor = swatchColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(controlsBackgroundColor);
    }

    applyToolbarTheme(textColor);
  }

  /**
   * The first call creates the adapter; later calls swap its playlist so scroll position and view
   * holders stay. The saved scroll row is restored next, then pending auto-play is handled.
   */
  private void refreshList()
  {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543663));
    else
    {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    restoreListScroll();

    if (playlist != null)
    {
      if (audioService != null)
      {
        // An auto-play index starts playback only when the service is stopped, or paused on a
        // different playlist. For example, a service paused on this same list keeps its paused
        // track and no auto-play happens, but the index is still consumed.
        if (autoPlayTrackIndex >= 0)
        {
          boolean isPlaylistSame = playlist.isSame(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame))
            playTrack(autoPlayTrackIndex);

          autoPlayTrackIndex = -1;
        }
        else if (autoPlayPending)
        {
          boolean isPlaylistSame = playlist.isSame(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame))
            playTrack(0);
        }

        // Reset only while a service is present. Without one, both auto-play values survive until
        // onServiceConnected.
        autoPlayPending = false;
      }
    }
  }

  /**
   * getPreferences is this activity's own preferences file, separate from the named file used by
   * getPrefs. A missing "listIndex" scrolls to row 0.
   */
  private void restoreListScroll()
  {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Records the first fully visible row, which restoreListScroll reads back. The player state name
   * and current index are stored next to it when a playlist exists.
   */
  private void saveListScroll()
  {
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION, when no row is fully visible, is stored as row 0.
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        final SharedPreferences.Editor e = prefs.edit();
        if (e != null)
        {
          e.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            e.putString("playerState", playlist.playerState.name());
            e.putInt("currentTrack", playlist.getCurrentIndex());
          }

          e.commit();
        }
      }
    }
  }

  private boolean autoPlayPending;

  /**
   * Reads the player type, binds the service once, and registers each receiver only while its
   * field is null, so a second onStart without onStop does not register twice. updatePlaybackUi
   * then shows the idle state until the service connects.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      // The flag is set before bindService so a repeated onStart before onServiceConnected skips
      // binding.
      Intent intent = new Intent("com.mivorio.dev546104.app985079.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev546104.app985079.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      // Each action AudioServiceReceiver tests for must be listed here; an action left out never
      // reaches it.
      final IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985079.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev546104.app985079.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev546104.app985079.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev546104.app985079.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev546104.app985079.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null)
    {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985079.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev546104.app985079.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null)
    {
      // Matches the five actions PlaylistManagerReceiver tests for.
      final IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    updatePlaybackUi();
  }

  /**
   * The seek bar is looked up again on every call because onStop clears the field. With this
   * playlist in the service, the bar is enabled with max set to the duration and progress to the
   * position. Otherwise the bar, times and title are reset to the idle state.
   */
  private void updatePlaybackUi()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlaylistInService())
      {

        seekBar.setEnabled(true);

        if (audioService.isTrackLoaded())
        {
          seekBar.setMax(audioService.getDuration());
          // The service title replaces the shown one only when the title view is not cached or the
          // text is empty or no_track. playTrack clears the cached view to force this rewrite.
          if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
            setTrackTitle(audioService.getTrackTitle());

          int seekPos = audioService.getPosition();
          String text;
          // A position of -1 shows as 0:00 with the bar at 0.
          if (seekPos != -1)
          {
            seekBar.setProgress(seekPos);
            text = TimeFormat.format(seekPos);
          }
          else
          {
            seekBar.setProgress(0);
            text = "0:00";
          }

          setCurrentTimeText(text);

          int duration = audioService.getDuration();
          text = duration != -1 ? TimeFormat.format(duration) : "0:00";
          setTotalTimeText(text);

          // Starts the once-a-second progressUpdater chain, which keeps rescheduling itself only
          // while the service plays.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
          seekBar.setProgress(0);

        // The listener is replaced on every call. Only user drags seek, and only when the service
        // holds this playlist, but the time label follows the drag in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              if (isPlaylistInService())
                audioService.seekTo(progress);

              String text = TimeFormat.format(progress);
              setCurrentTimeText(text);
            }
          }

          @Override
          public void onStartTrackingTouch(android.widget.SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(android.widget.SeekBar seekBar)
          {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        // No service, or a service playing a different list: everything shows the idle state and
        // the list is redrawn so rows drop their playing marks.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));

        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves the scroll row on every pause, so the next refreshList returns the user to the same row.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListScroll();
    retainingInstance = false;
  }

  /**
   * The keys written here must match the ones onCreate reads.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt("AutoPlayTrack", autoPlayTrackIndex);

    // No key is written when no fetch is pending, so onCreate's getParcelable returns null.
    if (pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The live scroll offset is read only while the info dialog shows. Otherwise the key is left
    // out and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. It then
   * cancels the cache task, unbinds, unregisters all three receivers and drops the cached views so
   * the next onStart looks them up again.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Audio543663_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || serviceBindRequested)
    {
      // Unbinds even when only a bind was requested, because bindService already registered the
      // connection.
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Clearing these also ends the progressUpdater chain, which returns early once seekBar is
    // null.
    trackTitleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  /**
   * Publishes the current playlist in the manager's static slot and then sends SAVE with the file
   * name. The PLAYLIST_SAVED reply needs no handling here.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.action.SAVE", null, this, Audio543663_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.FILENAME", "Audio543663_playlist.json");
    Audio543663_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public void onDestroy()
  {
    // The info fetch is cancelled before super, so its callback does not try to show dialogs for a
    // dying activity. Unbinding is left to onStop.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Creates the managed dialogs. Id 2 is the track-info dialog, whose inflated view is kept in
   * trackInfoView for onPrepareDialog and onSaveInstanceState. Id 3 is the indeterminate progress
   * dialog shown while info is fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        Dialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops saving the
              // dialog's scroll.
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
          })
          .create();

        dialog = dlg;
        break;
      case 3: // DIALOG_TRACK_INFO_PROGRESS
        ProgressDialog pdlg = new ProgressDialog(this);
        dialog = pdlg;
        pdlg.setMessage(getString(R.string.getting_track_info));
        pdlg.setIndeterminate(true);
        pdlg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling the progress dialog stops the fetch and forgets the item, so a recreated
            // activity does not restart it.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Managed dialogs are reused, and this runs before each showing. For id 2 it refills the five
   * sections. For id 3 it starts the fetch whose progress the dialog shows.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case 2:
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView tvTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (tvTitle != null)
          {
            String text;
            // An empty or missing title falls back to the track_has_no_title string.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
              text = trackInfoTitle;
            else
              text = getString(R.string.track_has_no_title);

            tvTitle.setText(text);
          }

          View vHeading = trackInfoView.findViewById(R.id.artist_heading);
          View vLine = trackInfoView.findViewById(R.id.artist_line);
          TextView tvArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
          // Each section (artist, album, year, stream status, description) shows its heading,
          // divider and text only for non-empty text; otherwise all three views are set to GONE.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (vHeading != null)
              vHeading.setVisibility(View.VISIBLE);

            if (vLine != null)
              vLine.setVisibility(View.VISIBLE);

            if (tvArtist != null)
            {
              tvArtist.setText(trackInfoArtist);
              tvArtist.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (vHeading != null)
              vHeading.setVisibility(View.GONE);

            if (vLine != null)
              vLine.setVisibility(View.GONE);

            if (tvArtist != null)
              tvArtist.setVisibility(View.GONE);
          }

          vHeading = trackInfoView.findViewById(R.id.album_heading);
          vLine = trackInfoView.findViewById(R.id.album_line);
          TextView tvAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (vHeading != null)
              vHeading.setVisibility(View.VISIBLE);

            if (vLine != null)
              vLine.setVisibility(View.VISIBLE);

            if (tvAlbum != null)
            {
              tvAlbum.setText(trackInfoAlbum);
              tvAlbum.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (vHeading != null)
              vHeading.setVisibility(View.GONE);

            if (vLine != null)
              vLine.setVisibility(View.GONE);

            if (tvAlbum != null)
              tvAlbum.setVisibility(View.GONE);
          }

          vHeading = trackInfoView.findViewById(R.id.year_heading);
          vLine = trackInfoView.findViewById(R.id.year_line);
          TextView tvYear = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (vHeading != null)
              vHeading.setVisibility(View.VISIBLE);

            if (vLine != null)
              vLine.setVisibility(View.VISIBLE);

            if (tvYear != null)
            {
              tvYear.setText(trackInfoYear);
              tvYear.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (vHeading != null)
              vHeading.setVisibility(View.GONE);

            if (vLine != null)
              vLine.setVisibility(View.GONE);

            if (tvYear != null)
              tvYear.setVisibility(View.GONE);
          }

          vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          vLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView tvShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (vHeading != null)
              vHeading.setVisibility(View.VISIBLE);

            if (vLine != null)
              vLine.setVisibility(View.VISIBLE);

            if (tvShoutcast != null)
            {
              tvShoutcast.setText(trackInfoShoutcast);
              tvShoutcast.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (vHeading != null)
              vHeading.setVisibility(View.GONE);

            if (vLine != null)
              vLine.setVisibility(View.GONE);

            if (tvShoutcast != null)
              tvShoutcast.setVisibility(View.GONE);
          }

          vHeading = trackInfoView.findViewById(R.id.description_heading);
          vLine = trackInfoView.findViewById(R.id.description_line);
          TextView tvDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (vHeading != null)
              vHeading.setVisibility(View.VISIBLE);

            if (vLine != null)
              vLine.setVisibility(View.VISIBLE);

            if (tvDescription != null)
            {
              tvDescription.setText(trackInfoDescription);
              tvDescription.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // Posted so the scroll runs after layout, when the scroll view has its content
                // height.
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
            if (vHeading != null)
              vHeading.setVisibility(View.GONE);

            if (vLine != null)
              vLine.setVisibility(View.GONE);

            if (tvDescription != null)
              tvDescription.setVisibility(View.GONE);
          }
        }

        break;
      case 3: // DIALOG_TRACK_INFO_PROGRESS
        final AudioItem trackItem = pendingTrackItem;
        if (trackItem != null)
        {
          // Live streams are fetched with Downloader unless the uri equals lastBadHtml. In that
          // case the dialog opens with only the item's own fields.
          if (trackItem.type.isLiveStream())
          {
            if (isNewBadHtml(trackItem.uri))
            {
              pendingTrackItem = trackItem;
              Downloader task = new Downloader(new Audio543663_TrackInfoDownloadCallback(this, trackItem));
              trackInfoTask = task;
              task.execute(trackItem.uri);
            }
            else
              showTrackInfo(trackItem, DownloadResult.none());
          }
          else
          {
            pendingTrackItem = trackItem;

            Audio543663_TrackInfoLoadedCallback callback = new Audio543663_TrackInfoLoadedCallback(this, trackItem);

            // Assets are opened as file descriptors for AssetInfoTask. Other items go to
            // ShoutcastInfoTask with their uri. Both tasks get a callback built from this activity
            // and the item.
            if (trackItem.isAsset())
            {
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;

              try
              {
                String uri = trackItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                // A non-empty playlist folder prefixes the asset path. For example, folder
                // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                if (folder != null && !"".equals(folder))
                  uri = folder + "/" + uri;

                // openFd throws IOException for a missing asset; the catch below shows the info
                // from the item alone.
                task.execute(getAssets().openFd(uri));
              }
              catch (IOException e)
              {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;

                if (handler != null)
                  handler.post(new Audio543663_TrackInfoFallback(this, trackItem));
              }
            }
            else
            {
              AsyncPlaylistTask task = new ShoutcastInfoTask(callback);
              trackInfoTask = task;
              task.execute(trackItem.uri);
            }
          }
        }
        else
        {
          // Without a pending item there is nothing to fetch, so a runnable that reports failure
          // is posted instead.
          if (handler != null)
            handler.post(new Audio543663_UnableToGetTrackInfo(this));
        }

        break;
    }
  }

  /**
   * Moves the activity playlist's cursor, then looks the item up through the adapter. A null item
   * returns before the service is told anything. The playlist is handed to the service, its error
   * count and resume flag are reset, and PLAY is sent with the index.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);

    AudioItem item = null;
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    if (adapter != null)
      item = adapter.getItem(trackIndex);

    if (item == null)
      return;

    if (audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
      audioService.setResuming(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev546104.app985079.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Forces updatePlaybackUi to rewrite the title from the service for the new track.
      trackTitleView = null;

      // If the binding has dropped, the same PLAY intent is used to bind again; otherwise the UI
      // refreshes now.
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
      else
        updatePlaybackUi();
    }
  }

  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder is this app's LocalServiceBinder, and the service instance comes from its
      // serviceReference.
      audioService = (AudioService)((LocalServiceBinder)service).serviceReference.get();
      serviceBound = true;

      updatePlaybackUi();

      if (audioService != null)
      {
        // A connection to a paused service that holds this playlist starts the blinking time, as a
        // Paused broadcast would.
        if (isPlaylistInService())
        {
          AudioService.PlayerState playerState = audioService.getState();
          switch (playerState)
          {
            case Paused:
              if (blinkTimer != null)
                blinkTimer.start();

              break;
          }
        }
      }

      if (playlist != null && audioService != null)
      {
        Playlist audioPlaylist = audioService.getPlaylist();
        // A service with no list or an empty list adopts the activity's. When the two lists are
        // the same, the activity adopts the service's instance so both share one cursor and state.
        // A service playing some other list is left alone.
        if (audioPlaylist == null || audioPlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setResuming(false);
        }
        else if (playlist.isSame(audioPlaylist))
        {
          // Copy the audio service's playlist to the activity.
          playlist = audioPlaylist;
          // The adapter is pointed at the service's instance as well, so rows reflect the shared
          // state.
          audioService.errorCount = 0;
          audioService.setResuming(false);

          AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(audioPlaylist);
        }

        // Auto-play that refreshList could not run before binding happens here. Unlike
        // refreshList, it does not check whether the service is stopped or paused.
        if (autoPlayTrackIndex >= 0)
        {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // The indicators are redrawn from the persisted modes now that applyToolbarTheme's inactive
      // tint has been set.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());

    }

    // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      serviceBound = false;
    }
  };

  /**
   * On connect it selects the shared "audio_cache.dat" file and merges this screen's own cache
   * file into it. A disconnect forgets pendingCache.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      cacheService = (AudioCacheService)((LocalServiceBinder)service).serviceReference.get();
      cacheBound = true;

      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDeleteFile("Audio543663_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      pendingCache = null;
    }
  };



  /**
   * Each tick toggles the current-time view, producing a blinking time while paused. With
   * blinkVisible starting false, the first tick hides it. stopBlinking stops the timer and forces
   * the view visible.
   */
  private BlinkController blinkTimer = new BlinkController(new Runnable()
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
  private boolean blinkVisible = false;
  /**
   * Default until onStart reads the player type from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  private CacheListener pendingCache;
  private void stopBlinking()
  {
    if (blinkTimer != null && currentTimeView != null)
    {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Mirrors the service position once a second. The chain ends when the service stops playing, or
   * when audioService or seekBar is null, as after onStop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService == null)
        return;

      if (seekBar == null)
        return;

      int seekPos = audioService.getPosition();
      String text;
      if (seekPos != -1)
      {
        seekBar.setProgress(seekPos);
        text = TimeFormat.format(seekPos);
      }
      else
      {
        seekBar.setProgress(seekPos);
        text = "0:00";
      }

      setCurrentTimeText(text);

      // The runnable reschedules itself only while playing, so a pause ends the chain until
      // updatePlaybackUi starts it again.
      if (audioService.isPlaying())
        seekBar.postDelayed(this, 1000);
    }
  };

  @Override
  public void onItemClick(int index)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (index < 0)
      return;

    playTrack(index);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Every entry uses the row position as its item id, which onContextItemSelected reads back with
   * getItemId. Without a valid position the menu stays empty.
   */
  @Override
  public void onCreateContextMenu(ContextMenu contextMenu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(CONTEXT_MENU_PLAYLIST_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

      // The ringtone entry also needs telephony, which matches the check in setAsRingtone.
      if (ringtoneEnabled && hasPhoneService())
        contextMenu.add(RINGTONE_OPTIONS_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);

      if (notificationEnabled)
        contextMenu.add(NOTIFICATION_OPTIONS_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);

      if (alarmEnabled)
        contextMenu.add(ALARM_OPTIONS_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);

      if (shareEnabled)
        contextMenu.add(SHARE_OPTIONS_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * An item id of -1 goes straight to super. Otherwise the group id picks the action and the item
   * id is the track position. Every listed group returns true even when its checks let nothing
   * happen; unknown groups go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int id = menuItem.getItemId();

    AudioItem item;
    if (id == -1)
      return super.onContextItemSelected(menuItem);

    switch (menuItem.getGroupId())
    {
      case CONTEXT_MENU_PLAYLIST_INFO:
      if (playlist != null)
      {
        item = playlist.getItem(id);
        if (item != null)
        {
          pendingTrackItem = item;
          // Only the pending item is set here; onPrepareDialog for id 3 starts the fetch.
          showDialog(3);
        }
      }

      break;
      case RINGTONE_OPTIONS_MENU_GROUP:
      {
        if (!ringtoneEnabled)
          break;

        // With the write-settings toggle already on, the chain skips to the storage stage. For
        // example, on Android 6.0 or later with the toggle off, the order is: settings screen,
        // then onActivityResult, then requestPermissionAndSet, then the storage prompt, then
        // onRequestPermissionsResult, then setAsRingtone.
        if (canWriteSettings())
          requestPermissionAndSet(RINGTONE_PERMISSION_CODE, id);
        else
          requestWriteSettingsAndSet(RINGTONE_PERMISSION_CODE, id);
        break;
      }
      case NOTIFICATION_OPTIONS_MENU_GROUP:
      {
        if (!notificationEnabled)
          break;

        if (canWriteSettings())
          requestPermissionAndSet(NOTIFICATION_PERMISSION_CODE, id);
        else
          requestWriteSettingsAndSet(NOTIFICATION_PERMISSION_CODE, id);
        break;
      }
      case ALARM_OPTIONS_MENU_GROUP:
      {
        if (!alarmEnabled)
          break;

        if (canWriteSettings())
          requestPermissionAndSet(ALARM_PERMISSION_CODE, id);
        else
          requestWriteSettingsAndSet(ALARM_PERMISSION_CODE, id);
        break;
      }
      case SHARE_OPTIONS_MENU_GROUP:
      {
        if (!shareEnabled)
          break;

        Intent intent = null;
        if (playlist != null)
        {
          item = playlist.getItem(id);
          if (item != null)
          {
            // An empty text falls back to the app label from fallbackIconRes.
            String shareText = buildTrackTitle(item);
            if (shareText.length() == 0)
              shareText = getString(R.string.listening_to, AppResources.getLabel(this, fallbackIconRes));

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
          }
          else
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        if (intent != null)
          startActivity(intent);

        break;
      }
      case CONTEXT_MENU_CACHE_AND_PLAY:
      {
        if (playlist != null)
        {
          item = playlist.getItem(id);
          if (item != null && item.isRemote() && !item.type.isLiveStream())
          {
            // Only remote, non-live items can be cached. A PLAY intent for the service carries the
            // track, playlist id, manager prefix, title, and a PendingIntent that reloads the
            // saved playlist. It is wrapped in a PendingIntent that the cache download receives as
            // its autoplay intent.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = item.title;

            Intent player = new Intent("com.mivorio.dev546104.app985079.audio.action.PLAY", null, this, AudioService.class);
            player.putExtra("com.mivorio.dev546104.app985079.extra.TRACK_INDEX", id);
            player.putExtra("com.mivorio.dev546104.app985079.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
              player.putExtra("com.mivorio.dev546104.app985079.extra.PLAYLIST_ID", currentPlaylist.id);
            player.putExtra("com.mivorio.dev546104.app985079.extra.PLAYLIST_MANAGER_PREFIX", Audio543663_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              player.putExtra("com.mivorio.dev546104.app985079.extra.TITLE", title);
            Intent loadIntent = Audio543663_PlaylistManager.createLoadIntent(this, "Audio543663_playlist.json");
            // Each PendingIntent gets a RequestCodes.next() code. PendingIntent matching ignores
            // extras, so a shared code could make a later request for another track reuse an
            // earlier PLAY intent with its old TRACK_INDEX.
            player.putExtra("com.mivorio.dev546104.app985079.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, player, 0);
            if (pendingPlayIntent != null)
            {
              // When the cache service is bound it is called directly. Otherwise the DOWNLOAD
              // intent starts it with the same URI and autoplay intent.
              if (cacheService != null)
                cacheService.startDownload(item.uri, false, true, pendingPlayIntent);
              else
              {
                Intent intent = new Intent("com.mivorio.dev546104.app985079.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev546104.app985079.extra.FROM_URI", item.uri);
                intent.putExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                startService(intent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
            else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;
      }
      case CONTEXT_MENU_CACHE:
      {
        if (playlist != null)
        {
          item = playlist.getItem(id);
          if (item != null && item.isRemote() && !item.type.isLiveStream())
          {
            // When the cache service is not bound, the download is started through a service
            // intent with AUTOPLAY false; when bound, it is called directly.
            if (cacheService == null)
            {
              Intent intent = new Intent("com.mivorio.dev546104.app985079.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev546104.app985079.extra.FROM_URI", item.uri);
              intent.putExtra("com.mivorio.dev546104.app985079.extra.AUTOPLAY", false);
              startService(intent);
            }
            else
              cacheService.startDownload(item.uri);
          }
        }
        break;
      }
      case CONTEXT_MENU_CANCEL_DOWNLOAD:
      {
        if (playlist == null)
          break;

        // Cancelling needs the bound cache service; without it this does nothing.
        if (cacheService == null)
          break;

        item = playlist.getItem(id);
        if (item != null)
        {
          cacheService.cancelDownload(item.uri);
        }

        break;
      }
      case CONTEXT_MENU_DELETE_FILE:
      {
        if (playlist != null)
        {
          item = playlist.getItem(id);
          if (item != null)
          {
            // Deletion uses the same split as caching: a DELETE service intent when unbound, a
            // direct call when bound.
            if (cacheService == null)
            {
              Intent intent = new Intent("com.mivorio.dev546104.app985079.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev546104.app985079.extra.FROM_URI", item.uri);
              startService(intent);
            }
            else
              cacheService.deleteCachedFile(item.uri);
          }
        }
        break;
      }
      case PLAY_OPTIONS_GROUP:
      case CONTEXT_MENU_PLAY:
        playTrack(id);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case CONTEXT_MENU_PAUSE:
        boolean isSamePlaylist = audioService != null && playlist != null ? playlist.isSame(audioService.getPlaylist()) : false;
        // Pause and stop act only when the service plays this playlist and the chosen row is its
        // current track; otherwise the selection is ignored.
        if (audioService != null && playlist != null && isSamePlaylist && playlist.isCurrent(id))
        {
          audioService.errorCount = 0;
          audioService.setResuming(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case CONTEXT_MENU_STOP:
        isSamePlaylist = audioService != null && playlist != null ? playlist.isSame(audioService.getPlaylist()) : false;
        if (audioService != null && playlist != null && isSamePlaylist && playlist.isCurrent(id))
        {
          audioService.errorCount = 0;
          audioService.setResuming(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case CONTEXT_MENU_REPLAY:
        if (audioService != null && playlist != null)
        {
          isSamePlaylist = playlist.isSame(audioService.getPlaylist());
          boolean replaySeeked = false;
          // Replaying the current track seeks to 0. Whether or not it is current, a bound cache
          // service gets priority 0 for that uri, and the list is redrawn whenever either
          // happened.
          if (isSamePlaylist && playlist.isCurrent(id))
          {
            audioService.errorCount = 0;
            audioService.setResuming(false);
            audioService.seekTo(0);
            if (cacheService != null)
              cacheService.setItemPriority(playlist.getUri(id), 0);
            replaySeeked = true;
          }
          else if (cacheService != null)
          {
            cacheService.setItemPriority(playlist.getUri(id), 0);
            replaySeeked = true;
          }

          if (replaySeeked)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }

        break;
    default:
      return super.onContextItemSelected(menuItem);
    }

    return true;
  }

  /**
   * Runs each time the menu opens, checking the radio items that match the persisted modes. Any
   * shuffle mode other than SEQUENTIAL checks the "on" item.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleOptions = menu.findItem(R.id.shuffle_mode);
    if (shuffleOptions != null)
    {
      SubMenu subMenu = shuffleOptions.getSubMenu();
      if (subMenu != null)
      {
        Playlist.ShuffleMode sm = getShuffleMode();
        MenuItem shuffleModeItem = subMenu.findItem(sm == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleModeItem != null)
          shuffleModeItem.setChecked(true);
      }
    }
    MenuItem repeatOptions = menu.findItem(R.id.repeat_mode);
    if (repeatOptions != null)
    {
      SubMenu subMenu = repeatOptions.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode rm = getRepeatMode();
        // OFF, or any unlisted mode, checks the off item.
        int repeatResId = OPTIONS_REPEAT_MODE_OFF;
        switch (rm)
        {
          case ONE_TRACK:
            repeatResId = OPTIONS_REPEAT_MODE_SINGLE;
            break;
          case ALL_TRACKS:
            repeatResId = OPTIONS_REPEAT_MODE_ALL;
            break;
          default:
            break;
        }
        MenuItem repeatModeItem = subMenu.findItem(repeatResId);
        if (repeatModeItem != null)
          repeatModeItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Expands the action view when the menu item exists. Otherwise it records the request so
   * onCreateOptionsMenu can replay it.
   */
  private void startRefreshSpinner()
  {
    if (refreshMenuItem != null)
      MenuItemCompat.expandActionView(refreshMenuItem);

    // Becomes true only when there is no menu item to expand.
    startProgressWhenReady = refreshMenuItem == null;
  }

  private void stopRefreshSpinner()
  {
    if (refreshMenuItem != null)
      MenuItemCompat.collapseActionView(refreshMenuItem);

    startProgressWhenReady = false;
  }

  /**
   * The share action is pinned to the toolbar, or removed when shareActionShown is false. The
   * refresh item is kept only when needRefreshAction is set, and a spinner requested earlier is
   * started now that it exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionShown)
    {
      MenuItem item = menu.findItem(R.id.share);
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
      menu.removeItem(R.id.share);

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        startRefreshSpinner();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Finishes through the superclass's three-argument variant.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled = false;
    switch (menuItem.getItemId())
    {
      // Always answers with the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;

        break;
      case R.id.refresh:
      {
        // The scroll row is saved before the list is rebuilt, so refreshList can restore it
        // afterwards.
        saveListScroll();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;

        break;
      }
      // The repeat items act only with a playlist loaded; without one they stay unhandled and
      // reach super.
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }

        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }

        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }

        break;
      case R.id.share: {
        String shareText = "";
        // The service's loaded track is preferred: its title, unless empty or no_track, plus its
        // share URL. Otherwise the playlist's current item is used, and finally the app label.
        if (audioService != null && audioService.isTrackLoaded())
        {
          String title = audioService.getTrackTitle();

          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            shareText = getString(R.string.listening_to, title);

          AudioItem item = audioService.getCurrentItem();
          if (item != null && item.hasShareUrl())
          {
            if (shareText.length() > 0)
              shareText += " ";

            shareText += item.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          shareText = buildTrackTitle(playlist.getCurrentItem());
        }

        if (shareText.length() == 0)
          shareText = getString(R.string.listening_to, AppResources.getLabel(this, fallbackIconRes));

        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        startActivity(i);

        handled = true;

        break;
      }
      // The shuffle items leave handled false, so super also sees them after the mode changes.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.stop:
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        break;
    }

    return handled || super.onOptionsItemSelected(menuItem);
  }

  /**
   * Dispatches control buttons by view id. Play sends the playlist's current index, or 0 without a
   * playlist. Previous and next go to the service only when it holds this playlist; otherwise they
   * just move the local cursor and redraw the list.
   */
  @Override
  public void onClick(View v)
  {
    if (v == null)
      return;

    switch (v.getId())
    {
      case R.id.play:
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Play does not check the playlist before handing it to the service; a null playlist
          // falls back to track 0.
          intent.putExtra("com.mivorio.dev546104.app985079.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev546104.app985079.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }

        break;
      case R.id.pause:
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(),
              null,
              this,
              audioService.getClass()));
        }
        break;
      case R.id.stop:
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(),
              null,
              this,
              audioService.getClass()));
        }
        break;
      case R.id.prev:
        if (isPlaylistInService())
        {
          startService(new Intent(audioService.getPreviousAction(),
              null,
              this,
              audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        break;
      case R.id.next:
        if (isPlaylistInService())
        {
          startService(new Intent(audioService.getNextAction(),
              null,
              this,
              audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        break;
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other mode counts as on and turns
      // it off.
      case R.id.indicator_shuffle:
      {
        Playlist.ShuffleMode sm = getShuffleMode();
        switch (sm)
        {
          case SEQUENTIAL:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            break;
          default:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            break;
        }
        break;
      }

      // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, each step with its own
      // toast.
      case R.id.indicator_repeat:
      {
        Playlist.RepeatMode rm = getRepeatMode();
        switch (rm)
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
        break;
      }
    }
  }

  /**
   * A missing key gives OFF. A stored name that matches no RepeatMode constant makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.RepeatMode loadSavedRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    if (prefs == null)
      return null;

    return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
  }

  /**
   * A missing key gives SEQUENTIAL, with the same valueOf rule for unknown names.
   */
  private Playlist.ShuffleMode loadSavedShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    if (prefs == null)
      return null;

    return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
  }

  /**
   * A named file, separate from the per-activity file that getPreferences uses for the scroll row.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev546104.app985079.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The persisted value wins. The playlist, the service and OFF are consulted only when the
   * preferences object is null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
    if (repeatMode == null)
    {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }

    return repeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
    if (shuffleMode == null)
    {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /**
   * Playlists are compared with isSame, so a reloaded copy of the same list still counts as in
   * the service.
   */
  private boolean isPlaylistInService()
  {
    // Without a bound service nothing can be in it.
    if (audioService == null)
      return false;

    return playlist != null && playlist.isSame(audioService.getPlaylist());
  }

  /**
   * Settings.System.canWrite exists from API 23 (M); earlier versions report true and skip the
   * settings stage.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as phone service; only PHONE_TYPE_NONE reports none.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  // Hands the new playlist to the service, carrying over the track the service is on.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Callers assign the new list to playlist first, so deepEquals compares the service list with
    // the new one. The track position is worked out only when they differ and isSame still links
    // them. The player state is copied whenever the service had a list, and the service then takes
    // the new list.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // Comparison state is reset before deepEquals.
        Playlist.resetComparison();
        if (!servicePlaylist.deepEquals(playlist))
        {
          // A service playing some other list returns here and keeps its own list.
          if (!servicePlaylist.isSame(newPlaylist))
            return;

          int index = servicePlaylist.getCurrentIndex();
          // The service's index is kept while it still points at the service's current item.
          // Otherwise the item is searched in the new list, first as an item and then by uri. For
          // example, a track at index 3 that now sits at index 5 gives index 5.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
              index = -1;
          }

          // A position not found (-1) leaves the new list's cursor untouched.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }

        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.errorCount = 0;
    }
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev546104.app985079.SetRingtoneService.RINGTONE_SET".equals(action))
      {

      }
      else if ("com.mivorio.dev546104.app985079.SetRingtoneService.ERROR".equals(action))
      {

      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
    }
  }

  /**
   * Broadcasts are ignored unless the service holds this playlist, so playback started from
   * another screen does not drive this UI.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String action = intent.getAction();
      if (!isPlaylistInService())
        return;

      if ("com.mivorio.dev546104.app985079.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.STATE");
        intent.getIntExtra("com.mivorio.dev546104.app985079.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold a PlayerState name; a missing extra makes valueOf throw
        // NullPointerException and an unknown name IllegalArgumentException.
        AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
        switch (playerState)
        {
          // Preparing already shows pause, zeroes the bar and time, and takes the new title from
          // the service.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getTrackTitle());

            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);

            setCurrentTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);

            if (seekBar != null)
              seekBar.setProgress(0);

            setCurrentTimeText("0:00");

            updatePlayPauseButtons(false);

            stopBlinking();

            // A stopped player blanks the title unless it already reads no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");

            break;
          case Playing:
            // Playing goes through updatePlaybackUi, which sets the bar's max and restarts the
            // progress chain.
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null)
              blinkTimer.start();

            break;
          default:
            break;
        }

        // Each state change redraws the rows so their playing or paused marks follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev546104.app985079.broadcast.POSITION_CHANGED".equals(action))
      {
        // The bar is only moved once updatePlaybackUi has looked it up.
        if (seekBar != null)
        {
          int seekPos = intent.getIntExtra("com.mivorio.dev546104.app985079.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormat.format(seekPos));
        }
      }
      else if ("com.mivorio.dev546104.app985079.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0)
          nowPlayingText = getString(R.string.no_track);
        else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
        {
          // An empty text shows no_track. While the service is stopped, a real title is replaced
          // with an empty string, matching the Stopped handling.
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            nowPlayingText = "";
        }

        setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev546104.app985079.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev546104.app985079.broadcast.ERROR".equals(action))
      {
        // Error text takes the title's place; a null message leaves the title as it is.
        String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app985079.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  /**
   * Turns manager replies into screen state. A loaded or expanded playlist replaces the
   * activity's, gets the persisted modes, is synced with the service and shown. A missing saved
   * file starts an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before playlist is replaced, so it compares the service's list with the old
        // activity list. It is also true when the service has no list.
        boolean arePlaylistsSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio543663_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          // The new list takes the persisted modes rather than whatever it was saved with.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list is saved back at once through the manager.
          savePlaylist();

          // A service that held the old list, or none, is pointed at the new instance.
          if (arePlaylistsSame)
          {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }

          updatePlaybackUi();

          if (audioService != null && isPlaylistInService() && audioService.getState() == AudioService.PlayerState.Paused)
          {
            if (blinkTimer != null)
              blinkTimer.start();
          }
        }
      }
      else if ("com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved file, so the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean arePlaylistsSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio543663_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (arePlaylistsSame)
          {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }

        // Runs whether or not an expanded playlist arrived, so the spinner never stays on after
        // this broadcast.
        stopRefreshSpinner();
      }
      else if ("com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev546104.app985079.Audio543663.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("com.mivorio.dev546104.app985079.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // STATUS must be a PlaylistStatus name or valueOf throws. Only ERROR_EXPANDING has an
          // effect.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Reconciles cache entries for the playlist with the files on disk and with the service's
   * playback, in the background. doInBackground returns whether any entry changed, and
   * onPostExecute redraws the list for true. It reads the playlist, cacheService and audioService
   * fields from the worker thread.
   */
  final class CacheSyncTask
    extends AsyncTask<Object, Integer, Object>
  {
    @Override
    protected Object doInBackground(Object[] params)
    {
      boolean changed = false;

      if (playlist != null && cacheService != null)
      {
        boolean storageAvailable = CacheSettings.isStorageAvailable();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (audioService != null)
        {
          boolean arePlaylistsSame = playlist.isSame(audioService.getPlaylist());
          // When the service plays another list, items are compared with AudioItem.empty(), so no
          // row counts as current.
          AudioItem currentItem = arePlaylistsSame ? audioService.getCurrentItem() : AudioItem.empty();

          int count = playlist.size();
          // The loop checks isCancelled each pass, so onStop's cancel stops it between items.
          for (int p = 0; p < count && !isCancelled(); p++)
          {
            AudioItem item = playlist.getItem(p);

            if (item == null)
              continue;

            String uri = item.uri;
            boolean isSameItem = item.isSameAs(currentItem);
            // Only items already known to the cache are reconciled.
            if (cacheService.hasItem(uri))
            {
              CacheItem cacheItem = cacheService.getItem(uri);

              // Pinned files stay only while the cache storage is available and the file still exists
              // on disk; otherwise the pin is removed.
              if (cacheItem.downloaded)
              {
                // A pinned file stays only while caching is allowed and the file is still there.
                boolean allowedInCache = storageAvailable;
                if (allowedInCache)
                {
                  if (cacheService != null)
                  {
                    if (cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                    {
                      String filePath = cacheService.getFilePath(cacheItem.filePath);
                      File file = new File(filePath);
                      if (file.exists())
                        allowedInCache = true;
                      else
                        allowedInCache = false;
                    }
                    else
                      allowedInCache = false;
                  }
                  else
                    allowedInCache = false;
                }

                // A pin whose file is gone or whose storage is unavailable is cleared.
                if (!allowedInCache)
                {
                  cacheService.setItemFlag(uri, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED)
              {
                // An entry in DOWNLOADED state but not flagged gets the flag when its file exists,
                // or drops to NONE when it does not. Both count as a change.
                boolean allowedInCache = storageAvailable;
                if (allowedInCache)
                {
                  if (cacheService != null)
                  {
                    if (cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                    {
                      String filePath = cacheService.getFilePath(cacheItem.filePath);
                      File file = new File(filePath);
                      if (file.exists())
                        allowedInCache = true;
                      else
                        allowedInCache = false;
                    }
                    else
                      allowedInCache = false;
                  }
                  else
                    allowedInCache = false;
                }

                if (allowedInCache)
                  cacheService.setItemFlag(uri, true);
                else
                {
                  cacheService.setItemState(uri, CacheItem.ItemState.NONE);
                }

                changed = true;
              }

              CacheItem.ItemState itemState = cacheItem.state;
              // Queued items start downloading only when auto-download is enabled.
              if (autoDownload && itemState == CacheItem.ItemState.QUEUED)
              {
                // Only remote, non-live items are downloaded.
                if (item.isRemote() && !item.type.isLiveStream())
                  cacheService.startDownload(item.uri);
              }
              else if ((itemState == CacheItem.ItemState.PLAYING || itemState == CacheItem.ItemState.STREAMING) && (!arePlaylistsSame || !isSameItem))
              {
                // Leftover PLAYING or STREAMING marks on rows that are not the service's current
                // item become STOPPED.
                cacheService.setItemState(uri, CacheItem.ItemState.STOPPED);
                changed = true;
              }
            }

            // The current item mirrors the service: STREAMING or PLAYING while playing, and PAUSED
            // while paused. A stopped service leaves its mark as it is.
            if (arePlaylistsSame && isSameItem)
            {
              if (audioService.isPlaying())
              {
                if (audioService.isStreaming())
                  cacheService.setItemState(uri, CacheItem.ItemState.STREAMING);
                else
                  cacheService.setItemState(uri, CacheItem.ItemState.PLAYING);

                changed = true;
              }
              else if (audioService.isPaused())
              {
                cacheService.setItemState(uri, CacheItem.ItemState.PAUSED);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only file checks run, so playback marks stay as stored.
          int count = playlist.size();
          for (int p = 0; p < count && !isCancelled(); p++)
          {
            AudioItem item = playlist.getItem(p);

            if (item == null)
              continue;

            String uri = item.uri;
            if (cacheService.hasItem(uri))
            {
              CacheItem cacheItem = cacheService.getItem(uri);
              if (cacheItem.downloaded)
              {
                boolean allowedInCache = storageAvailable;
                if (allowedInCache)
                {
                  if (cacheService != null)
                  {
                    if (cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                    {
                      String filePath = cacheService.getFilePath(cacheItem.filePath);
                      File file = new File(filePath);
                      if (file.exists())
                        allowedInCache = true;
                      else
                        allowedInCache = false;
                    }
                    else
                      allowedInCache = false;
                  }
                  else
                    allowedInCache = false;
                }

                // A valid pin is not a change, so the item is skipped before changed is set.
                if (allowedInCache)
                  continue;

                cacheService.setItemFlag(uri, false);
              }
              else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED)
              {
                boolean allowedInCache = storageAvailable;
                if (allowedInCache)
                {
                  if (cacheService != null)
                  {
                    if (cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                    {
                      String filePath = cacheService.getFilePath(cacheItem.filePath);
                      File file = new File(filePath);
                      if (file.exists())
                        allowedInCache = true;
                      else
                        allowedInCache = false;
                    }
                    else
                      allowedInCache = false;
                  }
                  else
                    allowedInCache = false;
                }

                if (allowedInCache)
                  cacheService.setItemFlag(uri, true);
                else
                {
                  cacheService.setItemState(uri, CacheItem.ItemState.NONE);
                }
              }
              else
                continue;

              // Reached only after a pin was cleared or a DOWNLOADED entry was fixed; other states
              // skip earlier.
              changed = true;
            }
          }
        }
      }
      else if (playlist != null)
      {
        AudioCacheService service = cacheService;
      }

      // Boxed to Boolean, which onPostExecute unboxes.
      return changed;
    }

    @Override
    protected void onPostExecute(Object result)
    {
      // The cast is safe because doInBackground only returns a Boolean.
      boolean changed = (Boolean)result;
      if (isCancelled() || !changed)
        return;

      if (recyclerView != null)
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled sync never
     * redraws the list.
     */
    @Override
    protected void onCancelled()
    {
    }
  }

}
