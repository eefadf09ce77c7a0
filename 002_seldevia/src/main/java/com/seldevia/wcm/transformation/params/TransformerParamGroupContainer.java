package com.seldevia.wcm.transformation.params;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Container used to keep all the parameter groups to be set on the transformer
 *
 */
public class TransformerParamGroupContainer implements IParamGroupContainer
{
  /**
   * Groups keep insertion order. The same group may be added more than once, and null is not
   * rejected.
   */
  private Collection m_parameterGroupList = new ArrayList();

  /**
   * Default constructor
   */
  public TransformerParamGroupContainer()
  {
    super();
  }
  
  /**
   * Adds parameter group to the container
   * @param paramGroup - groups to be added
   */
  public void addGroup(IParamGroup paramGroup)
  {
    m_parameterGroupList.add(paramGroup);
  }
  
  /**
   * {@inheritDoc}
   */
  public java.util.Iterator getParametersGroups()
  {
    return m_parameterGroupList.iterator();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isEmpty()
  {
    // True only when no group was added. A container holding only empty groups still reports
    // false.
    return m_parameterGroupList.isEmpty();
  }
}
