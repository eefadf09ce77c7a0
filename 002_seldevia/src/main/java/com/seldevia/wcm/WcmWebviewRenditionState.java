/*
 * Fixed set of three rendition states, each pairing the name returned by toString with the number
 * returned by asInt. The private constructors leave the three constants as the only instances, so
 * states can be compared by identity. getState maps a number back to its constant by scanning
 * THE_LIST.
 */
package com.seldevia.wcm;

/**
 * Record the state regarding previewthumbnail/webview rendition type
 */

public class WcmWebviewRenditionState
{
  private String m_state = null;
  private int m_validInt;

  private WcmWebviewRenditionState()
  {}

  private WcmWebviewRenditionState(String theState, int validInt)
  {
    m_state = theState;
    m_validInt = validInt;
  }

  public String toString()
  {
    return m_state;
  }

  public int asInt()
  {
    return m_validInt;
  }

  public static final WcmWebviewRenditionState NOT_READY = new WcmWebviewRenditionState("NOT_READY", 0);
  public static final WcmWebviewRenditionState IN_PROGRESS = new WcmWebviewRenditionState("IN_PROGRESS", 1);
  public static final WcmWebviewRenditionState READY = new WcmWebviewRenditionState("READY", 2);

  private static final WcmWebviewRenditionState[] THE_LIST =
  {NOT_READY, IN_PROGRESS, READY};

  /** Returns the state. Looks up the list above for the given int. Default is 0
  */
  public static WcmWebviewRenditionState getState(int theStateInt)
  {
    for (int ii = 0; ii < THE_LIST.length; ii++)
    {
      WcmWebviewRenditionState aState = THE_LIST[ii];
      if (theStateInt == aState.m_validInt)
        return aState;
    }
    // Any unmatched number, e.g. 5 or -1, falls back to NOT_READY instead of failing.
    return NOT_READY;
  }
}
