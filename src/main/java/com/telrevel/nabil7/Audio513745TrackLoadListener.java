package com.telrevel.nabil7;

/**
 * Displays info about current track
 */
final class Audio513745TrackLoadListener implements TrackLoadListener.Callback
{
  final private Audio513745 activity ;

  final private AudioItem   audioItem ;

  Audio513745TrackLoadListener( Audio513745 audio , AudioItem item )
  {
    activity = audio ;
    audioItem = item ;
  }

  /**
   * Relays the loaded metadata to the activity together with the item that was requested.
   */
  @Override
  public final void onLoaded( MediaInfo mediaInfo )
  {
    activity.showTrackInfoDialog( audioItem , mediaInfo ) ;
  }

  @Override
  public final void onError( String url , int code )
  {
    // Only error codes -1 and -3 keep url as the activity's lastUrl. Every other code is ignored.
    switch( code )
    {
    case -1 :
    case -3 :
      activity.lastUrl = url ;
      break ;
    default :
      break ;
    }
  }
}
