/*
 * Holds transformation steps in a list: addStep appends to the end, and getSteps iterates them in
 * insertion order.
 */
package com.seldevia.wcm.services;

import com.seldevia.wcm.services.xmlupdate.transform.TransformationStep;

import java.util.ArrayList;
import java.util.Iterator;

public class Transformation
{
  private ArrayList m_steps = new ArrayList();

  public Iterator getSteps()
  {
    return this.m_steps.iterator();
  }

  public void addStep(TransformationStep step)
  {
    this.m_steps.add(step);
  }
}
