/*
 * A Runnable that fills the activity's track-info fields from the given audio item alone, using
 * its title and description and blanking artist, album, year and shoutcast. It then refreshes the
 * views, sets showingTrackInfo and opens dialog 2 after removing dialog 3.
 */
package com.telrevel.nabil7;

/**
 * Shows track info for selected audio item
 */
final class Audio513745ShowTrackInfoTask implements Runnable
{
  final private Audio513745 activity ;

  final private AudioItem   audioItem ;

  Audio513745ShowTrackInfoTask( Audio513745 audio , AudioItem item )
  {
    activity = audio ;
    audioItem = item ;
  }

  @Override
  public final void run()
  {
    activity.removeDialog( 3 ) ;
    activity.resetTitleBlink() ;
    activity.startRefreshAnimation() ;
    activity.trackInfoTitle = audioItem.title ;
    activity.trackInfoArtist = "" ;
    activity.trackInfoAlbum = "" ;
    activity.trackInfoYear = "" ;
    activity.trackInfoShoutcast = "" ;
    activity.trackInfoDescription = audioItem.description ;
    activity.updateTrackInfoViews() ;
    activity.showingTrackInfo = true ;
    activity.showDialog( 2 ) ;
  }
}
