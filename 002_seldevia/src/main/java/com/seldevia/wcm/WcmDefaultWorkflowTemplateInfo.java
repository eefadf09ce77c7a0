/*
 * Holds a workflow template id together with a flag telling whether that template is mandatory;
 * both are set only by the constructor and read through the two getters, with no setters.
 */
package com.seldevia.wcm;

import com.seldevia.fc.common.IDfId;

public class WcmDefaultWorkflowTemplateInfo
{
   public WcmDefaultWorkflowTemplateInfo( IDfId         workflowTemplateId,
                                          boolean       isMandatory )
   {
      m_workflowTemplate_id = workflowTemplateId;
      m_isMandatory = isMandatory;
   }


   public IDfId       getId()
   {
      return m_workflowTemplate_id;
   }


   public boolean     isMandatory()
   {
      return m_isMandatory;
   }


   //////////////////// Private Section /////////////////////////////

   private IDfId     m_workflowTemplate_id = null;
   private boolean   m_isMandatory = false;
}
