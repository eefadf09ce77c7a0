/*
 * Runs the object bag job's main on a freshly created jobs repository and inspects the bag folder
 * by document name. Copies are named after the template's id and its current i_vstamp, so saving
 * the template changes the expected name and leaves the older copies stale. The tests cover
 * filling the bag, leaving a full bag alone, replacing copies after a template change, content
 * creation taking one copy, and a deleted bag folder being made again as hidden.
 */
package com.seldevia.wcm.servermethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.TestDocbase;
import com.seldevia.wcm.services.IWcmContentCreationService;

/**
 * The object bag job (main, as its dm_job starts it): keeps new_obj_cnt copies of each Approved content
 * template in '/WebPublisher Configuration/Object Bag', named after the template's id and vstamp; content made
 * from the template takes a copy from the bag.
 */
public class WcmObjectBagJobActionHandlerTest
{
    private static final String BAG = "/WebPublisher Configuration/Object Bag";

    /**
     * Both are reassigned by open in each test, which creates a new repository.
     */
    private String m_docbase;
    private IDfSession m_session;

    private void open() throws Exception
    {
        m_docbase = TestDocbase.create("example/servermethods-jobs.dql");
        m_session = WcmServerMethodAppContext.getAppContext(m_docbase, TestDocbase.OWNER, "").getSessionManager()
            .getSession(m_docbase);
    }

    private void runJob()
    {
        WcmObjectBagJobActionHandler.main(new String[] {"-docbase_name", m_docbase, "-user_name", TestDocbase.OWNER});
    }

    private IDfSysObject template() throws Exception
    {
        return (IDfSysObject) m_session.getObjectByQualification("dm_document where object_name='press-release.htm'");
    }

    /** The names of the documents in the bag, in order. */
    private String bag() throws Exception
    {
        IDfQuery query = new DfQuery();
        // Sorted by name so the result can be compared with copies(), whose two entries are
        // identical.
        query.setDQL("SELECT object_name FROM dm_document WHERE FOLDER('" + BAG + "') ORDER BY object_name");
        IDfCollection rows = query.execute(m_session, IDfQuery.DF_READ_QUERY);
        StringBuilder b = new StringBuilder();
        while (rows.next())
        {
            b.append(rows.getString("object_name")).append(' ');
        }
        rows.close();
        return b.toString().trim();
    }

    private String copies() throws Exception
    {
        // The template is read again on each call, so a save that changes i_vstamp is reflected;
        // an id X with vstamp 3 gives "X_vstamp_3 X_vstamp_3", meaning two copies are expected.
        String name = template().getObjectId().getId() + "_vstamp_" + template().getInt("i_vstamp");
        return name + " " + name;
    }

    @Test
    public void fillsTheBagWithCopiesOfTheApprovedTemplateAndDropsStaleOnes() throws Exception
    {
        open();
        runJob();
        assertEquals(copies(), bag());
        IDfSysObject copy = (IDfSysObject) m_session.getObjectByQualification("dm_document where FOLDER('" + BAG + "')");
        String text = new String(copy.getContent().readAllBytes());
        assertTrue(text.contains("<h1>Title</h1>"));
    }

    @Test
    public void aFullBagIsKeptAndAChangedTemplateGetsNewCopies() throws Exception
    {
        open();
        runJob();
        String first = bag();
        runJob();
        // A run on a bag that already holds current copies is expected to leave it unchanged.
        assertEquals(first, bag());

        IDfSysObject template = template();
        template.setTitle("changed");
        // The test expects this save to change i_vstamp, so the next run must replace the old
        // copies with copies named after the new stamp.
        template.save();
        runJob();
        assertEquals(copies(), bag());
        assertTrue(!first.equals(bag()));
    }

    @Test
    public void aSuperuserMakingContentTakesACopyFromTheBagAsItsCreator() throws Exception
    {
        open();
        IDfQuery query = new DfQuery();
        query.setDQL("CREATE dm_user OBJECT SET user_name='editor', SET user_privileges=16");
        query.execute(m_session, IDfQuery.DF_QUERY).close();
        // With set_creator on, content taken from the bag is expected to carry the creating user
        // as both owner and creator, as checked below.
        query.setDQL("UPDATE wcm_config OBJECTS SET set_creator=true WHERE object_name='System Configuration'");
        query.execute(m_session, IDfQuery.DF_QUERY).close();
        runJob();
        IWcmAppContext editor = WcmServerMethodAppContext.getAppContext(m_docbase, "editor", "");
        IWcmContentCreationService service = (IWcmContentCreationService) editor.getService(
            IWcmContentCreationService.class.getName());
        IDfId id = service.createContent(template().getObjectId(), "story.htm");
        // createContent uses up one of the two copies, leaving a single one in the bag.
        assertEquals(copies().split(" ")[0], bag());
        IDfSysObject content = (IDfSysObject) m_session.getObject(id);
        assertEquals("editor", content.getOwnerName());
        assertEquals("editor", content.getString("r_creator_name"));
    }

    @Test
    public void aMissingBagFolderIsMadeHidden() throws Exception
    {
        open();
        // The copy named with a vstamp of 0 must be what the schema's data leaves in the bag; it
        // is destroyed first so that the folder can then be destroyed.
        m_session.getObjectByPath(BAG + "/0900000000000001_vstamp_0").destroy();
        m_session.getObjectByPath(BAG).destroy();
        runJob();
        IDfFolder folder = (IDfFolder) m_session.getObjectByPath(BAG);
        assertTrue(folder.getBoolean("a_is_hidden"));
        assertEquals("dm_wcm", folder.getString("a_controlling_app"));
        assertEquals(copies(), bag());
    }
}
