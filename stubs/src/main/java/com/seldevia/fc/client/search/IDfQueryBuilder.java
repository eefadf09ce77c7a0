/*
 * Stand-in for the repository client library (see stubs/ in the README): a query definition built from a type, conditions and location scopes.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client.search;

import com.seldevia.fc.client.IDfEnumeration;

public interface IDfQueryBuilder extends IDfQueryDefinition
{
    String getObjectType();

    void addResultAttribute(String attrName);

    void addOrderByAttribute(String attrName, boolean ascending);

    /** Whether all versions are searched, not only the CURRENT ones. */
    void setIncludeAllVersions(boolean all);

    /** The conditions all results meet. */
    IDfExpressionSet getRootExpressionSet();

    /** The IDfSearchSource objects searched. */
    IDfEnumeration getSelectedSources();

    /** The IDfQueryScope objects (locations) the search is limited to. */
    IDfEnumeration getScopes();

    void addLocationScope(String source, String path, boolean descend);
}
