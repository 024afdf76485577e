package com.telrevel.nabil7;

// SKELETON: to be written (issue 6)
final class TrackLoadListener
{
  interface Callback
  {
    void onLoaded( MediaInfo mediaInfo ) ;

    void onError( String url , int code ) ;
  }
}
