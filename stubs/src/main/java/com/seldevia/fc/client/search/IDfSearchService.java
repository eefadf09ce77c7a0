/*
 * Stand-in for the repository client library (see stubs/ in the README): the search service: query definitions run as DQL on the sources (docbases).
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.fc.client.search;

public interface IDfSearchService
{
    IDfQueryManager newQueryMgr();

    /** allSources: ignored, the definition's sources are searched. */
    IDfQueryProcessor newQueryProcessor(IDfQueryDefinition queryDef, boolean allSources);

    IDfResultsManipulator newResultsManipulator(IDfQueryDefinition queryDef);

    IDfSearchSourceMap getSourceMap();
}
