package com.seldevia.wcm;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class is a base implementation of ArrayList that enforces type safety
 */
abstract public class WcmTypeSafeArrayList extends ArrayList
{

  /**
   * Implementations reject an element by throwing IllegalArgumentException. Each override
   * validates before calling the superclass, so a rejected call leaves the list unchanged.
   */
  public abstract void validateTypeSafeElement(Object element);
  /**
   * Checks the collection as a whole; elements of an accepted collection are not checked one by
   * one.
   */
  public abstract void validateTypeSafeCollection(Collection collection);

  /****************************************************************
   * The following methods enforce type safety of data added by calling
   * validateTypeSafeElement or validateTypeSafeCollection
   */
  /**
   * Replaces the entry at the specified position in this list with the specified
   * element.  Returns the element previously at the specified position.
   * @param index index of element to replace.
   * @param element element to be stored at the specified position.
   * @return the element previously at the specified position.
   * @throws    IllegalArgumentException if the specified element is not what is expected and desired.
   * @throws    IndexOutOfBoundsException if the specified index is out of
   *		  range (index < 0 || index >= size()).
   */
  public Object set(int index, Object element)
  {
    // Validation runs first, so a rejected element leaves the entry at index in place.
    validateTypeSafeElement(element);
    return(super.set(index, element));
  }

  /**
   * Appends the specified element to the end of this list.
   *
   * @param o element to be appended to this list.
   * @return <tt>true</tt> (as per the general contract of Collection.add).
   * @throws    IllegalArgumentException if the specified element is not what is expected and desired.
   */
  public boolean add(Object o)
  {
    validateTypeSafeElement(o);
    return(super.add(o));
  }

  /**
   * Inserts the specified element at the specified position in this list.
   *
   * @param index index at which the specified element is to be inserted.
   * @param element element to be inserted.
   * @throws    IllegalArgumentException if the specified element is not what is expected and desired.
   * @throws    IndexOutOfBoundsException if the specified index is out of range
   *		  (index < 0 || index > size()).
   */
  public void add(int index, Object element)
  {
    validateTypeSafeElement(element);
    super.add(index, element);
  }

  /**
   * Appends all of the elements in the specified Collection to the end of this list, in
   * the order that they are returned by the specified Collection's Iterator.
   *
   * @param c the elements to be inserted into this list.
   * @return <tt>true</tt> if this list changed as a result of the call.
   * @throws NullPointerException if the specified collection is null.
   * @throws    IllegalArgumentException if the specified collection is not what is expected and desired.
   * @see #add(Object)
   */
  public boolean addAll(Collection c)
  {
    // The collection check runs before super.addAll. A null collection therefore reaches the
    // subclass check first, which may throw IllegalArgumentException instead of
    // NullPointerException.
    validateTypeSafeCollection(c);
    return(super.addAll(c));
  }

  /**
   * Inserts all of the elements in the specified Collection into this
   *  list, starting at the specified position.  Shifts the
   *  element currently at that position (if any) and any subsequent
   *  elements to the right (increases their indices).  The new elements
   *  will appear in the list in the order that they are returned by the
   *  specified Collection's iterator.
   *
   * @param index index at which to insert first element
   *	    from the specified collection.
   * @param c elements to be inserted into this
   *	    list.
   * @return  <tt>true</tt> if this list changed as a result of the call.
   * @throws    IllegalArgumentException if the specified collection is not what is expected and desired.
   * @throws    IndexOutOfBoundsException if the specified index is out of
   *		  range (index < 0 || index > size()).
   * @throws NullPointerException if the specified Collection is null.
   * @see #add(Object)
   */
  public boolean addAll(int index, Collection c)
  {
    validateTypeSafeCollection(c);
    return(super.addAll(index, c));
  }
}
