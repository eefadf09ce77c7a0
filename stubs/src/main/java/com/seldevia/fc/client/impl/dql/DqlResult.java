/*
 * Stand-in for the repository server (see stubs/ in the README): the rows a DQL statement answers.
 * Not part of the product.
 */
package com.seldevia.fc.client.impl.dql;

import java.util.ArrayList;
import java.util.List;

/**
 * Columns (names as the statement gives them: attribute name or alias, lower case), their datatypes
 * (DqlStore constants) and repeating flags, and the rows; a row holds one value per column, as DqlStore
 * describes values (a List for a repeating column).
 */
public class DqlResult
{
    public final List<String> columns = new ArrayList<String>();
    public final List<Integer> datatypes = new ArrayList<Integer>();
    public final List<Boolean> repeating = new ArrayList<Boolean>();
    public final List<Object[]> rows = new ArrayList<Object[]>();
}
