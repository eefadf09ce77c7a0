package com.seldevia.wcm.pb.aspect.interfaces;

import com.seldevia.fc.common.DfException;

/**
 * Converts a repository location, e.g. to the location it is published to.
 */
public abstract interface ILocationConvertor
{
  public abstract String convert(String strLocation, String strSuffix)
    throws DfException;
}
