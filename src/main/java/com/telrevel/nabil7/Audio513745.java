package com.telrevel.nabil7;

import android.app.Activity;

// SKELETON: to be written (issue 6)
public class Audio513745 extends Activity
{
  String  trackInfoTitle ;

  String  trackInfoArtist ;

  String  trackInfoAlbum ;

  String  trackInfoYear ;

  String  trackInfoShoutcast ;

  String  trackInfoDescription ;

  boolean showingTrackInfo ;

  String  lastUrl ;

  void updateTrackInfoViews()
  {
  }

  void startRefreshAnimation()
  {
  }

  void resetTitleBlink()
  {
  }

  void showTrackInfoDialog( AudioItem item , MediaInfo mediaInfo )
  {
  }
}
