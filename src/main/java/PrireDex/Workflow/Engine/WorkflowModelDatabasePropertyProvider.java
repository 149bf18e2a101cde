/*
 * Reads workflow model data from a database through a DAS2 connection named at construction.
 * getWorkflowModelProperty returns the property text of a model's active version, and
 * getRefreshWorkflowModelPropertyList lists the models deployed after a given date. Each call
 * opens its own DAS2, uses one job name for select, next and getRecord, and closes the DAS2 in
 * finally. Errors are logged, not thrown, and show up as a null property or an empty or partly
 * filled list.
 */
package PrireDex.Workflow.Engine;

import PrireDex.PeakPerformance.DAS2.DBHandler.DAS2;
import PrireDex.PeakPerformance.DAS2.DBHandler.DBRecord;
import PrireDex.PeakPerformance.DAS2.Util.QueryParameter;
import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;

import java.util.ArrayList;
import java.util.Date;

public class WorkflowModelDatabasePropertyProvider implements IWorkflowModelPropertyProvider {
	/**
	 * Name of the DAS2 connection, fixed per instance; every method call opens a fresh DAS2 with
	 * it.
	 */
	private final String dasName;
	public WorkflowModelDatabasePropertyProvider(String p_dasName){
		dasName = p_dasName;
	}
	
	public String getWorkflowModelProperty(String p_appName, String p_workflowType, String p_workflowName) {
		String l_sql = null;
		String r_workflowModelProperty = null;
		String l_jobName = null;
		QueryParameter l_columnMap = null;
		DAS2 l_das = null;
		
		try{
			l_das = new DAS2(dasName);
			
			l_jobName = "WORKFLOW_MODEL_PROPERTY_LOAD";
			
			
			// Entries are put in the same order as the three ? placeholders below: application,
			// model type, model name.
			l_columnMap = new QueryParameter();
			l_columnMap.put("APPLICATION_NAME", p_appName);
			l_columnMap.put("WORKFLOW_MODEL_TYPE", p_workflowType);
			l_columnMap.put("WORKFLOW_MODEL_NAME", p_workflowName);
			
			
			// The join goes through active_wf_model_ver_rawid, so only the currently active
			// version's property is returned, and the application must be a config row with
			// item_type 'APPLICATION'.
			l_sql = "SELECT wmvmp.property property " +
						"  FROM config_mst_pp cmp, wf_model_type_mst_pp wmtmp, " +
						"       workflow_model_mst_pp wmmp, workflow_model_ver_mst_pp wmvmp " +
						" WHERE cmp.rawid = wmtmp.config_rawid " +
						"   AND wmtmp.rawid = wmmp.wf_model_type_rawid " +
						"   AND wmmp.active_wf_model_ver_rawid = wmvmp.rawid " +
						"    AND cmp.item_type = 'APPLICATION' " +
						"   AND cmp.item_name = ? " +
						"   AND wmtmp.workflow_model_type = ? " +
						"   AND wmmp.workflow_model_name = ? " ;
			
						
									
			l_das.select(l_jobName, l_sql, l_columnMap);
			
			// Only the first row is read; with no matching row the method returns null.
			if(l_das.next(l_jobName)){
				DBRecord l_record = l_das.getRecord(l_jobName);
				
				r_workflowModelProperty = l_record.getValue("PROPERTY");
			}
			
		}catch(Exception e){
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short) 10);	
			if(WorkflowDebugger.getWorkflowDebugger("") !=null){ 
				WorkflowDebugger.writeLogFile("WorkflowModelDatabasePropertyProvider", "getWorkflowModelProperty", StringHandler.getStackTrace(e));
			}
		}finally{
			// Closing in finally releases the connection whether the query succeeded, found
			// nothing or threw.
			if(l_das != null){
				l_das.close();
			}
		}
		
		return r_workflowModelProperty;
	}
	
	public ArrayList<WorkflowModelPropertyList> getRefreshWorkflowModelPropertyList(Date p_lastRefreshedDate) {
		String l_sql = null;
		
		String l_appName = null;
		String l_workflowType = null;
		String l_workflowName = null;
		Date l_releasedDate = null;
		ArrayList<WorkflowModelPropertyList> r_Array = new ArrayList<WorkflowModelPropertyList>();
		
		String l_jobName = null;
		QueryParameter l_columnMap = null;
		DAS2 l_das = null;
		
		try{
			l_das = new DAS2(dasName);
			
			l_jobName = "REFRESH_WORKFLOW_MODEL_PROPERTY";
		
			l_columnMap = new QueryParameter();
			l_columnMap.put("LAST_REFRESHED_DATE", p_lastRefreshedDate);
			
			// Strict > on DEPLOYED_DTTS leaves out a model deployed exactly at
			// p_lastRefreshedDate, so passing the newest date already seen does not return it
			// again; rows come oldest first. Unlike the property query, this one does not filter
			// on item_type.
			l_sql = "SELECT CMP.ITEM_NAME APPLICATION_NAME, WMTMP.WORKFLOW_MODEL_TYPE WORKFLOW_TYPE, " +
					"       WMMP.WORKFLOW_MODEL_NAME WORKFLOW_NAME, WMMP.DEPLOYED_DTTS DEPLOYED_DTTS " +
					"  FROM CONFIG_MST_PP CMP, WF_MODEL_TYPE_MST_PP WMTMP, " +
					"        WORKFLOW_MODEL_MST_PP WMMP, WORKFLOW_MODEL_VER_MST_PP WMVMP " +
					" WHERE CMP.RAWID = WMTMP.CONFIG_RAWID " +
					"   AND WMTMP.RAWID = WMMP.WF_MODEL_TYPE_RAWID " +
					"   AND WMMP.ACTIVE_WF_MODEL_VER_RAWID = WMVMP.RAWID " +
					"  AND WMMP.DEPLOYED_DTTS > ? " +
					" ORDER BY WMMP.DEPLOYED_DTTS " ;
			
		
				
			l_das.select(l_jobName, l_sql, l_columnMap);
				    
			// Each row becomes one entry, e.g. three models deployed after the date give three
			// entries in deployment order.
			while(l_das.next(l_jobName)){
				
				DBRecord l_record = l_das.getRecord(l_jobName);
				l_appName =l_record.getValue("APPLICATION_NAME");
				l_workflowType =l_record.getValue("WORKFLOW_TYPE");
				l_workflowName = l_record.getValue("WORKFLOW_NAME");
				l_releasedDate = l_record.getDate("DEPLOYED_DTTS");
				
				r_Array.add(new WorkflowModelPropertyList(l_appName, l_workflowType, l_workflowName, l_releasedDate));
			}
			
		}catch(Exception e){
			// An exception partway through keeps the rows already added, so the caller receives
			// that partial list rather than an error.
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short) 10);	
			if(WorkflowDebugger.getWorkflowDebugger("") !=null){ 
				WorkflowDebugger.writeLogFile("WorkflowModelDatabasePropertyProvider", "getRefreshWorkflowModelPropertyList", StringHandler.getStackTrace(e));
			}
		}finally{
			if(l_das != null){
				l_das.close();
			}
		}
		
		return r_Array;
	}

}
