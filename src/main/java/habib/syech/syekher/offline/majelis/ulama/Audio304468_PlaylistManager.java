/*
 * Runs playlist work as queued intents on an IntentService worker thread. LOAD reads a playlist
 * file, EXPAND adds tracks from string-array resources to the current playlist, and SAVE writes
 * the current playlist out. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so the static getStatus and is* helpers can report progress from any
 * context. Results go out as broadcasts, and a loaded or expanded playlist is kept in a static
 * field that EXPAND and SAVE then read, so a LOAD or a setCurrentPlaylist call must come first.
 * CANCEL is handled early in onStartCommand by flagging and cancelling the running loader or
 * expander.
 */
package habib.syech.syekher.offline.majelis.ulama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import habib.syech.syekher.offline.majelis.ulama.Playlist.PlaylistExpander;
import habib.syech.syekher.offline.majelis.ulama.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio304468_PlaylistManager extends IntentService
{

    /**
     * The name passed to super names the worker thread. Status starts as UNKNOWN only in memory,
     * because preferences are not written until the first setStatus call.
     */
    public Audio304468_PlaylistManager()
    {
        super("Audio304468_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads filename with a new PlaylistLoader and returns the playlist only when it is fresh.
     * Every other outcome returns null and leaves the reason in status: STALE, NOT_FOUND or
     * ERROR_LOADING. A maxAgeMilliSecs of 0 or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        // The loader is stored in the field so that onStartCommand and onDestroy can cancel a read
        // in progress.
        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the read, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 1000 and a stored timestamp 1500 ms before now, age is
                    // 1500, so the status is STALE and null is returned. A timestamp later than
                    // now gives a negative age, which is also treated as stale.
                    if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else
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
     * Reads the last status that setStatus persisted, using the same preferences name and key, so
     * callers outside the service can query it without an instance. With no stored entry it
     * returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist through a new PlaylistLoader. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException sets ERROR_SAVING and sends the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            // SAVING is set before writing because onDestroy checks it and then leaves the loader
            // alone, so a write in progress is not cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // Reached only when write threw; the successful path returned above.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Keeps the field and the preference entry in step. commit writes synchronously, so a
     * getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSaving too, so during an expansion isLoading and isSaving
     * both return true.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred. The filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // On destroy, a pending or running loader is marked cancelled unless status is SAVING, so
        // a save in progress runs to its end. The expander is cancelled whenever it is pending or
        // running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the filename check, so isLoading is true from the start
                // of the request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the literal default limit applies. Passing 0 disables
                // the age check in loadPlaylist.
                long maxAgeMilliSecs = intent.getLongExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // A cancel that arrives during the read sets cancelled or marks the loader. The
                // playlist is then dropped, and CANCELLED_LOADING replaces whatever status
                // loadPlaylist set.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Only a fresh playlist becomes the shared current playlist that
                            // EXPAND and SAVE use.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING, as left by
                        // loadPlaylist, so receivers learn why nothing was loaded.
                        broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else
            if ("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist. With none, it ends at ERROR_EXPANDING with no filename or id
                // in the broadcast.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    // Resource id extras that are missing default to 0.
                    int filesResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
                    boolean save;
                    // Saving happens only when the flag is set and the filename is not the empty
                    // string. A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    {
                        save = true;
                    } else
                    {
                        save = false;
                    }
                    Playlist expandedPlaylist;
                    // A cancel received before expansion starts ends the request here, without
                    // building an expander.
                    if (cancelled)
                    {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else
                    if (playlist != null)
                    {
                        Resources resources = getResources();
                        expandedPlaylist = null;
                        if (resources != null)
                        {
                            // The expander is stored in the field so that CANCEL or onDestroy can
                            // cancel it while tracks are added and built.
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            expandedPlaylist = null;
                            if (expander != null)
                            {
                                String[] tracks = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // A new expander receives only the id and title. These four copies
                                // carry the remaining metadata over to the expanded playlist.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else
                    {
                        expandedPlaylist = null;
                    }
                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded form.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (save)
                        {
                            // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                    } else
                    {
                        // Reached when no expanded playlist was produced, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else
            if ("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again itself. This earlier call makes isSaving true
                // before the filename extra is read.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
                return;
            } else
            {
                "habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.action.CANCEL".equals(action);
                // CANCEL and any unknown action end here. CANCEL's work has already been done in
                // onStartCommand.
                return;
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. This lets CANCEL take effect while
     * onHandleIntent is still busy with an earlier request, instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf ends the service, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        // The intent is still passed on and queued. When the worker reaches a CANCEL,
        // onHandleIntent just returns.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so the current playlist outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes it on the main thread and onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    /**
     * The in-memory copy of the persisted status, which broadcastError reads for its STATUS extra.
     */
    private volatile PlaylistStatus status;
}
