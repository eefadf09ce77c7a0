/*
 * Re-renders every dynamic content page as a job. executeAction opens a session, runs one query
 * for the pages and calls refreshDynamicContent once per returned id. refreshDynamicContent loads
 * the page and creates one transformation for each applicable layout template and format. A
 * failing page is reported and skipped, so the rest still run, and any failure turns the result
 * into GENERIC_ERROR_CODE. The session is released and identities cleared at the end whatever
 * happened.
 */
package com.seldevia.wcm.servermethod;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.WcmRelation;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.WcmTemplateRelationInfo;

import java.io.OutputStream;
import java.util.Map;

public class WcmDynamicContentJobActionHandler extends WcmServerMethod.ActionHandler 
{
	 /**
	 * @param args the command line argurements
	 */
    public static void main(String[] args) 
    {        
    	// main only wires this handler to a WcmServerMethod and hands it the raw command-line
    	// arguments.
    	WcmDynamicContentJobActionHandler actionHandler = new WcmDynamicContentJobActionHandler();
        WcmServerMethod serverMethod = new WcmServerMethod(actionHandler);
        serverMethod.executeInStandAloneMode(args);
    }
   
    @Override
    public int executeAction(Map parameters, OutputStream output)
    {
    	IDfSession session = null;
        // Set by any failing page but never cleared, so one failure among many still marks the
        // whole run as failed.
        boolean thereIsError = false; 
        IDfCollection targetObjs = null;
		IDfSessionManager sessionMgr=null;

    	try
    	{       
    		// Kept in a local so the finally block can release the session through the same
    		// manager.
    		sessionMgr=getWcmAppContext().getSessionManager();
    		session = sessionMgr.getSession(getWcmAppContext().getDocbase());
            IWcmConfig config = getWcmAppContext().getConfig(session);

			//	select the dynamic content
			IDfQuery query = new DfQuery();
			// The query template is filled with the config's active symbol and the dynamic-content
			// relation name; each row must carry an r_object_id.
			String queryStr = WcmDQLUtil.getDQL("dynamic-content-job.query",
											    new String[]{config.getActiveSymbol(),
								                             WcmRelation.DYNAMIC_CONTENT.toString()});
			if (Trace.WCMDYNAMICCONTENTJOB)
				Trace.println(theClass,"executeAction: query to get dynamic content = " + queryStr);

			query.setDQL(queryStr);
			targetObjs = query.execute(session,
					                   IDfQuery.DF_QUERY);									                            			
                    
			while(targetObjs.next())
			{
				// A false result only flags the run and the loop goes on; a DfException escaping
				// the call ends the loop in the catch below.
				if (!refreshDynamicContent(session, targetObjs.getString("r_object_id")))
					thereIsError = true;
			}
			targetObjs.close();
			// Nulling after close keeps the finally block from closing the collection a second
			// time.
			targetObjs = null;
        }          
        catch (DfException e)
        {
    	  	if(Trace.WCMDYNAMICCONTENTJOB){
    	  		Trace.println(theClass,"execute: Error="+e);
    	  		Trace.println(theClass,"DocumentHandler: stack trace="+e.getStackTraceAsString());
    	  	}
    	  	WcmServerMethodUtil.queueErrorReport(getWcmAppContext(),                                                 
    	  			getWcmAppContext().getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"),e.getMessage());                     
            thereIsError = true;
            
        }
        finally
        {
    		try
			{
    			// The collection is still open here only when an exception left the loop; a close
    			// failure is ignored so the session is still released.
    			if (targetObjs != null) targetObjs.close();
			}catch (DfException ignore ) 
			{

			}
            // session stays null when getSession failed, and then there is nothing to release.
            if (session != null) 
            {
                sessionMgr.release(session);
				sessionMgr.clearIdentities();
            }
        }           
        return (thereIsError ? IWcmServerMethodConstant.GENERIC_ERROR_CODE : IWcmServerMethodConstant.SUCCESS_CODE);    
    }

    /**
     * Renders one dynamic content page again through its applicable layout templates; an error is
     * queued as an error report.
     *
     * @param session the session
     * @param objectID the id of the page
     * @return false when the page could not be rendered
     */
    boolean refreshDynamicContent(IDfSession session, String objectID) throws DfException
    {
		// Declared outside the try so the catch can name the page and the template being rendered
		// when it failed.
		WcmTemplateRelationInfo info = null;
		IWcmContent wcmContent = null;
		try 
		{

			IDfId dfId = new DfId(objectID);
			wcmContent = (IWcmContent)getWcmAppContext().
			                          getObject(dfId, IWcmContent.class.getName(),session);							
			if (Trace.WCMDYNAMICCONTENTJOB)
				Trace.println(theClass,"executeAction: process dynamic content = " + 
                                                       wcmContent.getObjectName()+"["+objectID+"]");
							
			// fetch the content object
			wcmContent.fetch("");

			if (Trace.WCMDYNAMICCONTENTJOB) Trace.println(" is dynamic content");
			// get applicable layout template info
			WcmTemplateRelationInfo.List formatList = 
                            wcmContent.getApplicableLayoutTemplateInfo();
			// An empty template list renders nothing and still counts as success.
			for (int index = 0; index < formatList.size(); index ++)
			{
				info = (WcmTemplateRelationInfo)formatList.get(index);
				if (Trace.WCMDYNAMICCONTENTJOB)
					Trace.println(theClass,"executeAction: process dynamic content - layout= " +
							                info.getId()+", format = " +info.getFormat());
				wcmContent.createTransformation(info.getId(),
						                        info.getFormat());
			}
		}catch (DfException eSingleItem) 
		{
			if (Trace.WCMDYNAMICCONTENTJOB || Trace.WCMDYNAMICCONTENTJOB_ERROR)
			{
				// Both are set only once the template loop has started, so details print just for
				// failures inside that loop.
				if (Trace.WCMDYNAMICCONTENTJOB_ERROR && info!= null && wcmContent != null)
				{
					Trace.println(theClass," content file - " + 
						          wcmContent.getObjectName()+" ["+
						          wcmContent.getString("r_object_id")+"]");
					Trace.println(" process dynamic content - layout= " + 
							       info.getId()+", format = "+
							       info.getFormat());
				}
				Trace.println(theClass,	"execute: Error= "+eSingleItem);
				Trace.println(theClass,"DocumentHandler: stack trace="+
						              eSingleItem.getStackTraceAsString());
			}
			
			WcmServerMethodUtil.queueErrorReport(getWcmAppContext(),                                                 
					getWcmAppContext().getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"),
					eSingleItem.getMessage());                           
			    
			// False lets executeAction mark the run as failed and go on with the next page.
			return false;
		}
		return true;
    }

    private static final Class theClass=WcmDynamicContentJobActionHandler.class; 

}
