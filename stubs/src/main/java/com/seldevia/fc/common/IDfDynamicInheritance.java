/*
 * Stand-in for the repository client library (see stubs/ in the README): the marker of typed objects whose class may be given per type.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.common;

public interface IDfDynamicInheritance
{

}
