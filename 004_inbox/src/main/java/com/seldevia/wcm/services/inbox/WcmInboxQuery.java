/*
 * Builds the inbox filter clause for the query. getFilterClause tries the clause from
 * getFilterWpClause first and falls back to the inherited clause when that one is null or empty.
 */
package com.seldevia.wcm.services.inbox;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.services.workflow.inbox.InboxQuery;

public class WcmInboxQuery extends InboxQuery {

	public final static String Q_WP_WORKFLOW_IDS_SUBSELECT = "SELECT child_id FROM dm_relation WHERE relation_name='wcm_process_workflow'";

	public WcmInboxQuery(IDfSessionManager sMgr, String docbaseName) {
		super(sMgr, docbaseName);
	}

	/**
	 * Returns the appropriate filter clause
	 * 
	 * @see #getFilterWpClause()
	 */
	protected String getFilterClause() {
		String clause = getFilterWpClause();
		if(clause == null || clause.length() == 0) 
			clause = super.getFilterClause();
		return clause;
	}
	
	/** 
	 * Returns the appropriate WC process related filter clause
	 */
	protected String getFilterWpClause() {
		String clause = null;
		int filter = getFilter();
		// Applies only when bit 0x10 is set and bit 4 is clear. For example, a filter of 0x10
		// gives 16 & 16 == 16 and 16 & 4 == 0.
		if((filter & 0x10) == 16 && (filter & 4) == 0) {
			// Temporarily switches to filter 4 so the inherited builder yields its clause for that
			// filter, then restores the caller's filter. Without the restore, later calls would
			// see 4.
			setFilter(4);
			String workflowFilter = super.getFilterClause();
			setFilter(filter);
			StringBuffer clauseBuf = new StringBuffer(workflowFilter.length() 
				+ Q_WP_WORKFLOW_IDS_SUBSELECT.length() + 30);
			// Wraps the inherited clause and adds a router_id IN subselect over
			// wcm_process_workflow relations.
			clauseBuf.append("((").append(workflowFilter)
				.append(") AND router_id IN (")
				.append(Q_WP_WORKFLOW_IDS_SUBSELECT).append("))");
			clause = clauseBuf.toString();						
		}
		return clause;
	}

}
