package com.telrevel.nabil7;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: the playlist's tracks, and a tapped track's info in dialog 2
 */
public class Audio513745 extends Activity
{
  static final String FILENAME       = "audio513745_playlist" ;

  static final String CACHE_FILENAME = "audio513745_cache" ;

  static final String PLAYLIST_ID    = "audio513745" ;

  static final String PLAYLIST_NAME  = "Audio513745" ;

  String  trackInfoTitle ;

  String  trackInfoArtist ;

  String  trackInfoAlbum ;

  String  trackInfoYear ;

  String  trackInfoShoutcast ;

  String  trackInfoDescription ;

  boolean showingTrackInfo ;

  String  lastUrl ;

  private View trackInfoView ;

  final private TrackAdapter adapter = new TrackAdapter() ;

  final private Handler handler = new Handler( Looper.getMainLooper() ) ;

  /**
   * Blanks and restores the title every 500 ms until resetTitleBlink.
   */
  final private Runnable titleBlink = new Runnable()
  {
    @Override
    public void run()
    {
      setTitle( getTitle().length() > 0 ? "" : getString( R.string.app_name ) ) ;
      handler.postDelayed( this , 500 ) ;
    }
  } ;

  /**
   * An unsaved playlist is expanded from the resource arrays and saved; a loaded or expanded one
   * is shown.
   */
  final private BroadcastReceiver playlistReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive( Context context , Intent intent )
    {
      if( ( Audio513745_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" ).equals( intent.getAction() ) )
      {
        Audio513745_PlaylistManager.setCurrentPlaylist( new Playlist( PLAYLIST_ID , PLAYLIST_NAME ) ) ;
        Intent expand =
                        new Intent( Audio513745_PlaylistManager.getActionPrefix() + "action.EXPAND" ,
                                        null ,
                                        Audio513745.this ,
                                        Audio513745_PlaylistManager.class ) ;
        expand.putExtra( "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID" , R.array.playlist_files ) ;
        expand.putExtra( "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID" , R.array.playlist_titles ) ;
        expand.putExtra( "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ,
                        R.array.playlist_descriptions ) ;
        expand.putExtra( "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID" ,
                        R.array.playlist_track_types ) ;
        expand.putExtra( "com.example.audioapp.PlaylistManager.extra.FILENAME" , FILENAME ) ;
        expand.putExtra( "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING" , true ) ;
        startService( expand ) ;
      }
      else
      {
        adapter.items = Audio513745_PlaylistManager.getCurrentPlaylist().items ;
        adapter.notifyDataSetChanged() ;
      }
    }
  } ;

  /**
   * Gives the cache service its cache file.
   */
  final private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    @SuppressWarnings( "unchecked" )
    public void onServiceConnected( ComponentName name , IBinder binder )
    {
      ( (ServiceBinder<AudioCacheService>) binder ).getService().selectCacheFile( CACHE_FILENAME , false ) ;
    }

    @Override
    public void onServiceDisconnected( ComponentName name )
    {
    }
  } ;

  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState ) ;
    setContentView( R.layout.audio513745 ) ;
    ( (RecyclerView) findViewById( R.id.playlist ) ).setAdapter( adapter ) ;
    trackInfoView = getLayoutInflater().inflate( R.layout.track_info , null ) ;
    IntentFilter filter = new IntentFilter() ;
    filter.addAction( Audio513745_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" ) ;
    filter.addAction( Audio513745_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED" ) ;
    filter.addAction( Audio513745_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" ) ;
    filter.addCategory( Intent.CATEGORY_DEFAULT ) ;
    LocalBroadcastManager.getInstance( this ).registerReceiver( playlistReceiver , filter ) ;
    bindService( new Intent( this , AudioCacheService.class ) , cacheConnection , BIND_AUTO_CREATE ) ;
    startService( Audio513745_PlaylistManager.buildLoadIntent( this , FILENAME ) ) ;
  }

  @Override
  protected void onDestroy()
  {
    LocalBroadcastManager.getInstance( this ).unregisterReceiver( playlistReceiver ) ;
    unbindService( cacheConnection ) ;
    super.onDestroy() ;
  }

  /**
   * 2 is the track info, 3 the loading dialog.
   */
  @Override
  protected Dialog onCreateDialog( int id )
  {
    switch( id )
    {
    case 2 :
      return new AlertDialog.Builder( this )
                      .setTitle( R.string.track_info )
                      .setView( trackInfoView )
                      .setPositiveButton( android.R.string.ok , new DialogInterface.OnClickListener()
                      {
                        @Override
                        public void onClick( DialogInterface dialog , int which )
                        {
                          showingTrackInfo = false ;
                        }
                      } )
                      .create() ;
    case 3 :
      ProgressDialog loading = new ProgressDialog( this ) ;
      loading.setMessage( getString( R.string.loading_track_info ) ) ;
      return loading ;
    default :
      return super.onCreateDialog( id ) ;
    }
  }

  void updateTrackInfoViews()
  {
    ( (TextView) trackInfoView.findViewById( R.id.track_info_title ) ).setText( trackInfoTitle ) ;
    ( (TextView) trackInfoView.findViewById( R.id.track_info_artist ) ).setText( trackInfoArtist ) ;
    ( (TextView) trackInfoView.findViewById( R.id.track_info_album ) ).setText( trackInfoAlbum ) ;
    ( (TextView) trackInfoView.findViewById( R.id.track_info_year ) ).setText( trackInfoYear ) ;
    ( (TextView) trackInfoView.findViewById( R.id.track_info_description ) ).setText( trackInfoDescription ) ;
  }

  void startRefreshAnimation()
  {
    trackInfoView.startAnimation( AnimationUtils.loadAnimation( this , android.R.anim.fade_in ) ) ;
  }

  void resetTitleBlink()
  {
    handler.removeCallbacks( titleBlink ) ;
    setTitle( R.string.app_name ) ;
  }

  /**
   * Shows the loading dialog and blinks the title while the track's tags are read.
   */
  private void loadTrackInfo( AudioItem item )
  {
    showDialog( 3 ) ;
    handler.postDelayed( titleBlink , 500 ) ;
    new TrackLoadListener( item.url , new Audio513745TrackLoadListener( this , item ) ).start() ;
  }

  /**
   * Called on the loader's thread: null is a failure, null trackInfo a track without tags.
   */
  void showTrackInfoDialog( AudioItem item , MediaInfo mediaInfo )
  {
    if( mediaInfo == null )
    {
      runOnUiThread( new Runnable()
      {
        @Override
        public void run()
        {
          resetTitleBlink() ;
          new Audio513745UnableTrackInfoTask( Audio513745.this ).run() ;
        }
      } ) ;
    }
    else if( mediaInfo.trackInfo == null )
    {
      runOnUiThread( new Audio513745ShowTrackInfoTask( this , item ) ) ;
    }
    else
    {
      runOnUiThread( new Runnable()
      {
        @Override
        public void run()
        {
          new Audio513745TrackInfoCallback( Audio513745.this , item ).onTrackInfoReady( mediaInfo.trackInfo ) ;
        }
      } ) ;
    }
  }

  /**
   * The track titles; a tap loads that track's info.
   */
  final private class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
  {
    List<AudioItem> items = new ArrayList<AudioItem>() ;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent , int viewType )
    {
      return new RecyclerView.ViewHolder( getLayoutInflater().inflate( android.R.layout.simple_list_item_1 ,
                      parent ,
                      false ) )
      {
      } ;
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder , int position )
    {
      final AudioItem item = items.get( position ) ;
      ( (TextView) holder.itemView ).setText( item.title ) ;
      holder.itemView.setOnClickListener( new View.OnClickListener()
      {
        @Override
        public void onClick( View v )
        {
          loadTrackInfo( item ) ;
        }
      } ) ;
    }

    @Override
    public int getItemCount()
    {
      return items.size() ;
    }
  }
}
