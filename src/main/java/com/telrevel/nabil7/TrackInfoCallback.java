package com.telrevel.nabil7;

/**
 * Receives the tags of a track once they are read
 */
interface TrackInfoCallback
{
  void onTrackInfoReady( TrackInfo trackinfo ) ;
}
