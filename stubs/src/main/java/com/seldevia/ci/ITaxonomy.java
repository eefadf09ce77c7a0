/*
 * Stand-in for the content intelligence (CI) product of the same maker (see stubs/ in the README):
 * a taxonomy, a folder of type dm_taxonomy whose sub-folders (dm_category) are its categories.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.ci;

import com.seldevia.fc.client.IDfFolder;

public interface ITaxonomy extends IDfFolder
{
}
