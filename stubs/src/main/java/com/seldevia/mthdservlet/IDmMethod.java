/*
 * Stand-in for the repository's method server (see stubs/ in the README): a server method class
 * run in the JVM by DO_METHOD.
 * Written from the callers in this tree. Not part of the product.
 */
package com.seldevia.mthdservlet;

import java.io.OutputStream;
import java.util.Map;

public interface IDmMethod
{
    /**
     * Runs the method. params: each argument name (without its dash) to a String[] of its values;
     * output: what the method answers.
     */
    void execute(Map params, OutputStream output) throws Exception;
}
