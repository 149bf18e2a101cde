/*
 * Reads sub-workflow code and deployment times from a database through DAS2, serving only text
 * code. getTextCode returns the active version's runtime code for one sub-workflow, and
 * getRefreshList returns every sub-workflow's name with its deployed time. SubWorkflowManager's
 * refresh thread compares those times against its pooled containers to decide what to reload. Each
 * query opens its own DAS2 on the configured name and closes it afterwards. Failures are logged
 * rather than thrown.
 */
package PrireDex.Workflow.Engine;

import PrireDex.PeakPerformance.DAS2.DBHandler.DAS2;
import PrireDex.PeakPerformance.DAS2.DBHandler.DBRecord;
import PrireDex.PeakPerformance.DAS2.Util.QueryParameter;
import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;

import java.util.ArrayList;
import java.util.Date;

public class SubworkflowMSSqlCodeProvider implements IWorkflowCodeProvider
{
	/**
	 * Connection name handed to each new DAS2; no connection is held between calls.
	 */
	private final String dasName;
	
	public SubworkflowMSSqlCodeProvider(String p_dasName)
	{
		this.dasName = p_dasName;
	}
	
	@Override
	public byte[] getBinaryCode(String name, String p_workflowName, String p_event)
	{
		return null;
	}
	
	@Override
	public Class<?> getClassCode(String name, String p_workflowName, String p_event)
			throws ClassNotFoundException
	{
		return null;
	}
	
	@Override
	public CodeType getCodeType(String p_applicationName, String p_workflowType, String p_workflowName,
								String p_event)
	{
		// Always TEXT, which is why the binary and class getters return null.
		return CodeType.TEXT;
	}
	
	@Override
	public WorkflowAttribute getTextCode(String p_applicationName, String p_workflowType, String p_workflowName,
										 String p_event, long p_deployedTime)
	{
		String l_sql = null;
		String l_code = null;
		WorkflowAttribute l_workflowAtt = null;
		String l_jobName = null;
		QueryParameter l_columnMap = null;
		DAS2 l_das = null;
		// Starts as the caller's threshold and is kept when no row matches, so the result then has
		// null code and the caller's time; -1 gives a date one millisecond before the epoch, so
		// any deployed row qualifies.
		Date l_date = new Date(p_deployedTime);
		
		try
		{
			l_das = new DAS2(this.dasName);
			
			l_jobName = "SUBWORKFLOW_LOAD";
			l_columnMap = new QueryParameter();
			l_columnMap.put("SUB_WORKFLOW_NAME", p_workflowName);
			l_columnMap.put("DEPLOYED_DTTS", l_date);
			// The strict greater-than on deployed_dtts means a reload passing the container's own
			// time gets code only when a newer deployment exists.
			l_sql = "SELECT swvmp.text_runtime_code, swmp.deployed_dtts FROM sub_workflow_ver_mst_pp swvmp, "
					+ "sub_workflow_mst_pp swmp WHERE swmp.rawid = swvmp.sub_workflow_rawid AND swmp.active_sub_workflow_ver_rawid "
					+ "= swvmp.rawid AND swmp.sub_workflow_name = ? AND swmp.deployed_dtts > ? ";
			
			l_das.select(l_jobName, l_sql, l_columnMap);
			// Only the first matching row is read.
			if (l_das.next(l_jobName))
			{
				DBRecord l_record = l_das.getRecord(l_jobName);
				
				l_code = l_record.getValue("TEXT_RUNTIME_CODE");
				l_date = l_record.getDate("DEPLOYED_DTTS");
			}
			
			// An exception before this line makes the method return null.
			l_workflowAtt = new WorkflowAttribute(l_code, l_date.getTime());
		}
		catch (Exception e)
		{
			// write the workflow error
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(),
											StringHandler.getStackTrace(e), (short) 10);
			
			// write the workflow log
			if (WorkflowDebugger.getWorkflowDebugger("") != null)
			{
				WorkflowDebugger.writeLogFile("SubworkflowMSSqlCodeProvider", "getTextCode", StringHandler.getStackTrace(e));
			}
		}
		finally
		{
			// Closing in finally releases the connection on success and on failure.
			if (l_das != null)
			{
				l_das.close();
			}
		}
		
		return l_workflowAtt;
	}
	
	@Override
	public ArrayList<WorkflowList> getRefreshList()
	{
		String l_sql = null;
		String l_subWorkflowName = null;
		long l_deployedTime = -1;
		WorkflowList l_workflowList = null;
		ArrayList<WorkflowList> l_result = new ArrayList<WorkflowList>();
		String l_jobName = null;
		QueryParameter l_columnMap = null;
		DAS2 l_das = null;
		Date l_date = null;
		
		try
		{
			l_das = new DAS2(this.dasName);
			
			l_jobName = "REFRESH_SUBWORKFLOW_LIST";
			l_columnMap = new QueryParameter();
			// No WHERE clause, so every sub-workflow is listed; the manager skips names not in its
			// pool.
			l_sql = "SELECT sub_workflow_name, deployed_dtts from sub_workflow_mst_pp ";
			
			l_das.select(l_jobName, l_sql, l_columnMap);
			
			while (l_das.next(l_jobName))
			{
				// Reset per row so a null date yields -1 rather than the previous row's time.
				l_deployedTime = -1;
				
				DBRecord l_record = l_das.getRecord(l_jobName);
				l_subWorkflowName = l_record.getValue("SUB_WORKFLOW_NAME");
				l_date = l_record.getDate("DEPLOYED_DTTS");
				
				if (l_date != null)
				{
					l_deployedTime = l_date.getTime();
				}
				
				l_workflowList = new WorkflowList(l_subWorkflowName, l_deployedTime);
				l_result.add(l_workflowList);
			}
		}
		catch (Exception e)
		{
			// write the workflow error
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(),
											StringHandler.getStackTrace(e), (short) 10);
			
			// write the workflow log
			if (WorkflowDebugger.getWorkflowDebugger("") != null)
			{
				WorkflowDebugger.writeLogFile("SubworkflowMSSqlCodeProvider", "getRefreshList", StringHandler.getStackTrace(e));
			}
		}
		finally
		{
			if (l_das != null)
			{
				l_das.close();
			}
		}
		
		// After a mid-loop failure this holds the rows read so far; it is never null.
		return l_result;
	}
}
