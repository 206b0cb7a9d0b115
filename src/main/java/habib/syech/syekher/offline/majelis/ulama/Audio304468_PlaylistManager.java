package habib.syech.syekher.offline.majelis.ulama;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import habib.syech.syekher.offline.majelis.ulama.Playlist.PlaylistExpander;
import habib.syech.syekher.offline.majelis.ulama.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time.
 * Results go out as broadcasts, and the last status is written to shared preferences.
 */
public class Audio304468_PlaylistManager extends IntentService
{

    public Audio304468_PlaylistManager()
    {
        // The name given to super names the worker thread.
        super("Audio304468_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null when the playlist is stale, cancelled, failed, missing or unreadable. The
     * status records which of these happened, except for cancelled or failed opens, which leave it
     * unchanged.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        Object obj = null;
        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                long l1 = System.currentTimeMillis();
                loader.read(this, s);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Age = now - file timestamp. A maxAge of 0 or less turns the age check off.
                    l1 -= loader.timestamp;
                    // A negative age means the timestamp is in the future, which also counts as
                    // stale. Example: with maxAge 86,400,000 ms and a file written 90,000,000 ms
                    // ago, the status becomes STALE and the file is not read.
                    if (l > 0L && (l1 < 0L || l1 > l))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        obj = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ((Playlist) (obj));
    }

    /**
     * Reads the status from shared preferences, so any component in the process can query it
     * without binding to the service. If nothing is stored, the result is UNKNOWN. A stored name
     * that matches no constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager", 0);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
        {
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playliststatus;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename is rejected before any write and reported as ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if (playlist == null || s == null || "".equals(s))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.write(this, s);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", s);
                sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
            // Only reached when the write threw.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);
            return;
        }
    }

    /**
     * Each status change is committed synchronously, so getStatus sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager", 0);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        // EXPANDING counts as loading.
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        // EXPANDING counts as saving as well.
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The status extra is always present, so receivers can tell which operation failed. Filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
        {
            intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", s);
        }
        if (s1 != null)
        {
            intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", s1);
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
        // The loader is never cancelled while the status is SAVING, so a write already under way
        // is left to finish.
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
            String s = intent.getAction();
            if ("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.action.LOAD".equals(s))
            {
                // LOADING is stored before the filename is checked, so status queries report
                // loading right away.
                setStatus(PlaylistStatus.LOADING);
                s = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
                // The default maximum age is 0x5265c00 = 86,400,000 ms, which is 24 hours.
                long l = intent.getLongExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (s == null || "".equals(s))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s, null);
                    return;
                }
                Playlist playlist1 = loadPlaylist(s, l);
                // Cancellation is checked after the load returns, because CANCEL can arrive on the
                // main thread while the load is running.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if (playlist1 != null)
                    {
                        if (playlist1 != null)
                        {
                            intent = new Intent();
                            intent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            // On success, currentPlaylist is replaced and the status stays as
                            // loadPlaylist left it, normally FRESH.
                            currentPlaylist = playlist1;
                            intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", s);
                            sendBroadcast(intent);
                        }
                    } else
                    {
                        intent = new Intent();
                        intent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        // The status tells receivers why loading failed, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS", status.name());
                        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", s);
                        sendBroadcast(intent);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s, null);
                    return;
                }
            } else
            if ("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.action.EXPAND".equals(s))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expand left in currentPlaylist. If
                // that is null, the result is ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    // The source id is captured now so that error broadcasts name the playlist
                    // that was asked for, not the expanded one.
                    String s1 = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int i = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int l1 = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String s2 = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
                    boolean flag;
                    // Saving after expansion needs SAVE_AFTER_EXPANDING to be true and a filename
                    // other than "". A null filename passes this test but is then rejected by
                    // savePlaylist with ERROR_SAVING.
                    if (!"".equals(s2) && intent.getBooleanExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    {
                        flag = true;
                    } else
                    {
                        flag = false;
                    }
                    Object obj1;
                    if (cancelled)
                    {
                        obj1 = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else
                    if (playlist != null)
                    {
                        Resources resources = getResources();
                        obj1 = null;
                        if (resources != null)
                        {
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            obj1 = null;
                            if (expander != null)
                            {
                                String as[] = resources.getStringArray(i);
                                String as1[] = resources.getStringArray(j);
                                String as2[] = resources.getStringArray(k);
                                String as3[] = resources.getStringArray(l1);
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                // The four resource string arrays are passed to the expander in
                                // this order: files, titles, descriptions, track types.
                                obj1 = expander.addTracks(as, as1, as2, as3).build();
                            }
                        }
                    } else
                    {
                        obj1 = null;
                    }
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, s1);
                    } else
                    if (obj1 != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (obj1 != null)
                        {
                            intent = new Intent();
                            intent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist becomes currentPlaylist before the optional
                            // save, and that expanded playlist is what gets written.
                            currentPlaylist = ((Playlist) (obj1));
                            intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", ((Playlist) (obj1)).id);
                            sendBroadcast(intent);
                        }
                        if (flag)
                        {
                            savePlaylist(((Playlist) (obj1)), s2);
                            return;
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, s1);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else
            if ("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.action.SAVE".equals(s))
            {
                // SAVE writes currentPlaylist. If no playlist has been loaded or expanded yet, it
                // fails with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                s = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, s);
                return;
            } else
            {
                "habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.action.CANCEL".equals(s);
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        if (intent != null)
        {
            String s = intent.getAction();
            // CANCEL is handled here, on the main thread, because the worker thread may be busy
            // inside onHandleIntent. The volatile fields make the flag and states visible to that
            // thread.
            if ("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.action.CANCEL".equals(s))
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
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on to the queue, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, i, j);
    }

    /**
     * Shared process-wide through the static accessors and never persisted, so it is lost when the
     * process ends.
     */
    private static Playlist currentPlaylist;
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    private volatile PlaylistStatus status;
}
