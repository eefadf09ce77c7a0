/*
 * Stand-in for the content intelligence (CI) product of the same maker (see stubs/ in the README):
 * the class of dm_taxonomy objects (registered for the type).
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.ci;

import com.seldevia.fc.client.DfFolder;

public class Taxonomy extends DfFolder implements ITaxonomy
{
}
