/*
 * Stand-in for the content intelligence (CI) product of the same maker (see stubs/ in the README):
 * a category, a folder of type dm_category in a taxonomy.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.ci;

import com.seldevia.fc.client.IDfFolder;

public interface ICategory extends IDfFolder
{
}
