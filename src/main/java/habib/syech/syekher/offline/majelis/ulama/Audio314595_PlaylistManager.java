/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and announces each outcome by broadcast. Progress is kept as a status in an instance field and
 * also in private shared preferences, where other components read it through the static queries.
 * LOAD reads a file through a PlaylistLoader and makes the result the process-wide current
 * playlist. EXPAND builds a new playlist from the current one plus string-array resources and can
 * then save it, while SAVE writes the current playlist. CANCEL is acted on in onStartCommand on
 * the main thread, which marks the active loader and expander cancelled so the worker notices when
 * its step returns.
 */
package habib.syech.syekher.offline.majelis.ulama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio314595_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it,
     * possibly from the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for the current read or write, so that onStartCommand and onDestroy on the
     * main thread can cancel it while the worker is inside it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Set only during EXPAND, so that a CANCEL arriving while tracks are added can reach it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Only ever set to true, so once a CANCEL arrives, every later LOAD or EXPAND handled by this
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives a single service instance and any component in the process
     * can read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio314595_PlaylistManager() {
        super("Audio314595_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf would throw on a string that is
     * not a constant name, but setStatus only ever stores name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading too, so callers treat an expand in progress as the playlist not
     * being ready yet.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expand request can end by saving its result.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The status is kept in a field for this instance and in shared preferences for other readers.
     * commit writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect even
        // while the worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if ("habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // The loader is cancelled by setting its state directly, whereas the expander
                    // has its own cancel method.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to super and queued, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is left running so the file write is not cut
        // short. Outside of saving, a running or pending loader is cancelled. The expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending()))
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one
                // day.
                final long maxAgeMillisecs = intent.getLongExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // This is checked after the read returns, because a cancel can arrive during
                    // it. Cancellation outranks any result, so even a loaded playlist is dropped
                    // and ERROR is broadcast with CANCELLED_LOADING.
                    if (cancelled || ((playlistStore != null) && playlistStore.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // On success loadPlaylist has already left the status at FRESH.
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist gets the new one.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status extra carries the reason loadPlaylist set, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without attempting
                    // a read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource ID defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string check, so when the flag is set,
                    // savePlaylist later rejects the null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel received before expanding starts returns at once, with the source
                    // playlist id in the error.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources rsrc = getResources();
                            if (rsrc != null) {
                                // The expander is stored in the field before the slow addTracks
                                // and build calls, so that a CANCEL can reach it while they run.
                                // The album, artist, genre and description are copied from the
                                // source playlist.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    final String[] filenames = rsrc.getStringArray(filesResId);
                                    final String[] titles = rsrc.getStringArray(titlesResId);
                                    final String[] descriptions = rsrc.getStringArray(descsResId);
                                    final String[] trackTypes = rsrc.getStringArray(trackTypesResId);
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.album = playlist.album;
                                    playlistExpander.artist = playlist.artist;
                                    playlistExpander.genre = playlist.genre;
                                    expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is tested before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so a receiver that calls getCurrentPlaylist sees it.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            } else if ("habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the read succeeds and the data is within maxAgeMillisecs.
     * Otherwise it returns null, with the reason left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before the read, so the read's own duration does not add to
                // the measured age.
                long now = System.currentTimeMillis();
                playlistStore.read(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // A non-positive maximum turns the age check off. A timestamp in the future
                    // gives a negative age and counts as stale. For example, with a maximum of
                    // 86,400,000 ms and a file written 90,000,000 ms ago, the age exceeds the
                    // maximum, the status becomes STALE and null is returned.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Only a successful write returns early, after broadcasting PLAYLIST_SAVED. A null playlist, a
     * missing filename or an IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field while the status is SAVING, so onDestroy leaves it
            // writing.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra reads the field at send time, so each caller sets the failure status before
     * calling this. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
