/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, taking LOAD,
 * EXPAND, SAVE and CANCEL intents one at a time. LOAD reads a private file through a
 * PlaylistWriter, rejects stale data, stores the result in the static currentPlaylist, notifies
 * AudioService and sends a local broadcast. EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes currentPlaylist back to a file. Every step records a PlaylistStatus
 * in a field and in SharedPreferences, which readStatus and the is* helpers read back. CANCEL is
 * acted on in onStartCommand, which runs on the main thread, so it can stop work already in
 * progress.
 */
package com.telrevel.nabil7;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.telrevel.nabil7.Playlist.PlaylistExpander;
import com.telrevel.nabil7.Playlist.PlaylistExpander.ExpandState;
import com.telrevel.nabil7.Playlist.PlaylistWriter;
import com.telrevel.nabil7.Playlist.PlaylistWriter.WriteState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles Loading and Expanding Audio513745 Playlists in a background Worker thread
 */
public class Audio513745_PlaylistManager extends IntentService
{
                                                 /**
                                                  * Static, so it is shared by every instance of the
                                                  * service and by callers of getCurrentPlaylist and
                                                  * setCurrentPlaylist. LOAD and EXPAND replace it;
                                                  * EXPAND and SAVE read it.
                                                  */
                                                 private static Playlist      currentPlaylist ;

  /**
   * Volatile because the worker thread replaces it, while onStartCommand and onDestroy read and
   * cancel it from the main thread.
   */
  private volatile Playlist.PlaylistWriter       playlistWriter ;

  /**
   * Volatile for the same reason as playlistWriter; it holds the expander of the latest EXPAND.
   */
  private volatile Playlist.PlaylistExpander     playlistExpander ;

  /**
   * Created in onCreate, which runs before any intent is handled, and used for every broadcast.
   */
  private LocalBroadcastManager      localBroadcastManager ;

  /**
   * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
   * this service instance.
   */
  private volatile boolean             cancelled ;

  /**
   * Mirrors the last value passed to setStatus; error and NOT_LOADED broadcasts send its name.
   */
  private volatile PlaylistStatus      status                 =
                                                              PlaylistStatus.UNKNOWN ;

  public Audio513745_PlaylistManager()
  {
    // The name given to IntentService is used for its worker thread.
    super( "Audio513745_PlaylistManager" ) ;
  }

  /**
   * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness check
   * in loadPlaylist, which only applies a positive limit.
   */
  static Intent buildLoadIntent( Context ctx , String fn )
  {
    Intent intent =
                    new Intent( getActionPrefix() + "action.LOAD" ,
                                    null ,
                                    ctx ,
                                    Audio513745_PlaylistManager.class ) ;
    intent.putExtra( "com.example.audioapp.PlaylistManager.extra.FILENAME" , fn ) ;
    intent.putExtra( "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS" ,
                    0L ) ;
    return intent ;
  }

  /**
   * Returns null on a cancelled or FAILED read, a stale file, a missing file or an IOException.
   * The first two cases leave the status as it was, normally LOADING.
   */
  private Playlist loadPlaylist( String fn , long maxAgeMillis )
  {
    Playlist pl = null ;
    // Kept in the field so that a CANCEL or onDestroy can mark the read as cancelled while it
    // runs.
    playlistWriter = new PlaylistWriter() ;
    if( playlistWriter != null )
    {
      try
      {
        // The time is taken before the load, so time spent reading does not count toward the
        // playlist's age.
        long currentTS = System.currentTimeMillis() ;
        playlistWriter.load( this , fn ) ;
        if( playlistWriter.isCancelled() == true
            || playlistWriter.state == WriteState.FAILED )
        {
          return pl ;
        }
        // Example: with a max age of 86400000 and a timestamp two days old, the age is 172800000,
        // which is greater, so the result is STALE. A negative age, from a timestamp later than
        // now, is also STALE.
        long playlistAge = currentTS - playlistWriter.timestamp ;
        if( maxAgeMillis > 0 && ( playlistAge < 0 || playlistAge > maxAgeMillis ) )
        {
          setStatus( PlaylistStatus.STALE ) ;
          return null ;
        }
        pl = new Playlist( playlistWriter , this ) ;
        setStatus( PlaylistStatus.FRESH ) ;
        // AudioService learns of the playlist before onHandleIntent sends the LOADED broadcast.
        AudioService.playlistLoaded( pl ) ;
      }
      catch( FileNotFoundException fnf )
      {
        // FileNotFoundException is a subclass of IOException, so its catch must come first to
        // report NOT_FOUND rather than ERROR_LOADING.
        setStatus( PlaylistStatus.NOT_FOUND ) ;
      }
      catch( IOException ioe )
      {
        ioe.printStackTrace() ;
        setStatus( PlaylistStatus.ERROR_LOADING ) ;
      }
    }
    return pl ;
  }

  /**
   * Reads the status from SharedPreferences rather than the field, so any component with a context
   * can query it. It returns UNKNOWN when nothing was stored. A stored name that matches no
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus( ContextWrapper w )
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN ;
    SharedPreferences prefs =
                    w.getSharedPreferences(
                                            "com.example.audioapp.Audio513745.PlaylistManager" ,
                                            Context.MODE_PRIVATE ) ;
    if( prefs != null )
    {
      if( prefs.contains( "STATUS" ) )
      {
        result =
                        PlaylistStatus.valueOf( prefs.getString( "STATUS" ,
                                                        PlaylistStatus.UNKNOWN.name() ) ) ;
      }
    }
    return result ;
  }

  /**
   * Every action and broadcast name is this prefix plus a suffix, for example the prefix followed
   * by "action.LOAD".
   */
  public static String getActionPrefix()
  {
    return "com.example.audioapp.Audio513745.PlaylistManager." ;
  }

  /**
   * Lets callers set the playlist that a later EXPAND or SAVE will use.
   */
  static void setCurrentPlaylist( Playlist pl )
  {
    currentPlaylist = pl ;
  }

  /**
   * Writes the playlist to a private file. On success it sends a PLAYLIST_SAVED broadcast; on a
   * null playlist, an empty or null name, or any IOException it sets ERROR_SAVING and sends an
   * error broadcast.
   */
  private void savePlaylist( Playlist pl , String fn )
  {
    if( pl == null || fn == null || "".equals( fn ) )
    {
      setStatus( PlaylistStatus.ERROR_SAVING ) ;
      broadcastError( fn , null ) ;
      return ;
    }
    setStatus( PlaylistStatus.SAVING ) ;
    // Replacing the field lets a CANCEL mark this writer. onDestroy leaves it alone while the
    // status is SAVING.
    playlistWriter = new PlaylistWriter( pl ) ;
    if( playlistWriter == null )
    {
      return ;
    }
    try
    {
      DataOutputStream outputStream = null ;
      try
      {
        // WRITING is set before the file is opened, so onDestroy treats the save as in progress
        // from that point.
        playlistWriter.state = WriteState.WRITING ;
        // openFileOutput with MODE_PRIVATE creates or overwrites the file in the app's private
        // files directory.
        outputStream =
                        new DataOutputStream(
                                        new BufferedOutputStream(
                                                        openFileOutput( fn , MODE_PRIVATE ) ) ) ;
        playlistWriter.write( outputStream ) ;
        playlistWriter.state = WriteState.FINISHED ;
      }
      catch( IOException ioe )
      {
        playlistWriter.state = WriteState.FAILED ;
        // The exception is rethrown so the outer catch reaches ERROR_SAVING, after the finally
        // block has closed the stream.
        throw ioe ;
      }
      finally
      {
        // Flushed and closed even after a failed write, and closed even when the flush fails.
        // An IOException here also ends in ERROR_SAVING.
        if( outputStream != null )
        {
          try
          {
            outputStream.flush() ;
          }
          finally
          {
            outputStream.close() ;
          }
        }
      }
      // Reached only when open, write, flush and close all succeed.
      setStatus( PlaylistStatus.SAVED ) ;
      Intent savedBroadcast = new Intent() ;
      savedBroadcast.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" ) ;
      savedBroadcast.addCategory( Intent.CATEGORY_DEFAULT ) ;
      savedBroadcast.putExtra( "com.example.audioapp.PlaylistManager.extra.FILENAME" , fn ) ;
      localBroadcastManager.sendBroadcast( savedBroadcast ) ;
      return ;
    }
    catch( IOException ioe )
    {
      ioe.printStackTrace() ;
    }
    // Reached after an IOException from opening, writing, flushing or closing.
    setStatus( PlaylistStatus.ERROR_SAVING ) ;
    broadcastError( fn , null ) ;
  }

  /**
   * Sets the field, then persists the name with commit(), which writes synchronously, so a
   * readStatus call right after sees the new value.
   */
  private void setStatus( PlaylistStatus st )
  {
    status = st ;
    SharedPreferences prefs =
                    getSharedPreferences( "com.example.audioapp.Audio513745.PlaylistManager" ,
                                    Context.MODE_PRIVATE ) ;
    if( prefs != null )
    {
      SharedPreferences.Editor e = prefs.edit() ;
      if( e != null )
      {
        e.putString( "STATUS" , st.name() ) ;
        e.commit() ;
      }
    }
  }

  /**
   * Always carries the current status, so receivers can tell which step failed. The filename and
   * the playlist id are added only when they are not null.
   */
  private void broadcastError( String fn , String pid )
  {
    Intent errBroadcast = new Intent() ;
    errBroadcast.setAction( getActionPrefix()
                                    + "broadcast.ERROR" ) ;
    errBroadcast.addCategory(
                    Intent.CATEGORY_DEFAULT ) ;
    errBroadcast.putExtra( "com.example.audioapp.PlaylistManager.extra.STATUS" , status.name() ) ;
    if( fn != null )
    {
      errBroadcast.putExtra( "com.example.audioapp.PlaylistManager.extra.FILENAME" , fn ) ;
    }
    if( pid != null )
    {
      errBroadcast.putExtra( "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID" , pid ) ;
    }
    localBroadcastManager.sendBroadcast( errBroadcast ) ;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist ;
  }

  static boolean isExpanding( ContextWrapper w )
  {
    return readStatus( w ) == PlaylistStatus.EXPANDING ;
  }

  /**
   * EXPANDING also counts as loading.
   */
  static boolean isLoading( ContextWrapper w )
  {
    PlaylistStatus st = readStatus( w ) ;
    return st == PlaylistStatus.LOADING
           || st == PlaylistStatus.EXPANDING ;
  }

  static boolean isSaving( ContextWrapper w )
  {
    return readStatus( w ) == PlaylistStatus.SAVING ;
  }

  @Override
  public void onCreate()
  {
    super.onCreate() ;
    localBroadcastManager =
                    LocalBroadcastManager.getInstance( this ) ;
  }

  /**
   * When the service is destroyed, it marks a writer that is still reading or writing as
   * CANCELLED, except while saving. It also cancels an expander that is pending or expanding.
   */
  @Override
  public void onDestroy()
  {
    if( status != PlaylistStatus.SAVING
        && playlistWriter != null
        && ( playlistWriter.state == WriteState.READING
             || playlistWriter.state == WriteState.WRITING ) )
    {
      playlistWriter.state = WriteState.CANCELLED ;
    }
    if( playlistExpander != null
        && ( playlistExpander.state == ExpandState.PENDING
        	|| playlistExpander.state == ExpandState.EXPANDING))
    {
      playlistExpander.cancel() ;
    }
    super.onDestroy() ;
  }

  /**
   * Runs on the IntentService worker thread, one queued intent at a time, and chooses the work by
   * comparing the action with the prefixed names.
   */
  @Override
  protected void onHandleIntent( Intent intent )
  {
    if( intent != null )
    {
      final String action = intent.getAction() ;
      if( ( getActionPrefix() + "action.LOAD" ).equals( action ) )
      {
        // LOADING is set before the filename is checked, so isLoading reports true at once. A null
        // or empty name then becomes ERROR_LOADING.
        setStatus( PlaylistStatus.LOADING ) ;
        final String fn =
                        intent.getStringExtra( "com.example.audioapp.PlaylistManager.extra.FILENAME" ) ;
        // When the extra is missing the limit is 86400000 ms, which is 24 hours. buildLoadIntent
        // always supplies 0.
        final long maxAgeMillis =
                        intent.getLongExtra( "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS" ,
                                        86400000L ) ;
        if( fn == null || "".equals( fn ) )
        {
          setStatus( PlaylistStatus.ERROR_LOADING ) ;
          broadcastError( fn , null ) ;
          return ;
        }
        Playlist pl = loadPlaylist( fn , maxAgeMillis ) ;
        // Any of the three cancel signals wins over a loaded playlist. playlistExpander may still
        // be set from an earlier EXPAND in this instance.
        if( cancelled == true
            || ( playlistWriter != null && playlistWriter.isCancelled() == true )
            || playlistExpander != null && playlistExpander.isCancelled() == true )
        {
          setStatus( PlaylistStatus.CANCELLED_LOADING ) ;
          broadcastError( fn , null ) ;
        }
        else if( pl != null )
        {
          if( pl != null )
          {
            Intent loadedBroadcast = new Intent() ;
            loadedBroadcast.setAction( getActionPrefix()
                                            + "broadcast.PLAYLIST_LOADED" ) ;
            loadedBroadcast.addCategory(
                            Intent.CATEGORY_DEFAULT ) ;
            // Set before the broadcast, so receivers that call getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = pl ;
            loadedBroadcast.putExtra( "com.example.audioapp.PlaylistManager.extra.FILENAME" , fn ) ;
            loadedBroadcast.putExtra( "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID" ,
                            pl.id ) ;
            localBroadcastManager.sendBroadcast( loadedBroadcast ) ;
          }
          return ;
        }
        else
        {
          // The status sent here lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, or
          // LOADING left by a failed read.
          Intent notLoadedBroadcast = new Intent() ;
          notLoadedBroadcast.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" ) ;
          notLoadedBroadcast.addCategory(
                          Intent.CATEGORY_DEFAULT ) ;
          notLoadedBroadcast.putExtra( "com.example.audioapp.PlaylistManager.extra.STATUS" ,
                          status.name() ) ;
          notLoadedBroadcast.putExtra( "com.example.audioapp.PlaylistManager.extra.FILENAME" , fn ) ;
          localBroadcastManager.sendBroadcast( notLoadedBroadcast ) ;
          return ;
        }
      }
      else if( ( getActionPrefix() + "action.EXPAND" ).equals( action ) )
      {
        // EXPAND works on currentPlaylist; with none set it ends in ERROR_EXPANDING.
        setStatus( PlaylistStatus.EXPANDING ) ;
        final Playlist unexpandedPlaylist = currentPlaylist ;
        if( unexpandedPlaylist == null )
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
          broadcastError( null , null ) ;
          return ;
        }
        String pid = unexpandedPlaylist.id ;
        boolean saveAfterExpanding = false ;
        // A missing extra leaves id 0, and getStringArray throws Resources.NotFoundException for
        // it.
        int filesResId =
                        intent.getIntExtra( "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID" , 0 ) ;
        int titlesResId =
                        intent.getIntExtra( "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID" , 0 ) ;
        int descrResId =
                        intent.getIntExtra( "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID" , 0 ) ;
        int typesResId =
                        intent.getIntExtra( "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID" , 0 ) ;
        String fn =
                        intent.getStringExtra( "com.example.audioapp.PlaylistManager.extra.FILENAME" ) ;
        // A null filename also passes this test; savePlaylist then reports ERROR_SAVING for it.
        if( !"".equals( fn ) )
        {
          saveAfterExpanding =
                          intent.getBooleanExtra( "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ,
                                          false ) ;
        }
        final Playlist finalPlaylist ;
        if( cancelled )
        {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
          broadcastError( null , unexpandedPlaylist.id ) ;
          finalPlaylist = null ;
        }
        else if( unexpandedPlaylist != null )
        {
          final Resources res = getResources() ;
          if( res != null )
          {
            // Kept in the field so that a CANCEL or onDestroy can cancel the expansion while it
            // runs. The four assignments below hand the source playlist's metadata, extras,
            // options and attributes to the expander.
            playlistExpander =
                            new PlaylistExpander( unexpandedPlaylist.id ,
                                            unexpandedPlaylist.name ) ;
            if( playlistExpander != null )
            {
              final String[] files = res.getStringArray( filesResId ) ;
              final String[] titles = res.getStringArray( titlesResId ) ;
              final String[] descrs = res.getStringArray( descrResId ) ;
              final String[] trackTypes = res.getStringArray( typesResId ) ;
              playlistExpander.metadata = unexpandedPlaylist.metadata ;
              playlistExpander.extras = unexpandedPlaylist.extras ;
              playlistExpander.options = unexpandedPlaylist.options ;
              playlistExpander.attributes = unexpandedPlaylist.attributes ;
              Playlist pl =
                              playlistExpander.expand( files , titles , descrs , trackTypes )
                                              .build() ;
              finalPlaylist = pl ;
            }
            else
            {
              finalPlaylist = null ;
            }
          }
          else
          {
            finalPlaylist = null ;
          }
        }
        else
        {
          finalPlaylist = null ;
        }
        // Cancellation during the expansion takes priority over any result it produced.
        if( playlistExpander != null && playlistExpander.isCancelled() == true )
        {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
          broadcastError( null , pid ) ;
          return ;
        }
        else if( finalPlaylist != null )
        {
          setStatus( PlaylistStatus.EXPANDED ) ;
          // AudioService, currentPlaylist and the broadcast id all get the expanded playlist.
          AudioService.playlistExpanded( finalPlaylist ) ;
          if( finalPlaylist != null )
          {
            Intent expandedBroadcast = new Intent() ;
            expandedBroadcast.setAction( getActionPrefix()
                                            + "broadcast.PLAYLIST_EXPANDED" ) ;
            expandedBroadcast.addCategory(
                            Intent.CATEGORY_DEFAULT ) ;
            currentPlaylist = finalPlaylist ;
            expandedBroadcast.putExtra( "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID" ,
                            finalPlaylist.id ) ;
            localBroadcastManager.sendBroadcast( expandedBroadcast ) ;
          }
          // The save runs on the same worker thread after the EXPANDED broadcast and moves the
          // status on to SAVING, then SAVED or ERROR_SAVING.
          if( saveAfterExpanding )
          {
            savePlaylist( finalPlaylist , fn ) ;
          }
          return ;
        }
        else
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
          broadcastError( null , pid ) ;
          return ;
        }
      }
      else if( ( getActionPrefix() + "action.SAVE" ).equals( action ) )
      {
        // Saves currentPlaylist under the given name; a null playlist or a null or empty name ends
        // in ERROR_SAVING.
        setStatus( PlaylistStatus.SAVING ) ;
        final Playlist pl = currentPlaylist ;
        final String fn =
                        intent.getStringExtra( "com.example.audioapp.PlaylistManager.extra.FILENAME" ) ;
        savePlaylist( pl , fn ) ;
        return ;
      }
      else if( ( getActionPrefix() + "action.CANCEL" ).equals( action ) )
      {
        // A CANCEL was already handled in onStartCommand when it arrived, so there is nothing left
        // to do here.
        return ;
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before IntentService queues it. This lets a
   * CANCEL set the flag, mark the writer CANCELLED, cancel the expander and call stopSelf while
   * other work is still running. The CANCEL intent is still passed to super and queued.
   */
  @Override
  public int onStartCommand( Intent intent , int flags , int startId )
  {
    if( intent != null && ( getActionPrefix() + "action.CANCEL" ).equals( intent.getAction() ) )
    {
      cancelled = true ;
      if( playlistWriter != null )
      {
        playlistWriter.state = WriteState.CANCELLED ;
      }
      if( playlistExpander != null )
      {
        playlistExpander.cancel() ;
      }
      stopSelf() ;
    }
    return super.onStartCommand( intent , flags , startId ) ;
  }
}
