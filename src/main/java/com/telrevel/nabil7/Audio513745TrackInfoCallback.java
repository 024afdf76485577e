/*
 * Receives a TrackInfo result and shows it in the activity. It removes dialog 3 and sets the
 * track-info fields, taking the title and description from the item and artist, album and year
 * from the result. It then refreshes the views and opens dialog 2.
 */
package com.telrevel.nabil7;

/**
 * Callback for Show Track Info Dialog
 */
final class Audio513745TrackInfoCallback implements
                                        TrackInfoCallback
{
  final private Audio513745 activity ;

  final private AudioItem   audioItem ;

  Audio513745TrackInfoCallback( Audio513745 audio , AudioItem item )
  {
    activity = audio ;
    audioItem = item ;
  }

  @Override
  public final void onTrackInfoReady( TrackInfo trackinfo )
  {
    activity.removeDialog( 3 ) ;
    activity.resetTitleBlink() ;
    activity.trackInfoTitle = audioItem.title ;
    // A null result is accepted: artist, album and year become empty strings, so the dialog still
    // opens with the item's title and description.
    if( trackinfo != null )
    {
      activity.trackInfoArtist = trackinfo.artist ;
      activity.trackInfoAlbum = trackinfo.album ;
      activity.trackInfoYear = trackinfo.year ;
    }
    else
    {
      activity.trackInfoArtist = "" ;
      activity.trackInfoAlbum = "" ;
      activity.trackInfoYear = "" ;
    }
    activity.trackInfoShoutcast = "" ;
    activity.trackInfoDescription = audioItem.description ;
    activity.updateTrackInfoViews() ;
    activity.showingTrackInfo = true ;
    activity.startRefreshAnimation() ;
    activity.showDialog( 2 ) ;
  }
}
