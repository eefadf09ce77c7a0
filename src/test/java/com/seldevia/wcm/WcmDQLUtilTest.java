package com.seldevia.wcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The DQL templates of WcmDQL.properties: each &lt;SUBST[text%n%text]&gt; becomes the text around argument n; a
 * missing argument takes the value of the key KEY.n, and without that the whole placeholder is left out.
 */
public class WcmDQLUtilTest
{
    @Test
    public void placeholdersAreFilledFromTheArguments()
    {
        // A single argument fills the one placeholder of versionlabels.
        assertEquals("SELECT r_object_id, r_version_label FROM dm_sysobject (ALL) WHERE i_chronicle_id='0900000000000001'",
                WcmDQLUtil.getDQL("versionlabels", new String[] {"0900000000000001"}));
        // text inside the placeholder goes with its argument: none given, none put
        assertEquals("SELECT d.r_object_id FROM dm_relation r, dm_sysobject d WHERE r.relation_name='wcm_link'"
                + " AND r.child_id='09a' AND r.parent_id=d.r_object_id AND (d.language_code='fr_FR' OR d.language_code IN ('en_US'))",
                WcmDQLUtil.getDQL("pb.link.localizedparents", new String[] {"09a", "wcm_link", null, "fr_FR", "'en_US'"}));
        // With four arguments the fifth placeholder is missing, so the whole OR d.language_code IN
        // (...) clause drops out.
        assertEquals("SELECT d.r_object_id FROM dm_relation r, dm_sysobject d WHERE r.relation_name='wcm_link'"
                + " AND r.child_id='09a' AND r.parent_id=d.r_object_id AND (d.language_code='fr_FR')",
                WcmDQLUtil.getDQL("pb.link.localizedparents", new String[] {"09a", "wcm_link", null, "fr_FR"}));
    }

    @Test
    public void missingArgumentsTakeTheKeysDefault()
    {
        // The null first argument takes the key's default value. The other three fill their
        // placeholders.
        assertEquals("SELECT r_object_id FROM dm_relation WHERE relation_name IN ('a','b') AND parent_id IN ('09a','09b')",
                WcmDQLUtil.getDQL("relations.allmanualrelations", new String[] {null, "09a", "'a','b'", "09b"}));
        // An unknown key gives null, not an empty template.
        assertNull(WcmDQLUtil.getDQL("no.such.key", new String[] {"x"}));
    }
}
