package com.seldevia.wcm.transformation.params;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Class that allows to keep parameters for a specific transformer object
 *
 */
public class TransformerParamGroup implements IParamGroup
{
  /**
   * Parameter class that is used by this group
   *
   */
  public static class Parameter implements IParameter
  {
    private String m_name = null;
    private Object m_value = null;
    
    /**
     * Constructor
     * @param name parameter name
     * @param value parameter value
     */
    public Parameter(String name, Object value)
    {
      super();
      this.m_name = name;
      this.m_value = value;
    }
    
    /**
     * {@inheritDoc}
     */
    public String getName()
    {
      return m_name;
    }
    
    /**
     * {@inheritDoc}
     */
    public Object getValue()
    {
      return m_value;
    }
  }
  
  /**
   * Parameters keep insertion order and names are not merged, so adding the same name twice yields
   * two entries.
   */
  private Collection m_paramList = new ArrayList();

  /**
   * Default contsructor
   */
  public TransformerParamGroup()
  {
    super();
  }
  
  /**
   * Constructor that creates group instance from a list of parameters keved by their name
   * @param paramsMap map of the parameter names and parameter values 
   */
  public TransformerParamGroup(Map paramsMap)
  {
    super();
    // Parameter order follows the map's key iteration order. Keys must be Strings, or the cast
    // throws ClassCastException. Null values are stored as they are.
    for (java.util.Iterator paramsMapKeySetIterator = paramsMap.keySet().iterator(); paramsMapKeySetIterator.hasNext();)
    {
      String paramName = (String) paramsMapKeySetIterator.next();
      Object paramValue = paramsMap.get(paramName);
      addParam(paramName, paramValue);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public java.util.Iterator getParameters()
  {
    return m_paramList.iterator();
  }

  /**
   * {@inheritDoc}
   */
  public java.util.Iterator getParametersGroups()
  {
    // there is only one group
    TransformerParamGroupContainer tempParamGroupContainer = new TransformerParamGroupContainer();
    // This group is wrapped in a new one-element container on every call, so a single group can be
    // passed wherever a container is expected.
    tempParamGroupContainer.addGroup(this);
    return tempParamGroupContainer.getParametersGroups();
  }
  
  /**
   * {@inheritDoc}
   */
  public boolean isEmpty()
  {
    // Reports whether there are no parameters, even though getParametersGroups always yields this
    // one group.
    return m_paramList.isEmpty();
  }
  
  /**
   * {@inheritDoc}
   */
  public void addParam(String name, Object value)
  {
    m_paramList.add(new Parameter(name, value));
  }
}
