/*
 * Server-method action handler that runs the LDAP hierarchy build and reports the outcome as an
 * exit code. executeAction gets a repository session from the application context and loads the
 * directory resource bundle. It then finds the entitlement configuration object named in that
 * bundle and reads its build_strategy. Strategy 1 constructs PcmLdapBuildSupport and calls
 * buildCascade with the bind DN, password and start node stored on that object. The result is 0 on
 * success and 10 on any failure, with failures printed, logged or queued through
 * WcmServerMethodUtil.
 */
package com.seldevia.pcm.servermethod;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfLoginInfo;
import com.seldevia.pcm.portlet.Trace;
import com.seldevia.wcm.IWcmAppContext;
import com.seldevia.wcm.servermethod.WcmServerMethod;
import com.seldevia.wcm.servermethod.WcmServerMethodUtil;

import java.io.OutputStream;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class PcmLdapRetrieval extends WcmServerMethod.ActionHandler
{
    public static final Class theClass = PcmLdapRetrieval.class;
    /**
     * Wraps a new handler in a WcmServerMethod and runs it standalone with the command-line
     * arguments.
     */
    public static void main(String[] args)
    {
        if( Trace.LDAPHIERBUILD )
           Trace.println("-----------Top of PcmLdapRetrieval----------");

        PcmLdapRetrieval actionHandler = new PcmLdapRetrieval();
        WcmServerMethod serverMethod = new WcmServerMethod(actionHandler);
        serverMethod.executeInStandAloneMode(args);
    }
    
    /**
     * Logs in through its own session manager and runs the same two steps as executeAction. The
     * bundle is loaded first because kickoffRetrieval reads m_bundle.
     */
    public void testStandAlone() throws Exception
    {
        IDfClientX clientx = new DfClientX();
        IDfClient client = clientx.getLocalClient();
        IDfSessionManager sMgr = client.newSessionManager();
        
        IDfLoginInfo loginInfoObj = clientx.getLoginInfo();
        loginInfoObj.setUser("dmadmin");
        loginInfoObj.setPassword("<password>");
        
        sMgr.setIdentity("exampleDocbase",loginInfoObj);       
        IDfSession session = sMgr.getSession("exampleDocbase");

        initPropertyProcessing();  
        kickoffRetrieval(session);

        sMgr.release(session);        
    }
    
    /**
     * Returns 10 if any step fails and 0 only when the session was obtained and the build reported
     * success.
     */
    @Override
    public int executeAction(Map parameters, OutputStream output)
    {
        IDfSession session = null;
        String m_docbase;
        IWcmAppContext m_appContext = null;
        boolean thereIsError = false;
        try
        {
            m_appContext = getWcmAppContext();
            m_docbase = m_appContext.getDocbase();
            session =  m_appContext.getSessionManager().getSession(m_docbase);
      
            if( Trace.LDAPHIERBUILD ) 
                Trace.println("-----------Bottom of executeAction try block----------");
        }
        catch(DfException e)
        {
            System.out.println( "Pcm Ldap Retrieval Failed to acquire WcmAppContext, or establish a session" + e.getMessage() );
            WcmServerMethodUtil.queueErrorReport(getWcmAppContext(), "Pcm Ldap Retrieval Failed to acquire WcmAppContext, or establish a session", e.getMessage());
            // A failure here only sets the flag; the block below still runs, and the result is 10
            // either way.
            thereIsError = true;    
        }
          
        try
        {
            initPropertyProcessing(); 
            // m_bundle is null when the bundle could not be loaded. The early return still passes
            // through the finally block, so an acquired session is released.
            if ( m_bundle == null )
            {
                return 10;
            }

            if ( !kickoffRetrieval(session) )
                thereIsError = true;
        }
        catch (Exception ex)
        {
            System.out.println("Pcm Ldap Build Failed: " + ex.getMessage());
            WcmServerMethodUtil.queueErrorReport(getWcmAppContext(),"Pcm Ldap Build Failed",ex.getMessage());
            thereIsError = true;
        }  
        finally
        {
            // Release the session only after the retrieval has used it.
            if (session != null)
            {
                // The session goes back to the same session manager it came from.
                getWcmAppContext().getSessionManager().release(session);
            }
        }
        
        if( thereIsError ) 
            return 10;
        
        return 0;
    }

    /**
     * Looks up the configuration object whose object_name is the bundle value, using the first
     * row. Returns false when no row matches or reading the rows throws DfException. A DfException
     * from execute itself is outside the try and reaches the caller. Otherwise the result comes
     * from doBuildStrategy.
     */
    private boolean kickoffRetrieval(IDfSession in_dfSession) throws Exception
    {
        if( Trace.LDAPHIERBUILD )
           Trace.println("-----------Top of kickoffRetrieval----------");
        
        IDfId objId = null;        
        String entConfigNm = m_bundle.getString("MSG_ENTCONFIG_OBJ_NM");   
        String dql = "SELECT r_object_id, object_name FROM dm_sysobject WHERE object_name = '" + entConfigNm + "'";        
        IDfQuery query = new DfQuery();
          
        query.setDQL(dql);  
          
        IDfCollection collection = query.execute(in_dfSession, IDfQuery.DF_READ_QUERY );
        try{        
          if( collection.next() ) 
          { 
              objId = collection.getId("r_object_id");  
              if( Trace.LDAPHIERBUILD )
                  Trace.println("pcm_ldap_entitlement id: " + objId.toString());
              
              DfLogger.debug(this,"pcm_ldap_entitlement id: " + objId.toString(),null,null);

          }
          else 
          {
              System.out.println("PcmLdapRetrieval; nothing found for type: pcm_ldap_entitlement named: " + entConfigNm);
              DfLogger.fatal(this,"PcmLdapRetrieval; nothing found for type: pcm_ldap_entitlement named: " + entConfigNm,null,null);
              return false;
          }             
        }catch(DfException dex){
            System.out.println("PcmLdapRetrieval; unable to successfully execute query: " + dql);
            DfLogger.fatal(this,"PcmLdapRetrieval; unable to successfully execute query: " + dql,null,null);
            return false;
        }finally{
            if( collection != null )
            {
                collection.close();
                collection = null;
            }
        }        
        
        // Kept in a field because doBuildStrategy reads the bind and start-node attributes from
        // it.
        m_entitleObject = (IDfSysObject)in_dfSession.getObject(objId);
        int bldStrat = m_entitleObject.getInt("build_strategy");
        
        if (  Trace.LDAPHIERBUILD )
            Trace.println("build strategy: " + bldStrat);
        
        DfLogger.debug(this,"build strategy: " + bldStrat,null,null);
        
        return doBuildStrategy(bldStrat, in_dfSession); 
    }


    /**
     * The support object is constructed for every strategy, which opens the directory context and
     * looks up the folder. Only strategy 1 then builds; any other value returns true without
     * building. PcmLdapBuildException is reported here and gives false, while other exceptions
     * propagate to executeAction.
     */
    private boolean doBuildStrategy(int in_strat, IDfSession in_dfSession) throws Exception
    {
               
       try{
        PcmLdapBuildSupport bldS = new PcmLdapBuildSupport( m_bundle, m_entitleObject, in_dfSession);
        if( Trace.LDAPHIERBUILD )
            Trace.println("-----------Build Support constructed----------");
        
        switch( in_strat )
        {
            case 1: {
                        // Argument order matches buildCascade: bind DN, bind password, base DN of
                        // the subtree.
                        bldS.buildCascade(m_entitleObject.getString("build_bind_dn"),
                                          m_entitleObject.getString("build_bind_pswd"),
                                          m_entitleObject.getString("hier_start_node"));
                    }
                    break;
            default: 
                   break;
        } 
       }catch(PcmLdapBuildException lbex){
           System.out.println("Pcm Ldap Build Failed; Check log for possible further details" + lbex.getMessage() );
           WcmServerMethodUtil.queueErrorReport(getWcmAppContext(),"Pcm Ldap Build Failed; Check log for possible further details",lbex.getMessage());
           return false;      
       }
        
       return true;

    }

//  Load the directory resource bundle
  
  private void initPropertyProcessing()
  {
    try
    {
        m_bundle = ResourceBundle.getBundle(DIR_NLS_BUNDLE); 
        if( Trace.LDAPHIERBUILD )
            Trace.println("-----------Resource Bundle Retrieved----------");
    }
    catch (MissingResourceException mre)
    {  
      // After this failure m_bundle keeps its previous value, which is null on the first call, and
      // executeAction checks for that.
      System.out.println( "PcmLdapRetrieval; missing resource bundle: " + DIR_NLS_BUNDLE );
      DfLogger.fatal(this,"PcmLdapRetrieval; missing resource bundle: " + DIR_NLS_BUNDLE,null,null);
    }
  }
      
    
  /**
   * Base name passed to ResourceBundle.getBundle, which resolves it for the default locale.
   */
  public final String DIR_NLS_BUNDLE = "com.seldevia.pcm.ldapconfig.PcmDirectoryPrcNlsProp";
  ResourceBundle m_bundle = null;        
  
  /**
   * Assigned in kickoffRetrieval and read in doBuildStrategy, so it holds the object from the
   * latest lookup.
   */
  private IDfSysObject m_entitleObject = null;
}
