/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one action intent
 * at a time, with action and broadcast names built from getActionPrefix(). Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so the static helpers can
 * check progress from any context without a service instance. Results go out as local broadcasts
 * carrying the file name, the playlist id or the status name. The static currentPlaylist links the
 * actions: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591160262_1913786930_PlaylistManager extends IntentService
{
	/**
	 * Assigned in onCreate, so every broadcast method depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by CANCEL on the main thread and read on the worker thread, which is why it is volatile.
	 * Nothing shown resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the running expander so that CANCEL and onDestroy can cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * The last value passed to updateStatus. Error and not-loaded broadcasts send its name, so
	 * callers must update it before they broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistIo playlistIo;

	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Sets the max age to 0, which loadPlaylist treats as no age limit. A LOAD intent without this
	 * extra gets a one-day limit in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audioplayer_1591160262_1913786930_PlaylistManager.class);
		intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null unless the read succeeded and the data is fresh enough. Every non-cancelled
	 * outcome is also recorded as a status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistIo = new Playlist.PlaylistIo();

		if (playlistIo != null)
		{
			try
			{
				// Taken before the read, so the age is measured from the moment the load started.
				long now = System.currentTimeMillis();

				playlistIo.read(this, fileName);
				// A cancelled or failed load leaves playlist null. A failed one is ERROR_LOADING; a
				// cancelled one is left to the caller, which reports CANCELLED_LOADING.
				boolean loadCancelled = playlistIo.isCancelled();
				boolean loadFailed = playlistIo.isFailed();

				if (!loadCancelled && !loadFailed)
				{
					long playlistAge = now - playlistIo.timestamp;

					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// the age is greater than the limit and the result is STALE. A timestamp in
					// the future gives a negative age and is also STALE.
					if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis)))
					{
						playlist = null;
						updateStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistIo.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loadFailed)
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, not the in-memory field, and returns UNKNOWN when none has been
	 * saved. valueOf throws IllegalArgumentException if the stored string is not an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.Audioplayer_1591160262_1913786930.PlaylistManager", Context.MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusString);
		}

		return playlistStatus;
	}

	public static String getActionPrefix()
	{
		return "com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.Audioplayer_1591160262_1913786930.PlaylistManager" + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty file name, skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast. A failed write reaches that same tail. Only a
	 * successful write returns early.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
		{
			updateStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistIo(playlist);

			if (playlistIo == null)
			{
				return;
			}

			try
			{
				playlistIo.write(this, fileName);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Every status change goes through here, so the field and the preferences stay in step.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(
				"com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.Audioplayer_1591160262_1913786930.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null)
		{
			i.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILENAME", fileName);
		}

		if (playlistId != null)
		{
			i.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks use the persisted status, so activities can call them while the service is busy
	 * or gone.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public Audioplayer_1591160262_1913786930_PlaylistManager()
	{
		// The name is used for the IntentService worker thread.
		super("Audioplayer_1591160262_1913786930_PlaylistManager");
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
		// An in-progress load is cancelled, but not while status is SAVING, so a save that is
		// under way is not cut off by teardown.
		if ((status != PlaylistStatus.SAVING) && (playlistIo != null) && (playlistIo.isPending() || playlistIo.isRunning()))
		{
			playlistIo.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
		}

		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// LOADING is recorded before the file name is checked, so even an invalid request
				// moves the status forward.
				updateStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if ((fileName == null) || ("".equals(fileName)))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than not-loaded. An expander cancelled during an
					// earlier EXPAND also counts here.
					if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist == null)
					{
						// Reached for STALE, NOT_FOUND or ERROR_LOADING. Receivers get that status
						// in the STATUS extra.
						Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(i);
					}
					else
					{
						Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast is sent, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						i.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILENAME", fileName);
						i.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot, so a setCurrentPlaylist call during expansion does not
				// change which playlist is expanded.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (playlist != null)
				{
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILENAME");
					// A null file name passes this test. If the flag is set, savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = ((!("".equals(fileName)))
							&& (intent.getBooleanExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

					// A CANCEL received before this point stops the request before any resources
					// are read.
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist keeps the current playlist's id, name,
								// author, creation time, description and image. Only its tracks
								// come from the four resource arrays.
								Playlist.PlaylistExpander builder = playlistExpander;
								builder.author = playlist.author;
								builder.created = playlist.created;
								builder.description = playlist.description;
								builder.image = playlist.image;
								expandedPlaylist = builder.setTracks(files, titles, descriptions, trackTypes).expand();
							}
						}
					}

					// A cancelled expander wins over any result, just as cancellation does when
					// loading.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null)
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. currentPlaylist is replaced
						// only below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							i.putExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}

						// Saving moves the status from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, so readers of the status see the save, not the expansion.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, fileName);
						}
					}
				}
				else
				{
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither a file name nor an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// savePlaylist sets SAVING again for valid input. For invalid input it goes
				// straight to ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;

				if (playlistIo != null)
				{
					playlistIo.state = Playlist.PlaylistIo.LoaderState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// stopSelf asks the service to stop, which leads to onDestroy and its cancellation
				// of any pending work.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued for onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
