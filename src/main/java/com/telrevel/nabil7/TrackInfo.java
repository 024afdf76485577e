package com.telrevel.nabil7;

/**
 * Tags read from a track
 */
final class TrackInfo
{
  final String artist ;

  final String album ;

  final String year ;

  TrackInfo( String ar , String al , String y )
  {
    artist = ar ;
    album = al ;
    year = y ;
  }
}
