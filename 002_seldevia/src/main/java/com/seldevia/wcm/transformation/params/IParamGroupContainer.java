package com.seldevia.wcm.transformation.params;

import java.util.Iterator;

/**
 * Container for parameters groups
 * 
 *
 */
public interface IParamGroupContainer
{
  /**
   * Returns an iterator over {@link IParamGroup} objects
   * @return iterator containing a collection of grouos of parameters
   */
  public Iterator getParametersGroups();
  /**
   * Returns true of there are no groups with parameters in the container
   * @return true if there are now parameters
   */
  public boolean isEmpty();
}
