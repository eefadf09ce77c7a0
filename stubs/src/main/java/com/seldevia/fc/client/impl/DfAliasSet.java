/*
 * Stand-in for the repository client library (see stubs/ in the README): An alias set.
 * Not part of the product.
 */
package com.seldevia.fc.client.impl;

import com.seldevia.fc.client.DfPersistentObject;
import com.seldevia.fc.client.IDfAliasSet;

/**
 * An alias set (an object of the repository, type dm_alias_set).
 */
public class DfAliasSet extends DfPersistentObject implements IDfAliasSet
{
}
