/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist file and
 * rejects it if it is older than a maximum age. EXPAND builds a new playlist from the current one
 * plus tracks taken from four string-array resources, and SAVE writes the current playlist to a
 * file. Each result is kept in a static current playlist and announced by broadcast intents, and
 * every status change is also committed to private shared preferences so static helpers such as
 * isLoading can read it from any context. A CANCEL intent is caught in onStartCommand on the main
 * thread, which flags the running loader or expander and stops the service.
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

public class Audio304471_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by callers. It is set after a successful LOAD or EXPAND and read
   * by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent uses
   * these fields on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Set only by a CANCEL intent in onStartCommand. LOAD checks it after loading and EXPAND checks
   * it before expanding.
   */
  private volatile boolean cancelled;
  
  /**
   * Creates the service with the name of its worker thread.
   */
  public Audio304471_PlaylistManager()
  {
    super("Audio304471_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
	  return currentPlaylist;
  }
  

  /**
   * Reads the file with a new PlaylistLoader and returns a playlist only when the read succeeds
   * and the file is young enough. Every other outcome returns null and leaves the reason in
   * status: STALE, ERROR_LOADING or NOT_FOUND. A maxLastModifiedMilliseconds of zero or less turns
   * the age check off.
   */
  private Playlist loadPlaylist(String aPlaylistFilename, long maxLastModifiedMilliseconds)
  {
	  long creationTime = 0;
	  Playlist playlist = null;
	  
	  // Stored in the field rather than a local so that onStartCommand and onDestroy can cancel
	  // this read.
	  loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
      try
      {
        // Taken before the read, so the time spent reading is not counted toward the file's age.
        long nowMilliseconds = System.currentTimeMillis();
        
        loader.read(this, aPlaylistFilename);
        
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          creationTime = loader.timestamp;
          
          // For example, now = 1,000,000 and timestamp = 400,000 give an age of 600,000 ms.
          final long lastModifiedMilliseconds = nowMilliseconds - creationTime;
          
          // A negative age means the timestamp lies in the future, and that is treated as stale
          // too. With the default limit of 86,400,000 ms, an age of 90,000,000 ms gives STALE and
          // no playlist.
          if ((maxLastModifiedMilliseconds > 0
              && (lastModifiedMilliseconds < 0 || lastModifiedMilliseconds > maxLastModifiedMilliseconds)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
	          playlist = loader.toPlaylist(this);
	          setStatus(PlaylistStatus.FRESH);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // A missing file gets its own status, so receivers can tell it apart from a read that
        // failed.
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
   * Reads the status last committed by setStatus from any instance of the service, or UNKNOWN if
   * none was ever stored. valueOf throws if the stored text is not a PlaylistStatus name, so only
   * setStatus should write this key.
   */
  static PlaylistStatus getStatus(ContextWrapper aContextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Must use the same preferences file and key as setStatus.
    SharedPreferences prefs = aContextWrapper.getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager", Context.MODE_PRIVATE);
    
    if (prefs != null && prefs.contains("STATUS"))
    {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static void setCurrentPlaylist(Playlist aPlaylist)
  {
	  currentPlaylist = aPlaylist;
  }
  
  /**
   * Writes the playlist through a PlaylistLoader and broadcasts PLAYLIST_SAVED with the filename
   * on success. A null playlist, a null or empty filename, or an IOException all fall through to
   * ERROR_SAVING and an ERROR broadcast.
   */
  private void savePlaylist(Playlist aPlaylist, String aPlaylistFilename)
  {
    if (aPlaylist != null && aPlaylistFilename != null && !"".equals(aPlaylistFilename))
    {
      setStatus(PlaylistStatus.SAVING);
      
      loader = new Playlist.PlaylistLoader(aPlaylist);
      
      if (loader == null)
      {
        return;
      }
	  
	  try
      {
        loader.write(this, aPlaylistFilename);
        
        setStatus(PlaylistStatus.SAVED);
        
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", aPlaylistFilename);
        
        sendBroadcast(broadcastIntent);
        
        // Returns early so the error steps below run only on failure.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(aPlaylistFilename, null);
  }
  
  
  /**
   * Keeps the status in the field for this instance and commits it to shared preferences for
   * getStatus. commit writes at once, so the value is stored before any following broadcast is
   * sent, and a receiver that calls getStatus sees it.
   */
  private void setStatus(PlaylistStatus aStatus)
  {
    status = aStatus;

    SharedPreferences prefs = getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager", Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      
      if (editor != null)
      {
        editor.putString("STATUS", aStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts ERROR with the current status name. The filename and playlist id extras are added
   * only when they are not null, so receivers must allow for their absence.
   */
  private void broadcastError(String aFilename, String aPlaylistId)
  {
    Intent broadcastIntent = new Intent();

    broadcastIntent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS", status.name());
    if (aFilename != null)
    {
      broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", aFilename);
    }
    
    if (aPlaylistId != null)
    {
      broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
    }
    
    sendBroadcast(broadcastIntent);
  }

  static boolean isExpanding(ContextWrapper aContextWrapper)
  {
    PlaylistStatus status = getStatus(aContextWrapper);

    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * Both LOADING and EXPANDING count as loading here.
   */
  static boolean isLoading(ContextWrapper aContextWrapper)
  {
    PlaylistStatus status = getStatus(aContextWrapper);
    
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING also counts here, since an EXPAND intent can go on to call savePlaylist.
   */
  static boolean isSaving(ContextWrapper aContextWrapper)
  {
    PlaylistStatus status = getStatus(aContextWrapper);
    
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  /**
   * Cancels a running or pending load and a pending or running expansion. When status is SAVING
   * the loader is left alone, so a write in progress can finish.
   */
  @Override
  public void onDestroy()
  {
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null)
      {
        if (loader.isRunning() || loader.isPending())
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }

    if (expander != null)
    {
      if (expander.isPending() || expander.isRunning())
      {
        expander.cancel();
      }
    }

    super.onDestroy();
  }
  
  /**
   * Runs on the worker thread, one intent at a time, and picks the work by the intent action. Each
   * branch sets a starting status first, so getStatus reflects it while the work runs.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    Intent broadcastIntent;
    
    if (intent != null)
    {
      final String intentAction = intent.getAction();
      
      /*
       *  perform tasks for various intent actions
       */
      if ("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.action.LOAD".equals(intentAction))
      {
        setStatus(PlaylistStatus.LOADING);
        
        /*
         * deal with LOAD intent action
         */  
        
        final String playlistFilename = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
        // The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
        final long maxAge = intent.getLongExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
        				
        Playlist playlist;
        
        if (playlistFilename == null || "".equals(playlistFilename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
          return;
        }
        else
        {
          // When this returns null, loadPlaylist has left the reason in status, and that status
          // goes out with PLAYLIST_NOT_LOADED below.
          playlist = loadPlaylist(playlistFilename, maxAge);
        }
        
        // did another action cancel this action?
        
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(playlistFilename, null);
          return;
        }
        
        if (playlist != null)
        {
          
	        if (playlist != null)
	        {
	          broadcastIntent = new Intent();
	          
	          broadcastIntent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.broadcast.PLAYLIST_LOADED");
	          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	          
	          // Set before sending, so a receiver that calls getCurrentPlaylist gets the new
	          // playlist.
	          setCurrentPlaylist(playlist);

	          broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", playlistFilename);
	          
	          sendBroadcast(broadcastIntent);
	        }
        }
        else
        {
          // no playlist was loaded, so report it together with the status
          
          broadcastIntent = new Intent();
          
          broadcastIntent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          
          // The status here is whatever loadPlaylist left, such as STALE or NOT_FOUND.
          broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", playlistFilename);
          
          sendBroadcast(broadcastIntent);
        }
      }
      else if ("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.action.EXPAND".equals(intentAction))
	  {
	    setStatus(PlaylistStatus.EXPANDING);
	    /*
	     * deal with EXPAND intent action
	     */  
	    
	    Playlist sourcePlaylist = currentPlaylist;
	    Playlist expandedPlaylist = null;
	
	    // EXPAND works on the playlist left by an earlier LOAD or EXPAND, and fails at once
	    // without one.
	    if (sourcePlaylist == null)
	    {
	      setStatus(PlaylistStatus.ERROR_EXPANDING);
	      broadcastError(null, null);
	      return;
	    }

	    final String playlistId = sourcePlaylist.id;
	    
	    // Each ID must name a string-array resource; the default of 0 names none.
	    final int filesResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", 0);
	    final int titlesResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", 0);
	    final int descriptionsResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    final int trackTypesResId = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    
	    final String playlistFilename = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
	    // A null filename passes the empty-string test, and savePlaylist then reports ERROR_SAVING
	    // for it.
	    final boolean save = ((!"".equals(playlistFilename)) && intent.getBooleanExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	    
	    // in case this action was cancelled by another
	    if (! cancelled)
	    {
	      if (sourcePlaylist != null)
	      {
	        Resources resources = getResources();
	
	        if (resources != null)
	        {
	          expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
	          
	          if (expander != null)
	          {
	            String[] files = resources.getStringArray(filesResId);
	            String[] titles = resources.getStringArray(titlesResId);
	            String[] descriptions = resources.getStringArray(descriptionsResId);
	            String[] trackTypes = resources.getStringArray(trackTypesResId);
	            
	            // Carries the source playlist's metadata over to the playlist the expander builds.
	            expander.lastModified = sourcePlaylist.lastModified;
	            expander.version = sourcePlaylist.version;
	            expander.parentId = sourcePlaylist.parentId;
	            expander.sourceFile = sourcePlaylist.sourceFile;
	            
	            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	          }
	        }
	      }
	    }
	    else
	    {
	      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	      broadcastError(null, sourcePlaylist.id);
	      return;
	    }
	    
	    // A CANCEL that arrives while addTracks runs marks the expander cancelled, and that wins
	    // over any playlist it returned.
	    if ((expander != null) && expander.isCancelled())
	    {
	      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	      broadcastError(null, playlistId);
	    }
	    else if (expandedPlaylist != null)
	    {
	      setStatus(PlaylistStatus.EXPANDED);
	      
	      if (expandedPlaylist != null)
	      {
	        broadcastIntent = new Intent();
	        
	        broadcastIntent.setAction("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
	        // Set before the broadcast for the same reason as in the LOAD branch.
	        setCurrentPlaylist(expandedPlaylist);
	        
	        broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	        
	        sendBroadcast(broadcastIntent);
	      }
	      
	      // Saving starts only after PLAYLIST_EXPANDED has been sent, on this same worker thread.
	      if (save)
	      {
	        savePlaylist(expandedPlaylist, playlistFilename);
	      }
	    }
	    else
	    {
	      setStatus(PlaylistStatus.ERROR_EXPANDING);
	      broadcastError(null, playlistId);
	    }
	  }
	  else if ("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.action.SAVE".equals(intentAction))
	  {
	    // Saves currentPlaylist as it stands; a null playlist leads to ERROR_SAVING.
	    setStatus(PlaylistStatus.SAVING);
	    /*
	     * deal with SAVE intent action
	     */  
	    
	    String playlistFilename = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
	    
	    savePlaylist(currentPlaylist, playlistFilename);
	  }
	  else if ("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.action.CANCEL".equals(intentAction))
	  {
	    /*
	     * deal with CANCEL intent action
	     * cancelling is handled in onStartCommand()
	     */  
	  }
    }
  }

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued, so a CANCEL
	 * reaches running work at once instead of waiting behind it. The flag, loader and expander it
	 * touches are the volatile fields that the worker thread reads.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// cancel running work right away, before queued intents are handled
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
		
		// The CANCEL intent is still queued here, and its branch in onHandleIntent does nothing.
		return(super.onStartCommand(intent, flags, startId));
	}
}
