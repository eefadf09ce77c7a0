/*
 * Stand-in for the iMarkup annotation SDK, a third-party library that is not served (see stubs/ in
 * the README): the annotation sets by rendition set id, kept in this JVM.
 * Written from the callers in this tree. Not part of the product.
 */
package imarkup.sdk;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class base
{
    private static final Set<String> s_rsids = Collections.synchronizedSet(new HashSet<String>());

    /** Deletes the annotation set of a rendition set id; true when there was one. */
    public static boolean DeleteRSID(String rsid)
    {
        return s_rsids.remove(rsid);
    }
}
