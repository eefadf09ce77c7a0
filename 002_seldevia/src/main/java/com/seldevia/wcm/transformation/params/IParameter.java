package com.seldevia.wcm.transformation.params;

/**
 * Provide an interface for transformer parameter
 *
 */
public interface IParameter
{
  /**
   * Returns parameter name 
   * @return parameter name
   */
  public String getName();
  /**
   * Returns parameter value 
   * @return parameter value
   */
  public Object getValue();
}
