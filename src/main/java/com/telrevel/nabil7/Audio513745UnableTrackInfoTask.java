/*
 * A Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info
 * string, holding only the activity it acts on.
 */
package com.telrevel.nabil7;

import android.widget.Toast;

/**
 * Toast message on Show Track Info error
 */
final class Audio513745UnableTrackInfoTask implements Runnable
{
  final private Audio513745 activity ;

  Audio513745UnableTrackInfoTask( Audio513745 audio )
  {
    activity = audio ;
  }

  @Override
  public final void run()
  {
    activity.removeDialog( 3 ) ;
    Toast.makeText(
                    activity ,
                    R.string.unable_to_get_track_info ,
                    Toast.LENGTH_LONG ).show() ;
  }
}
