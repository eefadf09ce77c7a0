import java.io.File;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.servermethod.WcmServerMethodAppContext;
import com.seldevia.wcm.services.IWcmDeleteService;
import com.seldevia.wcm.services.IWcmEditionService;
import com.seldevia.wcm.services.IWcmFolderCreationService;
import com.seldevia.wcm.services.IWcmLifecycleService;
import com.seldevia.wcm.services.IWcmLinkManagementService;
import com.seldevia.wcm.services.IWcmLocaleService;
import com.seldevia.wcm.services.IWcmMyTemplatesService;
import com.seldevia.wcm.services.IWcmReinstateService;
import com.seldevia.wcm.services.IWcmSystemService;

/**
 **************************************************************************************************
 * The host's part of using the WCM administration services on the data of example/services-admin.dql:
 * gets each service by its interface name and runs its jobs: the server version, a locale, a channel
 * with a folder, the lifecycle of a page, a manual link type and link, My Templates, an edition
 * (added, published to target/webcache/admin-edition, deleted), a reinstated version, deletes.
 * Run: java -cp ... example/ServicesAdminExample.java &lt;docbase&gt;
 **************************************************************************************************
 */
public class ServicesAdminExample
{
    public static void main(String[] args) throws Exception
    {
        IWcmAppContext ctx = WcmServerMethodAppContext.getAppContext(args[0], "dmadmin", "");
        IDfSession session = ctx.getSessionManager().getSession(args[0]);

        IWcmSystemService system = (IWcmSystemService) ctx.getService(IWcmSystemService.class.getName());
        System.out.println("server version: " + system.getServerVersion());

        IWcmLocaleService locales = (IWcmLocaleService) ctx.getService(IWcmLocaleService.class.getName());
        IDfId de = locales.createLocale("de", "German", "DE", "Germany", "", "en_US", "UTF-8", null, false);
        print("locale created", session, de);

        IWcmFolderCreationService folders = (IWcmFolderCreationService) ctx.getService(IWcmFolderCreationService.class.getName());
        IDfId shop = folders.createChannel("wcm_channel", "Shop", null);
        folders.postChannelCreation(shop, null);
        print("channel created", session, folders.createChannelFolder("wcm_channel_fld", "offers", shop));

        IDfId release = session.getObjectByPath("/Admin Site/press/release.htm").getObjectId();
        IWcmLifecycleService lifecycle = (IWcmLifecycleService) ctx.getService(IWcmLifecycleService.class.getName());
        lifecycle.applyLifecycle(release, ctx.getConfig(session).getDocLifecycleId());
        DfList ids = new DfList();
        ids.appendId(release);
        System.out.println("promote errors: " + lifecycle.promote(ids).size());
        print("promoted", session, release);

        IWcmLinkManagementService links = (IWcmLinkManagementService) ctx.getService(IWcmLinkManagementService.class.getName());
        links.createRelationLinkType("see_also", "See also", false, true);
        DfList children = new DfList();
        children.appendId(session.getObjectByPath("/Admin Site/press/product.htm").getObjectId());
        links.addRelationLink(release, children, "see_also");
        System.out.println("link types: " + links.getAllRelationLinkTypeInfo().size());

        IDfId template = session.getObjectByPath("/WebPublisher Configuration/Content Templates/Press/press-template.htm").getObjectId();
        IWcmMyTemplatesService myTemplates = (IWcmMyTemplatesService) ctx.getService(IWcmMyTemplatesService.class.getName());
        myTemplates.addToMyTemplates(template);
        System.out.println("in My Templates: " + myTemplates.isInMyTemplates(template));

        IWcmEditionService editions = (IWcmEditionService) ctx.getService(IWcmEditionService.class.getName());
        IDfId edition = editions.addEdition(session.getObjectByPath("/Admin Site").getObjectId(), "Spring", "Spring edition", null);
        print("edition added", session, edition);
        File root = new File("target/webcache/admin-edition");
        editions.publishEdition(edition, "localhost", "/admin-edition", root.getPath());
        Thread.sleep(3000); // the publishing runs as an asynchronous task
        System.out.println("edition published to " + root + ": " + String.join(", ", new File(root, "press").list()));
        editions.deleteEdition(edition);
        System.out.println("edition deleted: " + (session.getObjectByPath("/Spring") == null));

        IDfSysObject notice = (IDfSysObject) session.getObjectByPath("/Admin Site/press/notice.htm");
        IDfId firstVersion = notice.getObjectId();
        notice.checkout();
        notice.setTitle("changed");
        notice.checkin(false, "");
        IWcmReinstateService reinstate = (IWcmReinstateService) ctx.getService(IWcmReinstateService.class.getName());
        print("reinstated", session, reinstate.reinstate(firstVersion, new String[] { "title" }));

        IWcmDeleteService delete = (IWcmDeleteService) ctx.getService(IWcmDeleteService.class.getName());
        IDfId current = session.getObjectByPath("/Admin Site/press/notice.htm").getObjectId();
        IWcmDeleteService.DeleteOption option = delete.validateDelete(current);
        delete.deleteObject(current, null, option, true, false);
        System.out.println("deleted notice.htm (" + option + "): " + (session.getObjectByPath("/Admin Site/press/notice.htm") == null));
        locales.deleteLocale(de);
        System.out.println("locale de_DE deleted");
        ctx.getSessionManager().release(session);
    }

    private static void print(String what, IDfSession session, IDfId id) throws Exception
    {
        IDfSysObject obj = (IDfSysObject) session.getObject(id);
        String path = obj instanceof IDfFolder ? ((IDfFolder) obj).getFolderPath(0)
            : ((IDfFolder) session.getObject(obj.getFolderId(0))).getFolderPath(0) + "/" + obj.getObjectName();
        System.out.println(what + ": " + path + " (" + id + ", " + obj.getClass().getSimpleName() + ", version "
            + obj.getAllRepeatingStrings("r_version_label", ",") + ")");
    }
}
