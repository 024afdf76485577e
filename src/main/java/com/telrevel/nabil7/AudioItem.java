package com.telrevel.nabil7;

/**
 * One track of a playlist
 */
final class AudioItem
{
  final String url ;

  final String title ;

  final String description ;

  final String type ;

  AudioItem( String u , String t , String d , String ty )
  {
    url = u ;
    title = t ;
    description = d ;
    type = ty ;
  }
}
