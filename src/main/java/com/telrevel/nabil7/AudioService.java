package com.telrevel.nabil7;

/**
 * Keeps the playlist that the playlist manager last loaded or expanded
 */
final class AudioService
{
  private static volatile Playlist playlist ;

  private AudioService()
  {
  }

  static void playlistLoaded( Playlist pl )
  {
    playlist = pl ;
  }

  static void playlistExpanded( Playlist pl )
  {
    playlist = pl ;
  }

  static Playlist getPlaylist()
  {
    return playlist ;
  }
}
