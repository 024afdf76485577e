package com.telrevel.nabil7;

/**
 * Status of the playlist manager, kept in shared preferences by its name
 */
enum PlaylistStatus
{
  UNKNOWN , LOADING , FRESH , STALE , NOT_FOUND , ERROR_LOADING , CANCELLED_LOADING , EXPANDING ,
  EXPANDED , ERROR_EXPANDING , CANCELLED_EXPANDING , SAVING , SAVED , ERROR_SAVING
}
