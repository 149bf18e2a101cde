/*
 * Fetches workflow text code and the deployed-workflow list through DAS2 under the configured
 * data-access name. The text query walks from application through model type, model and its active
 * version to the linked workflow row for a method, returning code only if the model's deploy time
 * is later than the caller's. The refresh query returns every application workflow model with its
 * deploy time, unfiltered. Each call creates and closes its own DAS2, and errors go to the default
 * logger instead of propagating.
 */
package PrireDex.Workflow.Engine;

import PrireDex.PeakPerformance.DAS2.DBHandler.DAS2;
import PrireDex.PeakPerformance.DAS2.DBHandler.DBRecord;
import PrireDex.PeakPerformance.DAS2.Util.QueryParameter;
import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;

import java.util.ArrayList;
import java.util.Date;

public class WorkflowMSSqlCodeProvider implements IWorkflowCodeProvider {
	/**
	 * Data-access name passed to each DAS2 this provider opens; it never changes after
	 * construction.
	 */
	private final String dasName;
	
	public WorkflowMSSqlCodeProvider(String p_dasName) {
		dasName = p_dasName;
	}

	@Override
	public byte[] getBinaryCode(String p_applicationName, String p_workflowName, String p_event) {
		return null;
	}

	@Override
	public Class<?> getClassCode(String p_applicationName, String p_workflowName, String p_event) throws ClassNotFoundException {
		return null;
	}

	@Override
	public CodeType getCodeType(String p_applicationName, String p_workflowType, String p_workflowName, String p_event) {
		return CodeType.TEXT;
	}

	/**
	 * Example: asked with p_deployedTime 5000, a row deployed at 7000 gives that row's code and
	 * 7000, while no qualifying row gives null code with 5000 kept. An exception is logged and
	 * makes the method return null.
	 */
	@Override
	public WorkflowAttribute getTextCode(String p_applicationName, String p_workflowType, String p_workflowName, String p_event, long p_deployedTime) {
		String l_sql = null;
		String l_code = null;
		WorkflowAttribute l_workflowAtt = null;
		String l_jobName = null;
		QueryParameter l_columnMap = null;
		DAS2 l_das = null;
		Date l_date = new Date(p_deployedTime);
		
		try {
			l_das = new DAS2(dasName);
			l_jobName = "WORKFLOW_LOAD";
			l_columnMap = new QueryParameter();
			l_columnMap.put("APPLICATION_NAME", p_applicationName);
			l_columnMap.put("WORKFLOW_MODEL_TYPE", p_workflowType);
			l_columnMap.put("WORKFLOW_MODEL_NAME", p_workflowName);
			// The put order matches the order of the ? placeholders in the query; changing one
			// without the other mismatches the bound values.
			l_columnMap.put("METHOD_NAME", p_event);
			l_columnMap.put("DEPLOYED_DTTS", l_date);
			// deployed_dtts must be strictly greater than the given time, so an equal time is
			// treated as nothing newer to load.
			l_sql = 
				"SELECT wmp.text_runtime_code, wmmp.deployed_dtts " +
				"FROM config_mst_pp cmp, application_method_lnk_pp amlp, " + 
				"wf_model_type_mst_pp wmtmp, workflow_model_mst_pp wmmp, " + 
				"workflow_model_ver_mst_pp wmvmp, workflow_lnk_pp wlp, " + 
				"workflow_mst_pp wmp " +
				"WHERE cmp.rawid = amlp.config_rawid " + 
				"AND cmp.rawid = wmtmp.config_rawid " + 
				"AND wmtmp.rawid = wmmp.wf_model_type_rawid " + 
				"AND wmmp.active_wf_model_ver_rawid = wmvmp.rawid " + 
				"AND wmvmp.rawid = wlp.workflow_model_ver_rawid " +  
				"AND amlp.rawid = wmp.app_method_lnk_rawid " + 
				"AND wlp.workflow_rawid = wmp.rawid " + 
				"AND cmp.item_type = 'APPLICATION' " + 
				"AND cmp.item_name = ? " +
				"AND wmtmp.workflow_model_type = ? " +
				"AND wmmp.workflow_model_name = ? " +
				"AND amlp.method_name = ? " +
				"AND wmmp.deployed_dtts > ? ";
			l_das.select(l_jobName, l_sql, l_columnMap);
			
			// Reads at most one row; any other matches for the same keys are skipped.
			if (l_das.next(l_jobName)) {
				DBRecord l_record = l_das.getRecord(l_jobName);
				l_code = l_record.getValue("TEXT_RUNTIME_CODE");
				l_date = l_record.getDate("DEPLOYED_DTTS");
			}
			
			l_workflowAtt = new WorkflowAttribute(l_code, l_date.getTime());
		} catch (Exception e) { 
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short) 10);
			
			// Besides the default logger, the stack trace is written to the debugger file only
			// when a debugger exists for the empty name.
			if (WorkflowDebugger.getWorkflowDebugger("") != null) {
				WorkflowDebugger.writeLogFile("WorkflowMSSqlCodeProvider", "getTextCode", StringHandler.getStackTrace(e));
			}
		} finally {
			if (l_das != null) {
				l_das.close();
			}
		}
		
		return l_workflowAtt;
	}

	/**
	 * Builds one entry per joined row, mapping a null deploy date to -1. On an exception, the list
	 * collected up to that point is returned, never null.
	 */
	@Override
	public ArrayList<WorkflowList> getRefreshList() {
		String l_sql = null;
		String l_appName = null;
		String l_workflowType = null;
		String l_workflowName = null;
		String l_eventName = null;
		long l_deployedTime = -1;
		WorkflowList l_workflowList = null;
		ArrayList<WorkflowList> l_result = new ArrayList<WorkflowList>();
		String l_jobName = null;
		QueryParameter l_columnMap = null;
		DAS2 l_das = null;
		Date l_date = null;
		
		try {
			l_das = new DAS2(dasName);
			l_jobName = "REFRESH_WORKFLOW_LIST";
			l_columnMap = new QueryParameter();
			l_sql = "SELECT cmp.item_name, wmtmp.workflow_model_type, wmmp.workflow_model_name, amlp.method_name, wmmp.deployed_dtts " + 
				"from config_mst_pp cmp, application_method_lnk_pp amlp, " + 
				"wf_model_type_mst_pp wmtmp, workflow_model_mst_pp wmmp " +
				"where cmp.rawid = amlp.config_rawid " +
				"and cmp.item_type = 'APPLICATION' " +
				"and cmp.rawid = wmtmp.config_rawid " + 
				"and wmtmp.rawid = wmmp.wf_model_type_rawid ";
			l_das.select(l_jobName, l_sql, l_columnMap);
			
			while (l_das.next(l_jobName)) {
				// Cleared on every row so that a row with a null date gets -1, not the prior row's
				// time.
				l_deployedTime = -1;
				DBRecord l_record = l_das.getRecord(l_jobName);
				l_appName = l_record.getValue("ITEM_NAME");
				l_workflowType = l_record.getValue("WORKFLOW_MODEL_TYPE");
				l_workflowName = l_record.getValue("WORKFLOW_MODEL_NAME");
				l_eventName = l_record.getValue("METHOD_NAME");
				l_date = l_record.getDate("DEPLOYED_DTTS");
				
				if (l_date != null) {
					l_deployedTime = l_date.getTime();
				}
				l_workflowList = new WorkflowList(l_appName, l_workflowType, l_workflowName, l_eventName, l_deployedTime);
				l_result.add(l_workflowList);
			}
		} catch (Exception e) { 
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short) 10);
			
			if (WorkflowDebugger.getWorkflowDebugger("") != null) {
				WorkflowDebugger.writeLogFile("WorkflowMSSqlCodeProvider", "getRefreshList", StringHandler.getStackTrace(e));
			}
		} finally {
			if (l_das != null) {
				l_das.close();
			}
		}
		
		return l_result;
	}

}
