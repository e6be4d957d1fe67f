/*
 * Shows a list of sound tracks and plays them through a bound audio service, keeping the list,
 * seek bar and title in step with the service's local broadcasts. The playlist is either built
 * straight from resource arrays or loaded and expanded by a playlist-manager service, whose result
 * broadcasts are handled by PlaylistManagerReceiver. onStart binds the audio and cache services
 * and registers the receivers, and onStop saves the playlist, cancels the cache sync, unbinds and
 * unregisters, so the two calls must stay paired. When the cache service connects, CacheSyncTask
 * checks cache entries against files and playback state, and redraws the list if any entry
 * changed. Context-menu actions set a track as ringtone, notification or alarm sound through a
 * write-settings then storage permission chain that shares pendingRequestCode and pendingItemId,
 * and also share, download, delete or show info for a track through managed dialogs 2 and 3.
 */
package com.evretec.golfing.sounds;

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
import android.content.res.Resources;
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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio75005 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" theme is active.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	/**
	 * Intent Broadcast Receiver for tracking changes in audio service status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts describe whatever playlist the shared audio service holds, so they are
			// dropped unless that playlist matches this activity's; playback of another playlist
			// then never moves this seek bar or redraws these rows.
			if (!isPlayingCurrentPlaylist()) return;

			// A state change redraws every row through the adapter, so each row can show the new
			// play or pause state; the state and player-type extras are read but no single row is
			// chosen from them.
			if ("com.evretec.golfing.sounds.broadcast.STATE_CHANGED".equals(action)) {
				final String newState = intent.getStringExtra("com.evretec.golfing.sounds.extra.STATE");
				final int playerType = intent.getIntExtra("com.evretec.golfing.sounds.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.evretec.golfing.sounds.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position is used as seek bar progress and also formatted by
					// TimeFormatter for the time text, so both show the same value.
					int seekPosition = intent.getIntExtra("com.evretec.golfing.sounds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}

			if ("com.evretec.golfing.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}

			if ("com.evretec.golfing.sounds.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			// A non-null error message replaces the track title; setTrackTitle also stores it in
			// statusText, so it is saved in instance state and shown again after the activity is
			// recreated.
			if ("com.evretec.golfing.sounds.broadcast.ERROR".equals(action)) {
				final String errorMsg = intent.getStringExtra("com.evretec.golfing.sounds.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Intent Broadcast Receiver for tracking changes in audio cache service status.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Intent Broadcast Receiver for tracking changes in set ringtone service status.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evretec.golfing.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}

			if ("com.evretec.golfing.sounds.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Intent Broadcast Receiver for tracking changes in playlist manager service status.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean autoPlay;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist loadedPlaylist;

			if ("com.evretec.golfing.sounds.Audio75005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// autoPlay must be worked out before playlist is replaced at 146, because matches
				// compares the service's playlist with the old one: it is true when the service
				// has no playlist or holds this activity's, so a different playlist in the service
				// is never replaced.
				autoPlay = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist)));
				// The current modes are read before the swap, so the loaded playlist takes the
				// user's repeat and shuffle choices rather than whatever was saved with it.
				repeatMode = currentRepeatMode();
				shuffleMode = currentShuffleMode();
				loadedPlaylist = Audio75005_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// At this point playlist already refers to loadedPlaylist, so
					// syncServicePlaylist compares the new list with the service's and carries
					// over the playing track's index and position before the list is redrawn.
					syncServicePlaylist(playlist);

					updateList();
					// Only the LOADED case saves here; expansion is started with
					// SAVE_AFTER_EXPANDING set to true, which is why the EXPANDED branch below
					// does not save.
					savePlaylistState();

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				return;
			}
			// When no saved playlist can be loaded, the manager is asked to expand the playlist
			// from the resource arrays instead; its answer arrives as PLAYLIST_EXPANDED or ERROR.
			if ("com.evretec.golfing.sounds.Audio75005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadExpandedPlaylist();
				return;
			}
			if ("com.evretec.golfing.sounds.Audio75005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				autoPlay = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist)));
				repeatMode = currentRepeatMode();
				shuffleMode = currentShuffleMode();
				loadedPlaylist = Audio75005_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateList();

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// The animation started by loadExpandedPlaylist is stopped even when no playlist
				// came back, so the refresh spinner cannot be left running.
				stopRefreshAnimation();
				return;
			}
			if ("com.evretec.golfing.sounds.Audio75005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			if ("com.evretec.golfing.sounds.Audio75005.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusStr = intent.getStringExtra("com.evretec.golfing.sounds.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException if the status string is not a
					// LoadStatus name; only ERROR_EXPANDING has an effect, stopping the refresh
					// animation that the expand request started.
					LoadStatus status = LoadStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Async Task for synchronizing cache status with actual files.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute(), as the cache connection does; doInBackground reads the
		 * activity's playlist and services through it and throws NullPointerException if it is
		 * null.
		 */
		Audio75005 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean cacheDirty = false, storageMounted, networkAllowed, trackIsPlaying, playlistIsCurrent,
					inCache, fileExists;
			String fromUri, externalStorage;
			CacheItem cacheItem;
			CacheItem.CacheItemStatus cacheItemStatus;
			AudioItem currentItem, cacheUpdateItem;

			// Runs on a background thread and reads the activity's playlist and service fields
			// directly, so they can change while the loop runs; each pass checks isCancelled so
			// that onStop's cancel ends the loop early.
			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				externalStorage = Environment.getExternalStorageState();
				// Storage counts as mounted when read-only too, since this task only checks
				// whether cached files exist.
				storageMounted = (Environment.MEDIA_MOUNTED.equals(externalStorage) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorage));
				networkAllowed = NetworkState.isNetworkAllowed();

				// With the audio service bound, the pass also corrects playing, streaming and
				// paused statuses; without it, only downloaded flags are matched to the files on
				// storage.
				if (activity.audioService != null) {
					playlistIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// For a playlist the service is not playing, AudioItem.empty() replaces the
					// current item, and the checks at 276 and 289 also test playlistIsCurrent, so
					// no row of that playlist is marked as playing.
					currentItem = (playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						cacheUpdateItem = activity.playlist.get(i);
						if (cacheUpdateItem == null) {
							continue;
						}
						fromUri = cacheUpdateItem.uri;
						// Tracks are compared by normalized URI, ignoring case; a null URI on
						// either side means the row is not the playing one.
						trackIsPlaying = (currentItem != null &&
								cacheUpdateItem.uri != null && currentItem.uri != null &&
								AudioItem.normalizeUri(cacheUpdateItem.uri).equalsIgnoreCase(
										AudioItem.normalizeUri(currentItem.uri)));

						inCache = activity.audioCacheService.containsItem(fromUri);
						if (inCache) {
							cacheItem = activity.audioCacheService.getItem(fromUri);
							if (cacheItem.downloaded) {
								fileExists = (storageMounted && activity.cachedFileExists(cacheItem.fileName));
								// A downloaded flag whose file is gone, or whose storage is
								// unmounted, is cleared and the list is marked for redraw.
								if (!fileExists) {
									activity.audioCacheService.setItemFlag(fromUri, false);
									cacheDirty = true;
								}
							}
							else {
								cacheItemStatus = cacheItem.status;
								// A DOWNLOADED status without the flag is resolved either way: the
								// flag is set if the file exists, otherwise the status goes back
								// to NONE; both outcomes mark the list for redraw.
								if (cacheItemStatus == CacheItem.CacheItemStatus.DOWNLOADED) {
									fileExists = (storageMounted && activity.cachedFileExists(cacheItem.fileName));
									if (fileExists) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(fromUri,
												CacheItem.CacheItemStatus.NONE);
									}
									cacheDirty = true;
								}
							}
							cacheItemStatus = cacheItem.status;
							// Queued entries are handed to the downloader only when the network is
							// allowed and the track is remote and not a live stream; a PLAYING or
							// STREAMING entry for a track that is not currently playing in this
							// playlist is set to STOPPED.
							if (networkAllowed && cacheItemStatus == CacheItem.CacheItemStatus.QUEUED) {
								if (cacheUpdateItem.isRemote() && !cacheUpdateItem.trackType.isLiveStream()) {
									activity.audioCacheService.downloadItem(cacheUpdateItem.uri);
								}
							}
							else if ((cacheItemStatus == CacheItem.CacheItemStatus.PLAYING ||
									cacheItemStatus == CacheItem.CacheItemStatus.STREAMING) &&
									(!playlistIsCurrent || !trackIsPlaying)) {
								activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.STOPPED);
								cacheDirty = true;
							}
						}

						// The row the service is on gets STREAMING, PLAYING or PAUSED to match the
						// service; a stopped service leaves the status set above.
						if (playlistIsCurrent && trackIsPlaying) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(fromUri,
											CacheItem.CacheItemStatus.STREAMING);
								}
								else {
									activity.audioCacheService.setItemStatus(fromUri,
											CacheItem.CacheItemStatus.PLAYING);
								}
								cacheDirty = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.PAUSED);
								cacheDirty = true;
							}
						}
					}
				}
				else {
					// update cache entries with existence of files
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						cacheUpdateItem = activity.playlist.get(i);
						if (cacheUpdateItem == null) {
							continue;
						}
						fromUri = cacheUpdateItem.uri;
						inCache = activity.audioCacheService.containsItem(fromUri);
						if (inCache) {
							cacheItem = activity.audioCacheService.getItem(fromUri);

							if (cacheItem.downloaded) {
								fileExists = (storageMounted && activity.cachedFileExists(cacheItem.fileName));
								if (!fileExists) {
									activity.audioCacheService.setItemFlag(fromUri, false);
									cacheDirty = true;
								}
							}
							else {
								cacheItemStatus = cacheItem.status;
								if (cacheItemStatus == CacheItem.CacheItemStatus.DOWNLOADED) {
									fileExists = (storageMounted && activity.cachedFileExists(cacheItem.fileName));
									if (fileExists) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(fromUri,
												CacheItem.CacheItemStatus.NONE);
									}
									cacheDirty = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// The result tells onPostExecute whether any cache entry was changed; it is boxed
			// because the task uses the raw AsyncTask type.
			return Boolean.valueOf(cacheDirty);
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread; a task cancelled by onStop leaves the UI alone, and the
			// list is redrawn only when at least one entry changed.
			if (!isCancelled()) {
				boolean changeUI = (Boolean) result;
				if (changeUI) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Binding is started in onStart and, if still unbound, in playTrack; on connect the activity
	 * either gives its playlist to the service or adopts the one the service already holds, then
	 * runs any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service; serviceBound becomes true even if that
			// reference yields null, and the null check below then skips all playlist work.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist gets this activity's playlist with
				// autostart off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					// When the service already holds a matching playlist, its instance is adopted,
					// so the list shows the service's current index and state rather than a
					// separate copy.
					playlist = servicePlaylist;
					audioService.playerType = 1;
					audioService.setAutoStart(false);

					AudioListAdapter recyclerAdapter =
							(AudioListAdapter) recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.setPlaylist(servicePlaylist);
					}
				}

				// A track index from the launch intent wins over autoPlayPending; both are cleared
				// after one use so a later reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service is pointed at "audio_cache.dat": a map held under a different name
			// is first stored under that name and saved, so its entries are kept before the
			// switch.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			AudioCacheService cacheService;

			cacheService = audioCacheService;
			if ("audio_cache.dat".length() > 0) {
				if (cacheService.cacheMap != null) {
					if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
						// save current cache file and stop using it
						if (cacheService.currentFileName != null &&
								cacheService.currentFileName.length() > 0) {
							AudioCacheService.putCacheMap(
									cacheService.currentFileName, cacheService.cacheMap);
							cacheService.saveCache(cacheService.currentFileName);
							cacheService.setCurrentFile("audio_cache.dat", false);
						}
						else {
							cacheService.setCurrentFile("audio_cache.dat", true);
						}
					}
				}
				else {
					cacheService.setCurrentFile("audio_cache.dat", false);
				}
			}

			cacheService = audioCacheService;
			// A per-activity cache file that is not recorded as missing and is not the current
			// file is passed to AudioCacheLoader with the merge-and-delete extra set.
			if ("Audio75005_cache.dat".length() > 0 &&
					!AudioCacheService.isNotFound(cacheService, "Audio75005_cache.dat") &&
					!"Audio75005_cache.dat".equals(cacheService.currentFileName)) {
				Intent loadCache = new Intent(cacheService, AudioCacheLoader.class);
				loadCache.putExtra("com.evretec.golfing.sounds.extra.FILENAME", "Audio75005_cache.dat");
				loadCache.putExtra("com.evretec.golfing.sounds.extra.MERGE_AND_DELETE", true);
				cacheService.startService(loadCache);
			}
			// A new sync task runs on every connect, with its activity set before execute; the
			// field lets onStop cancel it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio75005.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache session is dropped with the binding so no stale session is used after the
			// service goes away.
			cacheSession = null;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private String statusText;
	private boolean cacheBound;

	/**
	 * -1 means no request is pending; the pair carries a sound-type request (1, 2 or 3) and a
	 * track index across the rationale dialog, the write-settings screen (request 50) and the
	 * permission result.
	 */
	private int pendingRequestCode = -1, pendingItemId = -1;

	AsyncTask pendingTask;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
			trackInfoDescription;
	AudioItem pendingTrack;
	/**
	 * Written by ShoutcastTask listener callbacks and kept in instance state; isNewHtml returns
	 * false for a value equal to it, and onPrepareDialog then shows empty metadata instead of
	 * starting a new fetch.
	 */
	volatile String lastBad7Html;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/*
	 * Index of this activity in the app's activity list.
	 */
	int activityIndex = -1;
	private int savedPosition = -536870913;
	private int lastPlayPosition = -536870913;

	/**
	 * serviceStarted marks a bind as already requested, so onStart does not bind a second time
	 * before the connection arrives; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false, serviceStarted = false;
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheSession;

	/**
	 * The playlist currently in use.
	 */
	private Playlist playlist;

	private CacheSyncTask cacheSyncTask;
	/**
	 * True when the playlist comes through the playlist manager; then onStop saves it and
	 * onRestart reloads it from the manager's status.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean ringtoneAllowed = true, notificationAllowed = true, alarmAllowed = true,
			shareAllowed = false, shareVisible = false;

	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs only when the activity is being
	 * recreated; onUserLeaveHint and onDestroy then keep playback running, and onPause clears it
	 * again.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshing records an animation requested before the menu exists, so onCreateOptionsMenu can
	 * start it later; needRefreshAction decides whether the refresh item is kept in the menu at
	 * all.
	 */
	private boolean refreshing, needRefreshAction;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;

	private static boolean sFirstRun = true;

	// Toolbar swatch color.
	private int toolbarColor;

	/**
	 * Views for track info dialog.
	 */
	private View trackInfoView;

	/**
	 * Created with the main thread's looper, so runnables that background callbacks post through
	 * it run on the UI thread, where dialogs may be changed.
	 */
	private final Handler handler = new Handler();
	/**
	 * Captured in onCreate and compared in onPause to tell a rotation from the user leaving the
	 * screen.
	 */
	private int lastRotation = -1;
	private int autoPlayTrack = -1;
	private boolean timeHidden = false;

	// toggles the visibility of the current time view
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag flips on each run, so successive runs alternate the time view between
				// hidden and shown.
				timeHidden = !timeHidden;
			}
		}
	});

	// updates the seek bar and time view once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position; the bar gets -1 and the
					// text is reset to "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The runnable reposts itself every second only while the service is playing,
					// so updates stop by themselves on pause or stop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio75005.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * With the "Soundboard" type this gives "soundboard_event".
	 */
	private static String analyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving the screen by user action stops playback, except while configChanging is set for
		// a recreation.
		if (audioService != null && !configChanging && audioService.isPlaying()) {
			Intent stopPlayback = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopPlayback);
		}
	}

	/**
	 * Publishes a playlist built from the expander settings as the manager's current one, then
	 * asks the manager to fill it from the four resource arrays and save it to
	 * "Audio75005_playlist.json"; the answer comes to PlaylistManagerReceiver.
	 */
	private void loadExpandedPlaylist() {
		Intent loadPlaylist = new Intent("com.evretec.golfing.sounds.Audio75005.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio75005_PlaylistManager.class);
		Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
		exp.key = "Audio75005/playlist_0";
		exp.sortOrder = Playlist.SortOrder.MANUAL;
		exp.shuffleMode = currentShuffleMode();
		exp.repeatMode = currentRepeatMode();
		exp.ownerClassName = getClass().getName();
		Audio75005_PlaylistManager.setCurrentPlaylist(exp.build());
		loadPlaylist.putExtra("com.evretec.golfing.sounds.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio75005_track_files);
		loadPlaylist.putExtra("com.evretec.golfing.sounds.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio75005_track_titles);
		loadPlaylist.putExtra("com.evretec.golfing.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio75005_track_descriptions);
		loadPlaylist.putExtra("com.evretec.golfing.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio75005_track_types);
		loadPlaylist.putExtra("com.evretec.golfing.sounds.PlaylistManager.extra.FILENAME", "Audio75005_playlist.json");
		loadPlaylist.putExtra("com.evretec.golfing.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadPlaylist);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to read the saved playlist file with the given maximum age; onCreate passes
	 * 0 while a dialog is being restored and 86,400,000 ms otherwise, and a PLAYLIST_NOT_LOADED
	 * answer leads to loadExpandedPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadPlaylist = new Intent("com.evretec.golfing.sounds.Audio75005.PlaylistManager.action.LOAD", null,
				Audio75005.this, Audio75005_PlaylistManager.class);
		loadPlaylist.putExtra("com.evretec.golfing.sounds.PlaylistManager.extra.FILENAME", "Audio75005_playlist.json");
		loadPlaylist.putExtra("com.evretec.golfing.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylist);
	}

	/**
	 * The adapter is created once and later only given the new playlist; autoplay is run only when
	 * both a playlist and the audio service are present.
	 */
	private void updateList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this,
					this, playlist));
		}
		else {
			AudioListAdapter recyclerAdapter =
					(AudioListAdapter) recyclerView.getAdapter();
			if (recyclerAdapter != null) {
				recyclerAdapter.setPlaylist(playlist);
			}
		}

		// The scroll position saved in onPause or before a refresh is restored after each list
		// update.
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean servicePlaylistLoaded = playlist.matches(audioService.getPlaylist());
				// Autoplay never interrupts playback: it runs only when the service is stopped, or
				// paused on a different playlist. autoPlayTrack is cleared even when it was not
				// played.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !servicePlaylistLoaded)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean servicePlaylistLoaded = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !servicePlaylistLoaded)) {
					playTrack(0);
				}
			}
			else {
				return;
			}
			// Reached after either autoplay branch, so a pending autoplay is used once whether or
			// not it actually started.
			autoPlayPending = false;
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the playing track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service playlist, the new playlist is simply handed over; otherwise the
		// service's current track and position are carried across first.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				// In the receiver paths playlist already equals newPlaylist, so this tests whether
				// the service still holds the same list, by identity or by the ten fields compared
				// below.
				Playlist current = playlist;
				boolean samePlaylist;
				if (current == servicePlaylist) {
					samePlaylist = true;
				}
				else if (current != null) {
					samePlaylist = ObjectUtils.equal(servicePlaylist.sortOrder, current.sortOrder)
							&& ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
							&& ObjectUtils.equal(servicePlaylist.title, current.title)
							&& ObjectUtils.equal(servicePlaylist.folder, current.folder)
							&& ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
							&& ObjectUtils.equal(servicePlaylist.kind, current.kind)
							&& ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
							&& ObjectUtils.equal(servicePlaylist.version, current.version)
							&& ObjectUtils.equal(servicePlaylist.items, current.items)
							&& ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName);
				}
				else {
					samePlaylist = false;
				}
				// A service playlist that does not match the new one is left alone and the method
				// returns without handing over anything.
				if (!samePlaylist) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item; otherwise it is looked up in the new list. For example, if the playing
					// track moved from position 3 to 5, index becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.isSameTrack(servicePlaylist.get(index), audioService.getCurrentItem())) {
						AudioItem selectedItem = audioService.getCurrentItem();
						index = -1;
						if (selectedItem != null) {
							// look for the playing item, first by identity, then by its URI
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (selectedItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							// The URI search runs only when equals found nothing, and compares
							// URIs ignoring case.
							if (index == -1) {
								String selectedUri = selectedItem.uri;
								if (newPlaylist.items != null && selectedUri != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (selectedUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1, or one outside the new list, leaves the new playlist's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback position is carried over whenever the service already had a
				// playlist, including when it is the same one.
				newPlaylist.position = audioService.getTrackPosition();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the file
	 * is looked up in the cache directory.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			// The view is looked up lazily and cached; if the layout has no time view, the text is
			// dropped.
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private Playlist.RepeatMode currentRepeatMode() {
		// The stored preference wins and defaults to OFF, so the playlist and service modes are
		// used only when preferences cannot be opened.
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences settings;
		Playlist.RepeatMode repeatMode = null;
		// The same preferences file and "REPEAT_MODE" key are written by setRepeatMode; valueOf
		// throws IllegalArgumentException if the stored text is not a RepeatMode name.
		settings = Audio75005.this.getSharedPreferences("com.evretec.golfing.sounds.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					settings.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private void restoreScrollPosition() {
		SharedPreferences settings;
		settings = getPreferences(Context.MODE_PRIVATE);	// local to this activity
		if (settings != null) {
			// Uses this activity's own preferences file; with nothing saved, the list scrolls to
			// item 0.
			int lastIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved; -1, when no row is fully visible, is stored as
			// 0 so restoreScrollPosition gets a valid index.
			int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastIndex == -1) {
				lastIndex = 0;
			}
			SharedPreferences settings;
			settings = getPreferences(Context.MODE_PRIVATE);	// local to this activity
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", lastIndex);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to the service, the playlist and the shared preference, in that order; the
	 * statusText parameter hides the field, and a null or empty text shows no toast, as from the
	 * options menu.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences settings;
		settings = Audio75005.this.getSharedPreferences("com.evretec.golfing.sounds.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			if (statusText != null && statusText.length() > 0) {
				// One Toast is reused, so quick repeated taps replace its text instead of queueing
				// several toasts.
				if (toast == null) {
					toast = Toast.makeText(Audio75005.this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(statusText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Both buttons use the same listener, which tells them apart by the which argument; a
	 * back-press cancel goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
						 DialogInterface.OnClickListener listener,
						 DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dlg.show();
	}

	/**
	 * False for null and for a value equal to lastBad7Html.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBad7Html));
	}

	/**
	 * Only a writable mount counts here, unlike CacheSyncTask, which also accepts a read-only one.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 (M) the app is treated as able to write system settings; from M on,
		// Settings.System.canWrite decides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * The pending codes are kept so the permission result or the rationale dialog can resume.
	 * Request code 1, 2 or 3 maps to the ringtone, notification or alarm sound type.
	 */
	private void saveWithPermission(int requestCode, int itemId) {
		this.pendingRequestCode = requestCode;
		this.pendingItemId = itemId;
		// Three paths: permission already granted runs setAsSound now and clears the pending pair;
		// a rationale case asks first through a dialog; otherwise the request is made directly and
		// answered in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request uses pendingRequestCode, which still holds
										// the code stored above unless the dialog was cancelled.
										ActivityCompat.requestPermissions(Audio75005.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// handle as cancel
										pendingRequestCode = -1;
										pendingItemId = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Codes 1, 2 and 3 map to the three RingtoneManager types; any other code does nothing
			// apart from clearing the pending pair.
			switch (requestCode) {
				case 1: setAsSound(itemId, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsSound(itemId, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Assumes telephony when no TelephonyManager is returned; only PHONE_TYPE_NONE, a device
	 * without a phone radio, gives false.
	 */
	private boolean hasTelephony() {
		boolean telephony = true;
		TelephonyManager tm =
				(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			if ((tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
				telephony = false;
			}
		}
		return telephony;
	}

	/**
	 * Accepts only the ringtone, notification or alarm type; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int soundType) {
		String name = null;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * Stores the pending pair, then on OK opens the system write-settings screen for this package
	 * with request code 50; onActivityResult resumes from there, and Cancel or back clears the
	 * pair.
	 */
	private void requestWriteSettings(int requestCode, int itemId) {
		this.pendingRequestCode = requestCode;
		this.pendingItemId = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// start to get permission
								Intent permissionIntent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permissionIntent.setData(Uri.parse("package:com.evretec.golfing.sounds"));
								Audio75005.this.startActivityForResult(
										permissionIntent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// handle as cancel
								pendingRequestCode = -1;
								pendingItemId = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	/**
	 * Checks run in order: writable storage, a playlist, a valid index, not a live stream, and
	 * telephony when the type is ringtone; each failure shows its own toast and stops.
	 */
	private void setAsSound(int itemId, int soundType) {
		String soundTypeStr = null;
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemId)) {
					audioItem = playlist.get(itemId);
				}
				if (audioItem != null) {
					// soundTypeName throws IllegalArgumentException for a type other than the
					// three RingtoneManager types, and only those three reach this method from the
					// shown callers.
					if (audioItem.trackType.isLiveStream()) {
						soundTypeStr = soundTypeName(soundType);
						Toast.makeText(Audio75005.this,
								getString(R.string.unable_to_set_live_stream, soundTypeStr),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio75005.this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The work is done by SetRingtoneService, which receives the item, the
					// playlist folder and the type; its result comes back as a RINGTONE_SET or
					// ERROR broadcast to SetRingtoneReceiver.
					Intent intent = new Intent(Audio75005.this, SetRingtoneService.class);
					intent.putExtra("com.evretec.golfing.sounds.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.evretec.golfing.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.evretec.golfing.sounds.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
				else {
					Toast.makeText(Audio75005.this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio75005.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			soundTypeStr = soundTypeName(soundType);
			Toast.makeText(Audio75005.this,
					getString(R.string.unable_to_set_no_external_storage, soundTypeStr),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fills the context menu for the track at the given index.
	 * @param index
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.get(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share) and
			// the item id the track index; onContextItemSelected decodes both. The ringtone entry
			// is left out on devices without telephony.
			if (ringtoneAllowed && hasTelephony()) {
				contextMenu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Called when an item in the RecyclerView is clicked.
	 * @param index - the index of the track in this playlist.
	 */
	@Override
	public void onItemClick(int index) {
		// Negative indices, such as -1 for a row without a position, are ignored.
		if (index < 0) return;
		playTrack(index);

		String event = analyticsEventName();
		String activity = getActivityTitleForAnalytics();
	}

	private void setTrackTitle(String title) {
		// Kept in statusText so onSaveInstanceState can restore the title after recreation.
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The playlist's current index is set first, then the track is taken from the adapter;
	 * recyclerView must already exist, since it is read without a null check.
	 */
	private void playTrack(int trackIndex) {
		AudioItem audioItem = null;
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio75005.this,
					audioService.getClass());
			intent.putExtra("com.evretec.golfing.sounds.extra.TRACK_INDEX", trackIndex);
			Audio75005.this.startService(intent);

			// Clearing the cached title view makes setTrackTitle look it up again.
			titleView = null;
			// If the service is not yet bound, it is bound with the same play intent;
			// onServiceConnected then finishes the setup.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Clears the pending fetch, then on the main thread removes the progress dialog, fills the
	 * trackInfo fields and shows dialog 2, which onPrepareDialog fills from those fields.
	 */
	private void showTrackInfo(final AudioItem track, final TrackMetadata shoutcastMetadata) {
		pendingTask = null;
		pendingTrack = null;
		final String trackLabel = track.title;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dialog 3 is removed rather than dismissed, so it is built again on the next
					// showDialog(3).
					removeDialog(3);
					if (shoutcastMetadata != null && shoutcastMetadata != TrackMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (shoutcastMetadata.getSongTitle().length() > 0) {
							trackInfoTitle = trackLabel + lineSeparator + lineSeparator +
									shoutcastMetadata.getSongTitle();
						}
						else {
							trackInfoTitle = trackLabel;
						}
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
						// A non-zero status selects the online text; the listener and bitrate
						// lines are joined with the system line separator. A song title, when
						// present, goes under the track label after a blank line.
						trackInfoShoutcast = getString((shoutcastMetadata.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline)) +
								lineSeparator +
								getString(R.string.metadata_current_listeners,
										shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners,
										shoutcastMetadata.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners,
										shoutcastMetadata.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate,
										shoutcastMetadata.bitrate);
					} else {
						trackInfoTitle = trackLabel;
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
					}
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Always returns the listening_to string around the label; a null item gives an empty label.
	 */
	private String buildTrackLabel(AudioItem currentItem) {
		String itemLabel = "";
		if (currentItem != null) {
			String itemTitle = currentItem.title;
			String currentAlbum, currentArtist, currentYear, currentUrl;
			boolean gotAlbum, gotArtist, gotYear;
			if (itemTitle != null && itemTitle.length() > 0) {
				currentAlbum = currentItem.album;
				currentArtist = currentItem.artist;
				currentYear = currentItem.year;
				gotAlbum = (currentAlbum != null && currentAlbum.length() > 0);
				gotArtist = (currentArtist != null && currentArtist.length() > 0);
				gotYear = (currentYear != null && currentYear.length() > 0);
				// For example title "Ace", no album, artist "Bob" and year "1999" give "Ace (Bob,
				// 1999)"; with none of the three, the title is used alone.
				if (gotAlbum || gotArtist || gotYear) {
					itemLabel = itemTitle + " (";
					if (gotAlbum) {
						itemLabel += currentAlbum;
						if (gotArtist) {
							itemLabel += ", " + currentArtist;
						}
						if (gotYear) {
							itemLabel += ", " + currentYear;
						}
					}
					else {
						if (gotArtist) {
							itemLabel += currentArtist;
							if (gotYear) {
								itemLabel += ", " + currentYear;
							}
						}
						else if (gotYear) {
							itemLabel += currentYear;
						}
					}
					itemLabel += ")";
				}
				else {
					itemLabel = itemTitle;
				}
				// A shareable URL is appended after one space.
				if (currentItem.isUrlShareable()) {
					if (itemLabel.length() > 0) {
						itemLabel += " ";
					}
					itemLabel += currentItem.uri;
				}
			}
			else {
				// Without a title, the URI alone is used, or an empty label when there is no URI.
				currentUrl = currentItem.uri;
				if (currentUrl != null && currentUrl.length() > 0) {
					itemLabel = currentItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, itemLabel);
	}

	private void savePlaylistState() {
		Intent intent = new Intent("com.evretec.golfing.sounds.Audio75005.PlaylistManager.action.SAVE",
				null, this, Audio75005_PlaylistManager.class);
		intent.putExtra("com.evretec.golfing.sounds.PlaylistManager.extra.FILENAME", "Audio75005_playlist.json");
		// The playlist is published as the manager's current one before the SAVE request starts,
		// so that playlist is the one written to "Audio75005_playlist.json".
		Audio75005_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the playlist to the service and starts at the playlist's current index,
			// or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.evretec.golfing.sounds.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.evretec.golfing.sounds.extra.PLAYER_TYPE", 1);
					startService(intent);
					String event = analyticsEventName();
					String activity = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next are service actions;
				// otherwise only the playlist's own index moves and the rows are redrawn, with no
				// playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode;
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing
				// a toast for the new mode.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean savedInstance, showingDialog;
		Intent intent;

		// The manager is needed before onStart registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio75005_activity_title);

		recyclerView = this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The index is the position of this class in the activity list, matched as package plus
		// "." plus entry; for example the entry "Audio75005" matches
		// "com.evretec.golfing.sounds.Audio75005". It stays -1 if no entry matches.
		if (activityIndex == -1) {
			String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
			int pos = -1;
			String thisClass = getClass().getName();
			String appPkg = getPackageName() + ".";
			int count = parentClassNames.length;
			for (int i = 0; i < count; ++i) {
				if (thisClass.equals(appPkg + parentClassNames[i])) {
					pos = i;
					break;
				}
			}
			activityIndex = pos;
		}

		// On recreation the dialog, track-info, title and refresh state saved in
		// onSaveInstanceState are read back; a pending track also counts as a dialog being shown.
		if (savedInstanceState != null) {
			// we are returning to a prior instance, rather than starting new
			savedInstance = true;

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingDialog = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				showingDialog = true;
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
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			savedInstance = false;
			showingDialog = false;
		}

		intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;	// set to true when track should be autoplayed

		// While the manager is already loading or expanding, no new request is made; its result
		// arrives through the receiver registered in onStart.
		if (!Audio75005_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A restored dialog passes a max age of 0; otherwise 24 × 60 × 60 × 1000 =
				// 86,400,000 ms, one day.
				loadPlaylist(((showingTrackInfo || showingDialog) ?
						0L : (24L*60L*60L*1000L)));
			}
			else {
				// A non-expandable playlist is built here straight from the four resource arrays,
				// with no manager round trip, and shown at once.
				Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
				exp.key = "Audio75005/playlist_0";
				exp.source = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
				Resources resources = getResources();
				exp.setTracks(resources.getStringArray(R.array.Audio75005_track_files),
						resources.getStringArray(R.array.Audio75005_track_titles),
						resources.getStringArray(R.array.Audio75005_track_descriptions),
						resources.getStringArray(R.array.Audio75005_track_types));
				exp.sortOrder = Playlist.SortOrder.MANUAL;
				exp.shuffleMode = currentShuffleMode();
				exp.repeatMode = currentRepeatMode();
				exp.ownerClassName = getClass().getName();
				playlist = exp.build();
				updateList();
			}
		}
		else {
			if (!savedInstance) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion gets the refresh animation, which the EXPANDED or ERROR broadcast
			// later stops.
			if (Audio75005_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = this.findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		// The starting rotation is kept so onPause can tell a rotation from leaving the screen.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows track details from the trackInfo fields; dialog 3 is the indeterminate
		// progress shown while they are fetched.
		switch (id) {
			case 2:
				// track info dialog
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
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

				return dlg;

			case 3:
				// progress while getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog;
				// nothing happens if no task is pending.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});

				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A track still being fetched is saved, so onCreate treats a dialog as showing and loads
		// with a max age of 0.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is saved only while the info dialog is showing;
		// onPrepareDialog scrolls back to it.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view =
						trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);

		// Dialog 2: each section (artist, album, year, Shoutcast, description) and its heading and
		// line are shown only for a non-empty value and are GONE otherwise.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					View view;
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText((trackInfoTitle != null &&
								trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title)));
					}
					view  = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					view  = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					view  = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					view  = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					view  = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription!= null && trackInfoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, when the scroll view
							// knows its content height.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3) {
			// getting track info for the pending track
			final AudioItem track = pendingTrack;

			// Dialog 3 starts the fetch: live streams ask ShoutcastTask for metadata, and files
			// have their tags read by AssetTrackInfoTask or FileTrackInfoTask; a null track
			// removes the dialog.
			if (track != null) {
				if (track.trackType.isLiveStream()) {
					// stream, get Shoutcast metadata
					String url = track.uri;

					// When isNewHtml refuses the URL, the info dialog opens at once with empty
					// metadata.
					if (isNewHtml(url)) {
						pendingTrack = track;

						ShoutcastTask.CompletionListener listener = new ShoutcastTask.CompletionListener() {
							@Override
							public void onSuccess(TrackMetadata metaData) {
								lastBad7Html = null;
								showTrackInfo(track, metaData);
							}

							@Override
							public void onNotFound(String html) {
								lastBad7Html = html;
								showTrackInfo(track, TrackMetadata.empty());
							}

							@Override
							public void onCancelled() {
								lastBad7Html = null;
								pendingTask = null;
								pendingTrack = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						};

						ShoutcastTask stask = new ShoutcastTask(listener);
						pendingTask = stask;
						stask.execute(url);
					}
					else {
						showTrackInfo(track, TrackMetadata.empty());
					}
				}
				else {
					// file, get ID3 tags
					pendingTrack = track;

					// File results show a plain message dialog instead of dialog 2; an empty or
					// null result shows nothing.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTaskCompleted(final String trackInfo) {
							removeDialog(3);
							pendingTask = null;
							pendingTrack = null;
							if (handler != null && trackInfo != null && trackInfo.length() > 0) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										new android.support.v7.app.AlertDialog.Builder(Audio75005.this)
												.setTitle(R.string.track_info_dialog_title)
												.setMessage(trackInfo)
												.create().show();
									}
								});
							}
						}

						@Override
						public void onTaskCancelled() {
							removeDialog(3);
							pendingTask = null;
							pendingTrack = null;
						}
					};

					if (track.isAsset()) {
						AssetTrackInfoTask atask = new AssetTrackInfoTask(listener);
						pendingTask = atask;

						try {
							String baseDir = playlist.folder;
							String assetPath;
							// Asset paths are prefixed with the playlist folder; for example
							// folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
							if (baseDir != null && !"".equals(baseDir)) {
								assetPath = baseDir + "/" + track.uri;
							}
							else {
								assetPath = track.uri;
							}
							atask.execute(getAssets().openFd(assetPath));
						}
						catch (IOException ex) {
							// A missing asset clears the pending state and removes the progress
							// dialog.
							ex.printStackTrace();
							pendingTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					}
					else {
						FileTrackInfoTask ftask = new FileTrackInfoTask(listener);
						pendingTask = ftask;
						ftask.execute(track.uri);
					}
				}
			}
			else {
				// With no pending track there is nothing to fetch, so the progress dialog is
				// removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isThemeActive(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int foreground) {
		// -1 means no swatch colour and leaves toolbarColor unchanged.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio75005_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when a service is bound and its playlist matches this activity's.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * With no menu item yet, the request is remembered in refreshing and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshing = false;
		}
		else {
			refreshing = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshing = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		MenuItem shareItem;

		// The share item is always shown as an action with its icon when shareVisible is set, and
		// removed otherwise.
		if (shareVisible) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for a manager-backed playlist; a pending refresh animation
		// starts as soon as the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the current repeat mode in the repeat mode submenu.
	 *
	 * @param menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatModeMenuItem;
		Playlist.RepeatMode repeatMode;
		SubMenu repeatModeSubMenu;

		repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				repeatMode = currentRepeatMode();
				int checkItem;
				// Any mode other than ONE_TRACK or ALL_TRACKS checks the OFF item.
				switch (repeatMode) {
					case ONE_TRACK: checkItem = R.id.repeat_mode_single; break;
					case ALL_TRACKS: checkItem = R.id.repeat_mode_all; break;
					default:
					case OFF: checkItem = R.id.repeat_mode_off; break;
				}
				repeatModeMenuItem = repeatModeSubMenu.findItem(checkItem);
				if (repeatModeMenuItem != null) {
					repeatModeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Playlist.RepeatMode repeatMode;
		boolean itemWasHandled = true;
		switch (menuItem.getItemId()) {
			// The scroll position is saved before re-expanding, so updateList can restore it
			// afterwards.
			case R.id.refresh:
				saveScrollPosition();
				loadExpandedPlaylist();
				String event = analyticsEventName();
				String activity = getActivityTitleForAnalytics();
				break;

			// Shuffle items report unhandled, so they fall through to the superclass.
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				itemWasHandled = false;
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				itemWasHandled = false;
				break;

			case R.id.repeat_mode_off:
				repeatMode = Playlist.RepeatMode.OFF;
				// Repeat items are applied only when a playlist exists; otherwise they fall
				// through to the superclass.
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
				}
				else {
					itemWasHandled = false;
				}
				break;

			case R.id.repeat_mode_single:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
				}
				else {
					itemWasHandled = false;
				}
				break;

			case R.id.repeat_mode_all:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
				}
				else {
					itemWasHandled = false;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;

			case R.id.share:
				String shareString = "";
				// With active playback, the share text is the now-playing text (unless it equals
				// the no-track text) plus a shareable URL; otherwise it is built from the
				// playlist's current item.
				if (audioService != null && audioService.isActive()) {
					String trackLabel = audioService.getNowPlayingText();
					if (trackLabel != null && trackLabel.length() > 0 &&
							!trackLabel.equals(getString(R.string.no_track))) {
						shareString = getString(R.string.listening_to, trackLabel);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrlShareable()) {
						if (shareString.length() > 0) {
							shareString += " ";
						}
						shareString += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item = playlist.getCurrentItem();
					shareString = buildTrackLabel(item);
				}
				// An empty share text falls back to listening_to with this activity's title.
				String trackLabel = ((shareString.length() == 0) ?
						getString(R.string.listening_to,
								AppActivities.getTitle(Audio75005.this,
										activityIndex))
						: shareString);
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
				startActivity(shareIntent);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopPlayback = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopPlayback);
				}
				break;

			default:
				itemWasHandled = false;
				break;
		}
		return (itemWasHandled || super.onOptionsItemSelected(menuItem));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// Item id -1 carries no track index and goes to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		String activity, event;
		AudioItem audioItem;
		Intent intent = null;
		int groupId = item.getGroupId();
		// Groups 1 to 4 come from onCreateContextMenu; the other group numbers are also decoded
		// here and use the item id as the track index.
		switch (groupId) {
			case 1:
			case 2:
			case 3:
				if (groupId == 1 && !ringtoneAllowed) break;
				if (groupId == 2 && !notificationAllowed) break;
				if (groupId == 3 && !alarmAllowed) break;
				// The sound request first needs permission to write settings; only then does
				// saveWithPermission check the storage permission.
				if (canWriteSettings()) {
					saveWithPermission(groupId, index);
				}
				else {
					requestWriteSettings(groupId, index);
				}
				break;

			case 4:
				if (!shareAllowed) break;
				if (playlist != null) {
					AudioItem currentItem = playlist.get(index);
					if (currentItem != null) {
						String shareString = buildTrackLabel(currentItem);
						String trackLabel = ((shareString.length() == 0) ?
								getString(R.string.listening_to,
										AppActivities.getTitle(Audio75005.this,
												activityIndex))
								: shareString);
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
					}
					else {
						Toast.makeText(Audio75005.this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Audio75005.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;

			// Track info is fetched in onPrepareDialog for dialog 3, which reads pendingTrack.
			case 6:
				// track info
				if (playlist != null) {
					audioItem = playlist.get(index);
					if (audioItem != null) {
						pendingTrack = audioItem;
						showDialog(3);
					}
				}
				break;

			case 11:
				// download and play
				if (playlist != null) {
					audioItem = playlist.get(index);
					// Download-and-play applies only to remote tracks that are not live streams.
					if (audioItem == null || !audioItem.isRemote() || audioItem.trackType.isLiveStream()) {
						break;
					}
					// The play intent goes inside a PendingIntent that the cache service fires
					// once the download finishes; the two PendingIntents get separate request
					// codes from IdGenerator, along with a load intent so the playlist can be read
					// back.
					int requestCode = IdGenerator.next();
					Playlist playlistCopy = playlist;
					String contentTitle = audioItem.title;
					// create the intent for playing a track in the playlist
					Intent playTrackIntent = new Intent("com.evretec.golfing.sounds.audio.action.PLAY", null, this,
							AudioService.class);
					playTrackIntent.putExtra("com.evretec.golfing.sounds.extra.TRACK_INDEX", index);
					playTrackIntent.putExtra("com.evretec.golfing.sounds.extra.PLAYER_TYPE", 1);
					if (playlistCopy != null) {
						playTrackIntent.putExtra("com.evretec.golfing.sounds.extra.PLAYLIST_ID",
								playlistCopy.playlistId);
					}
					playTrackIntent.putExtra("com.evretec.golfing.sounds.extra.PLAYLIST_MANAGER_PREFIX",
							Audio75005_PlaylistManager.getActionPrefix());
					if (contentTitle != null && !contentTitle.isEmpty()) {
						playTrackIntent.putExtra("com.evretec.golfing.sounds.extra.TITLE", contentTitle);
					}
					// create the intent for loading a playlist
					Intent loadPlaylist = Audio75005_PlaylistManager.createLoadIntent(
							this, "Audio75005_playlist.json");
					playTrackIntent.putExtra("com.evretec.golfing.sounds.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));
					final PendingIntent playPending = PendingIntent.getService(this, requestCode,
							playTrackIntent, 0);
					// Without a PendingIntent, nothing can start playback later, so the download
					// is not started.
					if (playPending == null) {
						Toast.makeText(Audio75005.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						break;
					}
					// A bound cache service is called directly; otherwise a DOWNLOAD intent
					// carrying the same autoplay PendingIntent starts the service.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true,
								playPending);
					}
					else {
						Intent downloadTrackIntent = new Intent("com.evretec.golfing.sounds.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadTrackIntent.putExtra("com.evretec.golfing.sounds.extra.FROM_URI", audioItem.uri);
						downloadTrackIntent.putExtra("com.evretec.golfing.sounds.extra.AUTOPLAY", true);
						downloadTrackIntent.putExtra("com.evretec.golfing.sounds.extra.AUTOPLAY_INTENT",
								playPending);
						startService(downloadTrackIntent);
					}
					event = analyticsEventName();
					activity = getActivityTitleForAnalytics();
				}
				break;

			case 12:
				// download
				if (playlist != null) {
					audioItem = playlist.get(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService == null) {
							intent = new Intent("com.evretec.golfing.sounds.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evretec.golfing.sounds.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.evretec.golfing.sounds.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							audioCacheService.downloadItem(audioItem.uri);
						}
					}
				}
				break;

			// Cancelling is sent to FileDownloader only for QUEUED or DOWNLOADING entries, with
			// the time and the current cache file name.
			case 13:
				// cancel download
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.get(index);
					if (audioItem != null) {
						AudioCacheService cacheService = audioCacheService;
						String fromUri = audioItem.uri;
						if (cacheService.cacheMap != null && fromUri != null && fromUri.length() > 0) {
							CacheItem.CacheItemStatus status = cacheService.cacheMap.getStatus(fromUri);
							if (status == CacheItem.CacheItemStatus.QUEUED ||
									status == CacheItem.CacheItemStatus.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.evretec.golfing.sounds.FileDownloader.action.CANCEL",
										null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.evretec.golfing.sounds.extra.FROM_URI", fromUri);
								cancelIntent.putExtra("com.evretec.golfing.sounds.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra("com.evretec.golfing.sounds.extra.AUDIO_CACHE_FILENAME",
										cacheService.currentFileName);
								cacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;

			// Groups 14 and 15 both play the track at the index.
			case 14:
			case 15:
				// play
				playTrack(index);

				event = analyticsEventName();
				activity = getActivityTitleForAnalytics();
				break;

			case 16:
				// pause
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the current track of the playlist the service is
					// playing.
					if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrent(index)) {
						audioService.playerType = 1;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(),
								null, Audio75005.this, audioService.getClass());
					}
				}
				if (intent != null) {
					startService(intent);
				}
				break;

			case 17:
				// stop
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrent(index)) {
						audioService.playerType = 1;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getStopAction(),
								null, Audio75005.this, audioService.getClass());
					}
				}
				if (intent != null) {
					startService(intent);
				}
				break;

			case 18:
				// reset the cache entry, releasing the track first if it is playing
				boolean playlistChanged;
				playlistChanged = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrent(index)) {
						audioService.playerType = 1;
						audioService.setAutoStart(false);
						// The playing track's player is released before its cache entry is reset
						// to size 0 and NONE; for any other track only the entry is reset, and
						// only when the cache service is bound.
						audioService.release();
						if (audioCacheService != null) {
							String fromUri = playlist.getUri(index);
							audioCacheService.setItemSizeAndStatus(fromUri, 0, CacheItem.CacheItemStatus.NONE);
						}
						playlistChanged = true;
					}
					else {
						if (audioCacheService != null) {
							String fromUri = playlist.getUri(index);
							audioCacheService.setItemSizeAndStatus(fromUri, 0, CacheItem.CacheItemStatus.NONE);
							playlistChanged = true;
						}
					}
					if (playlistChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// delete the cached file
				if (playlist != null) {
					audioItem = playlist.get(index);
					if (audioItem != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.evretec.golfing.sounds.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evretec.golfing.sounds.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// SoundboardService is bound with the START action and player type 1; the binder hands
		// back the AudioService used everywhere else.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.evretec.golfing.sounds.soundboard.action.START", null, this,
					SoundboardService.class);
			intent.putExtra("com.evretec.golfing.sounds.extra.PLAYER_TYPE", 1);
			Audio75005.this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache binding triggers the file switch and CacheSyncTask in cacheServiceConnection.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with LocalBroadcastManager, so only in-process local broadcasts
		// reach them; the null checks stop a second registration, and onStop clears them.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evretec.golfing.sounds.broadcast.STATE_CHANGED");
			filter.addAction("com.evretec.golfing.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evretec.golfing.sounds.broadcast.POSITION_CHANGED");
			filter.addAction("com.evretec.golfing.sounds.broadcast.TRACK_CHANGED");
			filter.addAction("com.evretec.golfing.sounds.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evretec.golfing.sounds.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evretec.golfing.sounds.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.evretec.golfing.sounds.Audio75005.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evretec.golfing.sounds.Audio75005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evretec.golfing.sounds.Audio75005.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evretec.golfing.sounds.Audio75005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evretec.golfing.sounds.Audio75005.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio75005_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistState();
			}
		}

		// Unbinding below would leave the task reading services that are going away, so it is
		// cancelled first.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset, so the next onStart binds again.
		if (serviceBound) {
			Audio75005.this.unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are dropped and looked up again after restart; currentTimeView is kept.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				// For example, lastRotation 0 and current rotation 1 means a rotation, so playback
				// continues; an equal rotation stops it.
				int currentRotation = display.getRotation();
				// keep playing when the pause comes from a rotation
				if (lastRotation == currentRotation) {
					Intent stopPlaybackIntent =
							new Intent(audioService.getStopAction(),
									null, Audio75005.this, audioService.getClass());
					startService(stopPlaybackIntent);
				}
			}
		}

		saveScrollPosition();
		// Cleared here so that only a later onRetainCustomNonConfigurationInstance can mark a
		// recreation.
		configChanging = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// A manager-backed playlist is refreshed from the manager's status: EXPANDED expands
		// again, SAVED loads with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			LoadStatus loadStatus;
			loadStatus = Audio75005_PlaylistManager.readStatus(this);
			if (loadStatus == LoadStatus.EXPANDED) {
				loadExpandedPlaylist();
			}
			else if (loadStatus == LoadStatus.SAVED) {
				loadPlaylist(24*60*60*1000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		boolean stopPlayback = false;

		// Playback stops when the activity is finally destroyed, but not during a recreation.
		if (audioService != null) {
			if (!configChanging && audioService.isPlaying()) {
				stopPlayback = true;
			}
		}
		if (stopPlayback) {
			Intent stopPlaybackIntent =
					new Intent(audioService.getStopAction(),
							null, Audio75005.this, audioService.getClass());
			Audio75005.this.startService(stopPlaybackIntent);
		}

		// A running track-info fetch is cancelled so its callback cannot touch dialogs of a
		// destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Runs only during a configuration change, between onStop and onDestroy, which then leave
		// playback running.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2, 3 set the ringtone, notification and alarm sounds. The pending values
		// are cleared whatever the result.
		switch (requestCode) {
			case 1:
				// Only one permission is requested, so the first result decides; an empty result
				// array counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 comes from the write-settings screen; if writing is now allowed, the stored
		// request continues to the storage step, and otherwise the pending pair is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					saveWithPermission(pendingRequestCode, pendingItemId);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
