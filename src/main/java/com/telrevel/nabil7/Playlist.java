package com.telrevel.nabil7;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A playlist: id, name, tracks and string maps, with its file writer and its resource expander
 */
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

  /** The playlist the writer loaded */
  Playlist( PlaylistWriter writer , Context ctx )
  {
    this( writer.playlist.id , writer.playlist.name ) ;
    items.addAll( writer.playlist.items ) ;
    metadata = writer.playlist.metadata ;
    extras = writer.playlist.extras ;
    options = writer.playlist.options ;
    attributes = writer.playlist.attributes ;
  }

  /**
   * Saves a playlist with the time of saving, or loads one back from the app's own storage
   */
  static final class PlaylistWriter
  {
    enum WriteState { READING , WRITING , FINISHED , FAILED , CANCELLED }

    volatile WriteState state ;

    long timestamp ;

    /** The playlist to save, or the one loaded */
    private Playlist playlist ;

    PlaylistWriter()
    {
    }

    PlaylistWriter( Playlist pl )
    {
      playlist = pl ;
    }

    /**
     * Stops between items, leaving no playlist, once the state is CANCELLED. A missing file throws
     * FileNotFoundException from openFileInput.
     */
    void load( Context ctx , String fn ) throws IOException
    {
      DataInputStream in =
                      new DataInputStream( new BufferedInputStream( ctx.openFileInput( fn ) ) ) ;
      try
      {
        state = WriteState.READING ;
        long ts = in.readLong() ;
        Playlist pl = new Playlist( readString( in ) , readString( in ) ) ;
        pl.metadata = readMap( in ) ;
        pl.extras = readMap( in ) ;
        pl.options = readMap( in ) ;
        pl.attributes = readMap( in ) ;
        int count = in.readInt() ;
        for( int i = 0 ; i < count ; i++ )
        {
          if( isCancelled() )
          {
            return ;
          }
          pl.items.add( new AudioItem( readString( in ) , readString( in ) , readString( in ) ,
                                       readString( in ) ) ) ;
        }
        timestamp = ts ;
        playlist = pl ;
        state = WriteState.FINISHED ;
      }
      catch( IOException ioe )
      {
        state = WriteState.FAILED ;
        throw ioe ;
      }
      finally
      {
        in.close() ;
      }
    }

    void write( DataOutputStream out ) throws IOException
    {
      timestamp = System.currentTimeMillis() ;
      out.writeLong( timestamp ) ;
      writeString( out , playlist.id ) ;
      writeString( out , playlist.name ) ;
      writeMap( out , playlist.metadata ) ;
      writeMap( out , playlist.extras ) ;
      writeMap( out , playlist.options ) ;
      writeMap( out , playlist.attributes ) ;
      out.writeInt( playlist.items.size() ) ;
      for( AudioItem item : playlist.items )
      {
        writeString( out , item.url ) ;
        writeString( out , item.title ) ;
        writeString( out , item.description ) ;
        writeString( out , item.type ) ;
      }
    }

    boolean isCancelled()
    {
      return state == WriteState.CANCELLED ;
    }

    private static void writeString( DataOutputStream out , String s ) throws IOException
    {
      out.writeBoolean( s != null ) ;
      if( s != null )
      {
        out.writeUTF( s ) ;
      }
    }

    private static String readString( DataInputStream in ) throws IOException
    {
      return in.readBoolean() ? in.readUTF() : null ;
    }

    /** A null map is written as an empty one */
    private static void writeMap( DataOutputStream out , Map<String, String> m ) throws IOException
    {
      out.writeInt( m == null ? 0 : m.size() ) ;
      if( m != null )
      {
        for( Map.Entry<String, String> e : m.entrySet() )
        {
          writeString( out , e.getKey() ) ;
          writeString( out , e.getValue() ) ;
        }
      }
    }

    private static Map<String, String> readMap( DataInputStream in ) throws IOException
    {
      Map<String, String> m = new HashMap<String, String>() ;
      int count = in.readInt() ;
      for( int i = 0 ; i < count ; i++ )
      {
        m.put( readString( in ) , readString( in ) ) ;
      }
      return m ;
    }
  }

  /**
   * Builds a playlist with one track per entry of four parallel arrays
   */
  static final class PlaylistExpander
  {
    enum ExpandState { PENDING , EXPANDING , EXPANDED , CANCELLED }

    volatile ExpandState state = ExpandState.PENDING ;

    Map<String, String> metadata ;

    Map<String, String> extras ;

    Map<String, String> options ;

    Map<String, String> attributes ;

    private final Playlist playlist ;

    PlaylistExpander( String id , String name )
    {
      playlist = new Playlist( id , name ) ;
    }

    /** Stops between entries once cancelled */
    PlaylistExpander expand( String[] files , String[] titles , String[] descrs , String[] types )
    {
      if( isCancelled() )
      {
        return this ;
      }
      state = ExpandState.EXPANDING ;
      for( int i = 0 ; i < files.length ; i++ )
      {
        if( isCancelled() )
        {
          return this ;
        }
        playlist.items.add( new AudioItem( files[ i ] , titles[ i ] , descrs[ i ] , types[ i ] ) ) ;
      }
      state = ExpandState.EXPANDED ;
      return this ;
    }

    Playlist build()
    {
      playlist.metadata = metadata ;
      playlist.extras = extras ;
      playlist.options = options ;
      playlist.attributes = attributes ;
      return playlist ;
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
