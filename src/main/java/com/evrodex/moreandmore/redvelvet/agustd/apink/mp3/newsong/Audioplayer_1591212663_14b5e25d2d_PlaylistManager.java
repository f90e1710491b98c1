/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to in-process listeners through LocalBroadcastManager. Progress is kept as
 * a PlaylistStatus, both in a volatile field and in a private SharedPreferences file, so the
 * static queries can read it from any context without a service instance. A static current
 * playlist links the steps: a successful load or expand sets it while broadcasting, and a later
 * EXPAND or SAVE works on it. A CANCEL intent is acted on in onStartCommand on the main thread,
 * flagging cancellation and stopping the active reader/writer or expander while the worker thread
 * is busy.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591212663_14b5e25d2d_PlaylistManager extends IntentService
{
	/**
	 * Every accepted action is this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
	 * "action.CANCEL", built the same way in onStartCommand, onHandleIntent and createLoadIntent,
	 * so changing it changes all of them.
	 */
	public static String getActionPrefix()
	{
		return "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.Audioplayer_1591212663_14b5e25d2d.PlaylistManager.";
	}
	
	/**
	 * Holds the last status set by this instance. Error and not-loaded broadcasts send its name,
	 * and onDestroy reads it so that a save in progress is left running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * These are written on the worker thread and read on the main thread by onStartCommand and
	 * onDestroy, which is why they are volatile. playlistIo is replaced for each load and each
	 * save.
	 */
	private volatile Playlist.PlaylistIo playlistIo;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once a CANCEL sets this, it stays true for this instance: LOAD and EXPAND intents handled
	 * afterwards report as cancelled, while SAVE does not check it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Created in onCreate; every broadcast helper relies on onCreate having run first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Reads the persisted value rather than a running service, so it reflects the last status
	 * written even after the service is gone. It returns UNKNOWN when the preferences file or the
	 * key is absent.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String key = "STATUS";
		String statusStr = null;
		SharedPreferences sp = context.getSharedPreferences("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.Audioplayer_1591212663_14b5e25d2d.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(key)) statusStr = sp.getString(key, PlaylistStatus.UNKNOWN.name());
			if (statusStr != null) status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * The field is set before persisting so that a broadcast sent right afterwards carries the new
	 * status name.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		String key = "STATUS";
		putStatusPreference(key, status);
	}
	
	private void putStatusPreference(String key, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.Audioplayer_1591212663_14b5e25d2d.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, blocking the worker thread, so a receiver that
				// calls getStatus after a broadcast sees the value written before it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Process-wide playlist, set only when a load or expand result is broadcast. EXPAND copies its
	 * metadata and SAVE writes it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts here as well as in isLoadingOrExpanding, since an EXPAND with
	 * SAVE_AFTER_EXPANDING goes on to save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Audioplayer_1591212663_14b5e25d2d_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1591212663_14b5e25d2d_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so CANCEL takes effect at once
		// instead of waiting behind the running request. The CANCEL intent still reaches super and
		// is queued, and onHandleIntent then ignores it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (("" + getActionPrefix() + "" + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if (playlistIo != null)
				{
					// Marks the current reader or writer as cancelled; loadPlaylist and
					// onHandleIntent test isCancelled after the read returns.
					playlistIo.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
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
			if (("" + getActionPrefix() + "" + "action.LOAD").equals(action))
			{
				// LOADING is persisted first so that isLoadingOrExpanding is true for the whole
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the maximum age defaults to 86400000 ms, one day.
				// createLoadIntent sends 0, which turns the age check off.
				final long maxAgeMillis =
						intent.getLongExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns and overrides any status
					// loadPlaylist set, so even a loaded playlist is dropped and an error is
					// broadcast.
					if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							broadcastPlaylistLoaded(playlist, filename);
						}
						else
						{
							// A null playlist covers STALE, NOT_FOUND and ERROR_LOADING. The
							// not-loaded broadcast carries the status name so receivers can tell
							// these apart.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			if (("" + getActionPrefix() + "" + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;
					Playlist playlist = null;
					// Missing resource-id extras default to 0. The four string arrays are read and
					// handed together to setTracks.
					int filesResId =
							intent.getIntExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId =
							intent.getIntExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId =
							intent.getIntExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId =
							intent.getIntExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save =
							(!"".equals(filename)
							&& intent.getBooleanExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else
					{
						if (currentPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The expander is stored in the field before work starts so that
								// CANCEL and onDestroy can reach it during expand.
								playlistExpander =
										new Playlist.PlaylistExpander(currentPlaylist.id,
												currentPlaylist.name);
								if (playlistExpander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander expander = playlistExpander;
									// Id and name go through the constructor; the other metadata
									// is copied from the current playlist.
									expander.author = currentPlaylist.author;
									expander.created = currentPlaylist.created;
									expander.description = currentPlaylist.description;
									expander.image = currentPlaylist.image;
									playlist = expander.setTracks(files, titles, descriptions, trackTypes).expand();
								}
							}
						}
					}
					// An expander cancelled during setTracks or expand reports CANCELLED_EXPANDING
					// even if a playlist came back.
					if (!(playlistExpander != null && playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist, which becomes current
							// inside broadcastPlaylistExpanded.
							AudioService.onPlaylistExpanded(playlist);
							broadcastPlaylistExpanded(playlist);
							// The save runs after the expanded broadcast, so receivers hear of the
							// expansion first. Status then moves on through SAVING to SAVED or
							// ERROR_SAVING.
							if (save) savePlaylist(playlist, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Without a current playlist there is nothing to expand, so the error is
					// broadcast with neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else
			if (("" + getActionPrefix() + "" + "action.SAVE").equals(action))
			{
				// A null current playlist or an empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String filename =
						intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else
			if (("" + getActionPrefix() + "" + "action.CANCEL").equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// A pending or running reader is cancelled unless a save is under way. A pending or
		// running expander is always cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning()))
			{
				playlistIo.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning()
				|| playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Worked example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms before
	 * checkTime, the age 90000000 exceeds the limit, so the status becomes STALE and null is
	 * returned. A timestamp later than checkTime gives a negative age and is also stale. A
	 * maxAgeMillis of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistIo = new Playlist.PlaylistIo();
		if (playlistIo != null)
		{
			try
			{
				// The time is taken before the read, so the read's own duration does not add to
				// the file's age.
				long checkTime = System.currentTimeMillis();
				playlistIo.read(this, filename);
				// A read that was cancelled but did not fail leaves the status at LOADING and
				// returns null; onHandleIntent then reports the cancellation.
				if (!(playlistIo.isCancelled() || playlistIo.isFailed()))
				{
					long fileAgeMillis = checkTime - playlistIo.timestamp;
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistIo.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before broadcastPlaylistLoaded makes this
						// the current playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistIo.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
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
		return playlist;
	}
	
	/**
	 * SAVED is set only if write returns without an exception; any IOException becomes
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// A new writer replaces playlistIo so that CANCEL and onDestroy act on the save rather
			// than on an earlier load.
			playlistIo = new Playlist.PlaylistIo(playlist);
			if (playlistIo != null)
			{
				try
				{
					playlistIo.write(this, filename);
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
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.Audioplayer_1591212663_14b5e25d2d" + ".PlaylistManager.broadcast" + ".PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILENAME",
				filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.Audioplayer_1591212663_14b5e25d2d" + ".PlaylistManager.broadcast" + ".PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILENAME",
					filename);
			intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.Audioplayer_1591212663_14b5e25d2d" + ".PlaylistManager.broadcast" + ".PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the field's current value, for example STALE or NOT_FOUND, as set by loadPlaylist.
		intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.STATUS",
				status.name());
		intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILENAME",
				filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.Audioplayer_1591212663_14b5e25d2d" + ".PlaylistManager.broadcast" + ".PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * The filename and id extras are added only when non-null, so receivers may get either, both
	 * or neither.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.Audioplayer_1591212663_14b5e25d2d" + ".PlaylistManager.broadcast" + ".ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
		{
			intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Convenience method used for creating a load-from-file intent.
	 * Use the action LOAD.
	 *
	 * @param context the context
	 * @param filename the filename for loading
	 *
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// A maximum age of 0 means loadPlaylist skips the staleness check, so any file that reads
		// successfully is loaded.
		Intent result = new Intent(getActionPrefix() + "" + "action.LOAD", null, context,
				Audioplayer_1591212663_14b5e25d2d_PlaylistManager.class);
		result.putExtra(
				"com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
}
