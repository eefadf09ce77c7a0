/*
 * Adapts one content object to WcmLifecycleUtil.ContainerContext. It answers lifecycle questions
 * from the content's publish state and from the state_name repeating attribute of its policy
 * object. Each policy-based method fetches that policy object again through the content's session
 * and policy id; nothing is cached between calls.
 */
package com.seldevia.wcm;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.wcm.type.IWcmConfig;
import com.seldevia.wcm.type.IWcmContent;
import com.seldevia.wcm.type.IWcmTypedObject;

import java.util.ArrayList;
import java.util.List;

public class ContentAsContainerContext extends WcmLifecycleUtil.ContainerContext {
    IWcmContent   m_content = null;
    /**
     * Sets the content that every other method reads; the other methods dereference m_content, so
     * it has to be set first.
     */
    public void ContentAsContainerContext (IWcmContent wcmContent) {
        m_content = wcmContent;
    }
    public String getCurrentState() throws DfException {
        return m_content.getPublishState();
    }
    public String getNextState() throws DfException {
        IWcmConfig wcmConfig = ((IWcmTypedObject)m_content).getWcmAppContext().getConfig(m_content.getSession());
        String curState = getCurrentState();

        // The configured symbols are the receivers of equals, so a null current state simply fails
        // all three comparisons and falls through to the content's next state name.
        if(wcmConfig.getApprovedSymbol().equals(curState)||wcmConfig.getActiveSymbol().equals(curState)||wcmConfig.getExpiredSymbol().equals(curState))
            return null;   // no automatic promotion from approved, active or expired states
        else
            return m_content.getNextStateName();
    }
    public int getStateIndex(String state) throws DfException {
        IDfPersistentObject policyObj = m_content.getSession().getObject(m_content.getPolicyId()) ;
        int polcount = policyObj.getValueCount("state_name") ;

        // A linear scan returns the first matching position, e.g. states [A, B, C] with "C" gives
        // 2; a name not in the policy gives -1, and a null state throws because equals is called
        // on it.
        for (int k  = 0 ; k  < polcount ; k++) {
            if(state.equals(policyObj.getRepeatingString("state_name",k)))
                return k ;
        }
        return -1;
    }
    public String getState(int index) throws DfException {
        IDfPersistentObject policyObj = m_content.getSession().getObject(m_content.getPolicyId()) ;
        int polcount = policyObj.getValueCount("state_name");
        // Only the upper bound is checked: with 3 states, index 3 or more returns null.
        if(index >= polcount) return null;
        return policyObj.getRepeatingString("state_name",index);
    }
    public String[] getPolicyNameList() throws DfException {
        List policyNameList = new ArrayList();
        IDfPersistentObject policyObj = m_content.getSession().getObject(m_content.getPolicyId()) ;
        int pCt = policyObj.getValueCount("state_name") ;
        for (int k  = 0 ; k  < pCt ; k++) {
            policyNameList.add( policyObj.getRepeatingString("state_name",k));
        }
        // The array is sized to the state count and keeps policy order, e.g. 3 states give a
        // String[3] of their names.
        return (String[]) policyNameList.toArray(new String[pCt]) ;
    }
}
