/*
 * Runs the WCM content services from start to finish against the docbase named by the first
 * argument. It opens an application context as dmadmin, finds the content template and channel
 * folder, and creates and names a content object. It then checks that object out and back in. Each
 * service is fetched from the context by its interface's class name, and each stage is reported
 * through print.
 */
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.servermethod.WcmServerMethodAppContext;
import com.seldevia.wcm.services.IWcmCheckinService;
import com.seldevia.wcm.services.IWcmCheckoutService;
import com.seldevia.wcm.services.IWcmContentCreationService;

/**
 **************************************************************************************************
 * The host's part of using the WCM services: opens an application context, gets the services by
 * their interface names, creates content from the content template 'article.htm' in the channel
 * folder '/Demo Site/news' (data: example/services.dql), then checks it out and in.
 * Run: java -cp ... example/ServiceExample.java &lt;docbase&gt;
 **************************************************************************************************
 */
public class ServiceExample
{
    public static void main(String[] args) throws Exception
    {
        // args[0] names the docbase for both the application context and the session.
        IWcmAppContext appContext = WcmServerMethodAppContext.getAppContext(args[0], "dmadmin", "");
        IDfSession session = appContext.getSessionManager().getSession(args[0]);
        IDfId templateId = session.getIdByQualification("dm_document where object_name='article.htm'");
        IDfId channelId = session.getObjectByPath("/Demo Site/news").getObjectId();

        IWcmContentCreationService creation = (IWcmContentCreationService) appContext.getService(
            IWcmContentCreationService.class.getName());
        IDfId contentId = creation.createContent(templateId, "story.htm");
        // newcontent.fillfilename=false (WcmApplicationConfig.properties): the copy is unnamed; the host names it
        IDfSysObject content = (IDfSysObject) session.getObject(contentId);
        // The name is set and saved before performPostCreateContent, so the post-create step works
        // on the named object.
        content.setObjectName("story.htm");
        content.save();
        creation.performPostCreateContent(contentId, templateId, channelId, null, null, Boolean.TRUE);
        print("created", session, contentId);

        IWcmCheckoutService checkout = (IWcmCheckoutService) appContext.getService(IWcmCheckoutService.class.getName());
        checkout.validate(contentId);
        // The checkout result replaces contentId, so the print and the checkin act on the id
        // checkout returns.
        contentId = checkout.checkout(checkout.performPreCheckout(contentId));
        print("checked out", session, contentId);

        IWcmCheckinService checkin = (IWcmCheckinService) appContext.getService(IWcmCheckinService.class.getName());
        checkin.validate(contentId);
        // The checkin result also replaces contentId, and performPostCheckin and the last print
        // use it.
        contentId = checkin.checkin(contentId, false, "");
        checkin.performPostCheckin(contentId);
        print("checked in", session, contentId);
        // The session is released only after the last print, because print reads through it.
        appContext.getSessionManager().release(session);
    }

    private static void print(String what, IDfSession session, IDfId id) throws Exception
    {
        // The object is read anew each time, so the output shows its state after the step just
        // run, with the path of its first folder and all its version labels.
        IDfSysObject obj = (IDfSysObject) session.getObject(id);
        System.out.println(what + ": " + obj.getObjectName() + " (" + id + ", " + obj.getClass().getSimpleName()
            + ") in " + ((IDfFolder) session.getObject(obj.getFolderId(0))).getFolderPath(0)
            + ", version " + obj.getAllRepeatingStrings("r_version_label", ",")
            + ", state " + obj.getCurrentStateName() + ", locked by '" + obj.getLockOwner() + "'");
    }
}
