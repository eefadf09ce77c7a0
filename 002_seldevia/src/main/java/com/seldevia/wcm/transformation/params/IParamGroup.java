package com.seldevia.wcm.transformation.params;

import java.util.Iterator;

/**
 * Group of parameters that are used by particular transformer instance
 *
 */
public interface IParamGroup extends IParamGroupContainer
{
  /**
   * Returns an iterator over {@link IParameter} objects that belong to this group
   * @return iterator
   */
  public Iterator getParameters();
  
  /**
   * Adds parameter to a group
   * @param name parameter name
   * @param value parameter value. It is expected that value can be easily cast to a string by the transformer
   */
  public void addParam(String name, Object value);
}
