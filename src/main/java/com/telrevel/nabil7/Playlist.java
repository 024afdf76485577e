package com.telrevel.nabil7;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// SKELETON: to be written (issue 3)
final class Playlist
{
  final String id ;

  final String name ;

  final List<AudioItem> items = new ArrayList<AudioItem>() ;

  Map<String, String> metadata = new HashMap<String, String>() ;

  Map<String, String> extras = new HashMap<String, String>() ;

  Map<String, String> options = new HashMap<String, String>() ;

  Map<String, String> attributes = new HashMap<String, String>() ;

  /** An unexpanded playlist: id and name, no items yet */
  Playlist( String i , String n )
  {
    id = i ;
    name = n ;
  }

  Playlist( PlaylistWriter writer , Context ctx )
  {
    id = null ;
    name = null ;
  }

  static final class PlaylistWriter
  {
    enum WriteState { READING , WRITING , FINISHED , FAILED , CANCELLED }

    volatile WriteState state ;

    long timestamp ;

    PlaylistWriter()
    {
    }

    PlaylistWriter( Playlist pl )
    {
    }

    void load( Context ctx , String fn ) throws IOException
    {
    }

    void write( DataOutputStream out ) throws IOException
    {
    }

    boolean isCancelled()
    {
      return state == WriteState.CANCELLED ;
    }
  }

  static final class PlaylistExpander
  {
    enum ExpandState { PENDING , EXPANDING , EXPANDED , CANCELLED }

    volatile ExpandState state = ExpandState.PENDING ;

    Map<String, String> metadata ;

    Map<String, String> extras ;

    Map<String, String> options ;

    Map<String, String> attributes ;

    PlaylistExpander( String id , String name )
    {
    }

    PlaylistExpander expand( String[] files , String[] titles , String[] descrs , String[] types )
    {
      return this ;
    }

    Playlist build()
    {
      return null ;
    }

    void cancel()
    {
      state = ExpandState.CANCELLED ;
    }

    boolean isCancelled()
    {
      return state == ExpandState.CANCELLED ;
    }
  }
}
