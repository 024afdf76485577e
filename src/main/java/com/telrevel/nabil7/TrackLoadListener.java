package com.telrevel.nabil7;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags on its own thread and hands them to a Callback
 */
final class TrackLoadListener extends Thread
{
  interface Callback
  {
    void onLoaded( MediaInfo mediaInfo ) ;

    void onError( String url , int code ) ;
  }

  final private String   url ;

  final private Callback callback ;

  TrackLoadListener( String u , Callback c )
  {
    super( "TrackLoadListener" ) ;
    url = u ;
    callback = c ;
  }

  /**
   * A track without artist, album and year gives a MediaInfo with null trackInfo. An unreadable
   * track reports error -1, then a null MediaInfo.
   */
  @Override
  public void run()
  {
    MediaInfo mediaInfo ;
    MediaMetadataRetriever retriever = new MediaMetadataRetriever() ;
    try
    {
      retriever.setDataSource( url , new HashMap<String, String>() ) ;
      String artist = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST ) ;
      String album = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM ) ;
      String year = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_YEAR ) ;
      if( artist == null && album == null && year == null )
      {
        mediaInfo = new MediaInfo( url , null ) ;
      }
      else
      {
        mediaInfo = new MediaInfo( url , new TrackInfo( artist , album , year ) ) ;
      }
    }
    catch( RuntimeException e )
    {
      callback.onError( url , -1 ) ;
      callback.onLoaded( null ) ;
      return ;
    }
    finally
    {
      try
      {
        retriever.release() ;
      }
      catch( IOException e )
      {
        e.printStackTrace() ;
      }
    }
    callback.onLoaded( mediaInfo ) ;
  }
}
