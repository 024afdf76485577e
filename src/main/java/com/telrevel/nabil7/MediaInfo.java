package com.telrevel.nabil7;

/**
 * What was read from a track: its url and its tags, or null tags when it has none
 */
final class MediaInfo
{
  final String    url ;

  final TrackInfo trackInfo ;

  MediaInfo( String u , TrackInfo info )
  {
    url = u ;
    trackInfo = info ;
  }
}
