package com.seldevia.wcm.servermethod;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.Trace;
import com.seldevia.wcm.WcmDQLUtil;
import com.seldevia.wcm.WcmUtil;
import com.seldevia.wcm.services.IWcmEditionService;
import com.seldevia.wcm.type.IWcmConfig;

import java.io.OutputStream;
import java.util.Map;

/**
 * Job action handler that reads a channel name and a locale code from the job's method arguments
 * and creates an edition of that channel named after the current time.
 */
public class WcmAddEditionJobActionHandler extends WcmServerMethod.ActionHandler 
{
	 /**
	 * @param args the command line argurements
	 */
   public static void main(String[] args) 
    {        
    	// Standalone entry point: WcmServerMethod receives the command line and calls
    	// executeAction back once it has connected.
    	WcmAddEditionJobActionHandler actionHandler = new WcmAddEditionJobActionHandler();
        WcmServerMethod serverMethod = new WcmServerMethod(actionHandler);
        serverMethod.executeInStandAloneMode(args);
    }
   
   	/*
   	 * The callback function after the server method has established a connection.
   	 * This function will add the edition for the job.
   	 * @param parameters -- parameters have been passed into the background method.
   	 * @param output -- output streams
   	 */
    @Override
    public int executeAction(Map parameters, OutputStream output)
    {
    	IDfSession session = null;
        boolean thereIsError = false; 
		IDfSessionManager sessionMgr=null;
   		try
    	{       
    		sessionMgr=getWcmAppContext().getSessionManager();
    		session = sessionMgr.getSession(getWcmAppContext().getDocbase());           
            // addEdition queues its own error reports, so only its return code is mapped here.
            if (addEdition(session, parameters) != IWcmServerMethodConstant.SUCCESS_CODE)
            {
                thereIsError = true;
            }
        }          
        catch (DfException e)
        {
    	  	if(Trace.WCMADDEDITION)
            Trace.println(theClass,"executeAction: Error= "+e);  
    	  	WcmServerMethodUtil.queueErrorReport(getWcmAppContext(),
                getWcmAppContext().getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"),e.getMessage());                     
            thereIsError = true;
        }
        finally
        {
            // A session is released only if getSession succeeded; release comes before
            // clearIdentities.
            if (session != null) 
            {
                sessionMgr.release(session);
				sessionMgr.clearIdentities();
            }
        }           
        // Every kind of failure is reported to the caller as GENERIC_ERROR_CODE.
        return (thereIsError ? IWcmServerMethodConstant.GENERIC_ERROR_CODE : IWcmServerMethodConstant.SUCCESS_CODE);    
    }
    
    /*
     * This function will be called to add new edition.
     * It performs the following functions:
     * 	-	Validates the channel name and locale.
     * 	-	Get the channel id using the Channel Name.
     * 	-	create the Wcm Edition Service
     * 	-	Call the service's addEdition method to add the edition
     * 	-	comparing the returned id and return
     */
	protected int addEdition(IDfSession session, Map parameters) throws DfException
    {
   		// DfExceptions raised in the try below are queued as error reports and mapped to
   		// GENERIC_ERROR_CODE instead of being rethrown.
   		boolean thereIsError = false;   
   		IWcmAppContext m_appContext=null;		
        String jobName = null;
        IDfId editionId=null ;
   		String errorMessage=null;
		try
		{
        	m_appContext=getWcmAppContext();

			/*
        	 * the server method will be passed a job id. 
        	 * so, we need to get the following details from job id
        	 * 	 - job name
        	 * 	 - channel name
        	 * 	 - edition locale
        	 */
           
        	String jobid = (String)parameters.get(JOB_ID_PARAM);
            // The array always has three entries in a fixed order: job name, channel name, locale
            // code. Any entry may be null if the argument query failed or matched no row.
            String[] retArray = getJobDetailsFromId(m_appContext,session,jobid);           
            jobName = retArray[0];
            String m_channel_name = retArray[1];
            String editionLocale = retArray[2];
            
			if (Trace.WCMADDEDITION)
			{
	        	Trace.println(theClass,"addEdition: argument[0]=Job Name "+jobName);
	        	Trace.println(theClass,"addEdition: argument[1]=Channel Name "+m_channel_name);
	        	Trace.println(theClass,"addEdition: argument[2]=Edition Locale "+editionLocale);
			}
        	IWcmConfig config = m_appContext.getConfig(session);    	
        	// A missing channel is turned into "" so the message is built with a non-null
        	// argument.
        	if(m_channel_name==null||m_channel_name.equals(""))
        	{
        		m_channel_name="";
				errorMessage=m_appContext.getWcmNlsString("MSG_CHANNEL_NAME_INVALID",
						                                   m_channel_name,null,null);
				if (Trace.WCMADDEDITION)
				{
					Trace.println(theClass,"addEdition: Error= Channel name is not specified");
					Trace.println(theClass,"addEdition: Error= "+errorMessage);
				}
				throw new DfException(errorMessage);				
        	}
        	else if(isChannelValid(m_appContext,session,m_channel_name))
        	{        		
            	// With no locale in the job arguments, the repository's default locale is used. If
            	// that is also unset, the job fails.
            	if(editionLocale==null||editionLocale.equals(""))
            	{
    				if (Trace.WCMADDEDITION)
    					Trace.println(theClass,"addEdition: Warning= Edition Locale is not specified, Default locale will be used");    					
            		
                	editionLocale = config.getDefaultLocaleCode();           	
                	if(editionLocale==null||editionLocale.equals(""))
                	{
                	  editionLocale="";
    				  errorMessage=m_appContext.getWcmNlsString("MSG_LOCALE_CODE_INVALID",
    						                                     editionLocale,null,null);
    				  if (Trace.WCMADDEDITION)
    				  {
    					Trace.println(theClass,"addEdition: Error= Default locale code is not set in the Repository");
    					Trace.println(theClass,"addEdition: Error= "+errorMessage);
    				  }
    				  throw new DfException(errorMessage);   					
                	}
                	else
                	{
    					Trace.println(theClass,"addEdition: Warning= Default locale code "+editionLocale);    					
                	}
                	
            	}          
            	// Like isChannelValid, this returns true or throws. A default locale taken from
            	// the config is checked as well.
            	if(isLocaleCodeValid(m_appContext,session,editionLocale))
            	{
                	//The Edition name and edition description are automatically set 
                	//based on the Channel name. 
                    
                	//getting the channel Id using the channel name
            		String m_channelId=getChannelId(session,m_channel_name);
            		String currentDate=getEditionTime();                      
    				// Gives "<channel> <MSG_ON text> mm-dd-yyyy hh:mi:ss". The description is
    				// built from the same channel and time values.
    				String editionName=m_channel_name+" "+m_appContext.getWcmNlsString("MSG_ON")+" "+currentDate;
                	String editionDesc=m_appContext.getWcmNlsString("MSG_CREATE_EDITION",
                													m_channel_name,
                													currentDate,
                			                                        null);                  
                	if (Trace.WCMADDEDITION)
                	{
                		Trace.println(theClass,"addEdition: channelName= "+m_channel_name);
                		Trace.println(theClass,"addEdition: editionName= "+editionName);
                		Trace.println(theClass,"addEdition: editionDesc= "+editionDesc);
                		Trace.println(theClass,"addEdition: editionLocale= "+editionLocale);    				  
                	}    			
             
	               	IWcmEditionService wcmEditionservice=(IWcmEditionService)
	                                                    m_appContext.getService(IWcmEditionService.class.getName());
					//Calling the addEdition API to create new edition.
   					editionId=wcmEditionservice.addEdition(new DfId(m_channelId), editionName,editionDesc,editionLocale); 
					// A null id counts as a failure, but it is only traced and no error report is
					// queued.
					if(editionId==null)
					{
						thereIsError=true;
						if (Trace.WCMADDEDITION)
							Trace.println(theClass,"addEdition: Edition creation failed");							
					}
					else if (Trace.WCMADDEDITION)
					{
						Trace.println(theClass,"addEdition: Edition Object Id= "+editionId.getId());
						Trace.println(theClass,"addEdition: Edition created successfully");
					}
            	}
        	}       	
        }
        catch (DfException d)
        { 
			// jobName is still null if the failure happened before the job details were read.
			if(Trace.WCMADDEDITION)
				Trace.println(theClass,"addEdition: Error= Job Instance "+jobName+" Failed: "+ d);
			
			WcmServerMethodUtil.queueErrorReport(m_appContext,                                                 
				m_appContext.getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"),d.getMessage());	
			
			thereIsError = true;
        }        
        return ( thereIsError ? IWcmServerMethodConstant.GENERIC_ERROR_CODE : IWcmServerMethodConstant.SUCCESS_CODE);       
   }

	/*
	 * The function will be called to validate the channel name
	 * 1. Check the Channel name valid
	 */
	private boolean isChannelValid(IWcmAppContext m_appContext, 
			                       IDfSession session, 
			                       String channelName) throws DfException
	{
    	// Returns true or throws; it never returns false. The error is queued here before it is
    	// rethrown.
    	IDfPersistentObject channelObj = null;                          
    	String errorMessage=null;
		boolean validChannel=false;
		try
		{
			/*
			 * Look up the channel object in the repository by its name.
			 * If the object is null, then the channel name is not valid.
			 */ 
			channelObj = session.getObjectByQualification("wcm_channel where "+LOCALE_OBJECT_NAME+"='"
					                                      +WcmUtil.escapeQuotes(channelName,"'")+"'");			
	                      
			if(channelObj == null)
			{
				errorMessage=m_appContext.getWcmNlsString("MSG_CHANNEL_NAME_INVALID",
	    			                                      channelName,null,null);
				throw new DfException(errorMessage);
			}     
		}
		catch (DfException d)
		{      
			WcmServerMethodUtil.queueErrorReport(m_appContext,                                                 
				m_appContext.getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"),d.getMessage());
    				
			// The rethrown exception carries d.toString() as its message, not d.getMessage(), and
			// the original stack trace is not kept.
			throw new DfException(d.toString());
		}
		validChannel=true;
	    return validChannel;
	}
    /*
	 * The function will be called to validate the locale code. 
	 * the locale code of each edition is validate against the locale codes in the Docbase.
	 */
	private boolean isLocaleCodeValid(IWcmAppContext m_appContext, 
			                          IDfSession session, 
			                          String localeCode) throws DfException
	{
		IDfCollection localeList = null; 
		IDfQuery query = new DfQuery();
        String localeName = null;
    	String errorMessage=null;
		boolean validLocale=false;
        //searching the Locales folder for the locale code
		try
		{         		
			// Looks for a locale object under the Locales folder whose object_name equals the
			// code. One matching row is enough.
			String strQuery= WcmDQLUtil.getDQL("wcmlocale.find",
             								  new String[]{"/WebPublisher Configuration/Locales",
													   LOCALE_OBJECT_NAME,
													   localeCode});
			query.setDQL(strQuery);
	 	   	localeList = query.execute(session, IDfQuery.DF_READ_QUERY);
	 	   
	 	   	if (!localeList.next()) 
	 	   	{
				errorMessage=m_appContext.getWcmNlsString("MSG_LOCALE_CODE_INVALID",
	    			                                      localeCode,
	    			                                      null,null);  	   		
	 	   		
	 	   		throw new DfException(errorMessage);  	   		
	 	   	}
	 	  	
  	 		localeName=localeList.getString(LOCALE_OBJECT_NAME);
			if (Trace.WCMADDEDITION)
				Trace.println(theClass,"isLocaleCodeValid: localeName= "+localeName);
			validLocale=true;
	 	}
		catch (DfException d)
		{      
			WcmServerMethodUtil.queueErrorReport(m_appContext,                                                 
				m_appContext.getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"),d.getMessage());
		
			throw new DfException(d.toString());        
		}
		finally
		{
			// The collection is closed on every path, and a failure to close it is ignored.
			try {if (localeList != null) localeList.close(); localeList=null;} catch (DfException d) {localeList=null;}
		}
        return(validLocale);
    }
			
    
    /*
     * This method will called to get the job details from job id. 
     */
    private String[] getJobDetailsFromId(IWcmAppContext m_appContext,
    		                             IDfSession session, 
    		                             String jobId)
    {
		// Errors are queued and traced but not thrown. The caller always receives the array,
		// holding whatever was found before the failure.
		IDfCollection argumentList = null;
		IDfQuery query = new DfQuery();
        String channel_name = null ;
        String locale_code = null;
        String object_name = null;
        try
        {        	
			String strQuery= WcmDQLUtil.getDQL("job.arguments",
					                              new String[]{jobId});
	 	   	query.setDQL(strQuery);
           	argumentList = query.execute(session, IDfQuery.DF_READ_QUERY);
	  
           	String firstArg=null;
           	String secondArg=null;
            final String ATTRIBUTE= "method_arguments" ;
            //The argumentList can contain one or two arguments          
	  		while (argumentList.next()) 
	  		{
	  			
	   			// Arguments look like "-channel_name News" and "-locale_code en". The value is
	   			// whatever follows the flag's length, trimmed, so the flag must lead the argument:
	   			// "-channel_name News" gives "News".
	   			firstArg = argumentList.getRepeatingString(ATTRIBUTE,0);
	   			object_name = argumentList.getString(LOCALE_OBJECT_NAME);
	   			try
	   			{
	   				// A job with only one argument makes this throw. The exception is swallowed.
	   				secondArg = argumentList.getRepeatingString(ATTRIBUTE,1);
	   			}
	   			catch (Exception e){}
	  			if(firstArg!=null&&firstArg.indexOf(CHANNEL_NAME_PARAM)!=-1)
	  			{
	  				//parsing from firstArg:the first argument will be the Channel name
	  				channel_name = firstArg.substring(CHANNEL_NAME_PARAM.length()).trim();
	  				//parsing from secondArg:the second argument will be the locale code
	  				try
	  				{
	  					// The other argument is taken as the locale without checking its flag. If
	  					// it is missing, the exception is swallowed, locale_code stays null and
	  					// the default locale is used later.
	  					locale_code = secondArg.substring(LOCALE_CODE_PARAM.length()).trim();
	  				}
	  				catch (Exception e){}
	  			}
	  			else if(secondArg!=null&&secondArg.indexOf(CHANNEL_NAME_PARAM)!=-1)
	  			{
	  				//parsing from secondArg:the second argument will be the channel name
	  				channel_name = secondArg.substring(CHANNEL_NAME_PARAM.length()).trim();
	  				//parsing from firstArg:the first argument will be the locale code
	  				if(firstArg!=null)
	  					locale_code = firstArg.substring(LOCALE_CODE_PARAM.length()).trim();
	  			}
	  			else
	  			{
	    			//channel name is mandatory for the edition creation so will through exception
					String errorMessage=m_appContext.getWcmNlsString("MSG_CHANNEL_NAME_NOT_DEFINED",
    			                                     null,null,null);
					if (Trace.WCMADDEDITION)
						Trace.println(theClass,"getJobDetailsFromId: Error= "+errorMessage);
	        		// Caught below in this same method, so the channel name comes back null and
	        		// addEdition then fails on MSG_CHANNEL_NAME_INVALID.
	        		throw new DfException(errorMessage);
	  			}    	
	  		}
        }
        catch (DfException d)
        { 
			if(Trace.WCMADDEDITION)
				Trace.println(theClass,"getJobDetailsFromId: Error= "+d);
 	   
 	   		WcmServerMethodUtil.queueErrorReport(m_appContext,                                                 
 	   		m_appContext.getWcmNlsString("MSG_ERR_SERVER_METHOD_TITLE"),d.getMessage());
        }        
        finally
        {
			try {if (argumentList != null) {argumentList.close(); argumentList=null;}} catch (DfException d) {argumentList=null;}
        }
  		String[] retArray = new String[] {object_name,channel_name,locale_code}; 
  		return retArray;
    }            

   
    /*
     * The function will be called to get the current time
     */
    private String getEditionTime()
    {
    	IDfTime rightNow = new DfTime();
    	// replace swaps every '/', so the loop body runs at most once and gives mm-dd-yyyy
    	// hh:mi:ss.
    	String currentDate = rightNow.asString("mm/dd/yyyy hh:mi:ss");     
    	//replacing the '/' to '-' from the date format    	
    	while (currentDate.indexOf('/') != -1)
    		currentDate = currentDate.replace('/','-');
    	
    	return currentDate;
    }
   
	/**
	 * This method is used to get channel object id based on channel name
	 * @param session
	 * @param channel_name
	 * @return channel object id
	 */
	private String getChannelId(IDfSession session,
			                    String channel_name)
	{
		String channelId = null;
		IDfCollection collection=null;
        try                        
		{              	
			// Only the first matching row is used. Query errors are traced only, and the method
			// then returns null.
			String strQry= WcmDQLUtil.getDQL("edition.channelid",
											 new String[]{WcmUtil.escapeQuotes(channel_name,"'")});
			IDfQuery qry = new DfQuery();
			qry.setDQL(strQry);
   	  		collection = qry.execute(session,IDfQuery.DF_READ_QUERY);
   	  		
   	  		if(collection.next())
   	  			channelId = collection.getString("r_object_id");
				if (Trace.WCMADDEDITION)
					Trace.println(theClass,"getChannelId: channel_name= "+channelId+"\"");
		}
		catch (DfException e) 
		{
			if (Trace.WCMADDEDITION)
				Trace.println(theClass,"getChannelId: Error= "+e);
		}	
		finally
		{
			try {if (collection != null) {collection.close(); collection=null;}}catch (DfException d) {collection=null;}
		}
		return channelId;
	} 
 	private static final Class theClass=WcmAddEditionJobActionHandler.class; 
	private static final String JOB_ID_PARAM = "job_id";
	/**
	 * Also used as the name attribute for channel objects and job objects, not only for locales.
	 */
	private static final String LOCALE_OBJECT_NAME="object_name";
	private static final String CHANNEL_NAME_PARAM="-channel_name";
	private static final String LOCALE_CODE_PARAM="-locale_code";
}
