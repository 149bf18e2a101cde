/*
 * Supplies sub-workflow definitions from a database reached through a DAS2 connection named at
 * construction. Every request is reported as TEXT code; getTextCode returns the runtime text of
 * the active version only when it was deployed after the caller's time, and getRefreshList returns
 * every sub-workflow's name with its deployment time so a caller can compare timestamps. Each call
 * opens its own DAS2 and closes it in finally, and failures are logged rather than thrown.
 */
package PrireDex.Workflow.Engine;

import PrireDex.PeakPerformance.DAS2.DBHandler.DAS2;
import PrireDex.PeakPerformance.DAS2.DBHandler.DBRecord;
import PrireDex.PeakPerformance.DAS2.Util.QueryParameter;
import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;

import java.util.ArrayList;
import java.util.Date;

public class SubWorkflowDatabaseCodeProvider  implements IWorkflowCodeProvider
{
    private final String dasName;
    
    public SubWorkflowDatabaseCodeProvider(String p_dasName)
    {
        this.dasName = p_dasName;
    }

    /**
     * Binary and class requests yield null; getCodeType answers TEXT for every input.
     */
    public byte[] getBinaryCode(String name, String p_workflowName, String p_event)
    {
        return null;
    }

    public Class<?> getClassCode(String name, String p_workflowName, String p_event) throws ClassNotFoundException
    {
        return null;
    }

    public CodeType getCodeType(String p_applicationName, String p_workflowType, String p_workflowName, String p_event)
    {
        return CodeType.TEXT;
    }

    public WorkflowAttribute getTextCode(String p_applicationName, String p_workflowType,String p_workflowName, String p_event, long p_deployedTime)
    {
        String l_sql = null;
        String l_code = null;
        WorkflowAttribute l_workflowAtt = null;
        
        String l_jobName = null;
        QueryParameter l_columnMap = null;
        DBRecord l_record = null;
        
        DAS2 l_das = null;
        
        // Defaults to the caller's time, so when no newer row is found the attribute echoes that
        // time back with a null code.
        Date l_date = new Date(p_deployedTime);
        
        try
        {
            l_das = new DAS2(this.dasName);
            l_jobName = "SUBWORKFLOW_LOAD";
            l_columnMap = new QueryParameter();
            l_columnMap.put("SUB_WORKFLOW_NAME", p_workflowName);
            l_columnMap.put("DEPLOYED_DTTS", l_date);
            
            // Joins the master row to its active version and keeps it only when deployed_dtts is
            // strictly later than the given time: with a stored deployment at 2000 ms, a caller
            // passing 1000 gets the code and 2000, while one passing 2000 gets no row, hence a
            // null code and 2000.
            l_sql = "SELECT swvmp.text_runtime_code, swmp.deployed_dtts " +
                    "FROM sub_workflow_ver_mst_pp swvmp, sub_workflow_mst_pp swmp " +
                    "WHERE swmp.rawid = swvmp.sub_workflow_rawid " +
                    "AND swmp.active_sub_workflow_ver_rawid = swvmp.rawid " +
                    "AND swmp.sub_workflow_name = ? " +
                    "AND swmp.deployed_dtts > ? ";
                    
            l_das.select(l_jobName, l_sql, l_columnMap);
            if (l_das.next(l_jobName))
            {
                l_record = l_das.getRecord(l_jobName);
                l_code = l_record.getValue("TEXT_RUNTIME_CODE");
                // A null DEPLOYED_DTTS here makes getTime below throw, which is caught and turns
                // the result into null.
                l_date = l_record.getDate("DEPLOYED_DTTS");
            }
            
            l_workflowAtt = new WorkflowAttribute(l_code, l_date.getTime());
        }
        catch(Exception e)
        {
            LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short)10);
            if (WorkflowDebugger.getWorkflowDebugger("") != null)
            {
                WorkflowDebugger.writeLogFile("SubWorkflowDatabaseCodeProvider", "getTextCode", StringHandler.getStackTrace(e));
            }
            
            // The attribute is built as the last step of the try, so on any failure the caller
            // receives null instead of an exception.
            return l_workflowAtt;
        }
        finally
        {
            if(l_das != null)
            {
                l_das.close();
            }
        }
        return l_workflowAtt;
    }

    public ArrayList<WorkflowList> getRefreshList()
    {
        String l_sql = null;
        String l_subWorkflowName = null;
        long l_deployedTime = -1;
        
        WorkflowList l_workflowList = null;
        ArrayList<WorkflowList> l_result = new ArrayList<WorkflowList>();
        
        String l_jobName = null;
        QueryParameter l_columnMap = null;
        DBRecord l_record = null;
        
        DAS2 l_das = null;
        
        Date l_date = null;
        
        try
        {
            l_das = new DAS2(this.dasName);
            l_jobName = "REFRESH_SUBWORKFLOW_LIST";
            l_columnMap = new QueryParameter();
            
            // No filter or parameters: all sub-workflows are listed regardless of deployment time.
            l_sql = "SELECT sub_workflow_name, deployed_dtts from sub_workflow_mst_pp ";
            
            l_das.select(l_jobName, l_sql, l_columnMap);
            while (l_das.next(l_jobName))
            {
                // Reset for each row so a null DEPLOYED_DTTS yields -1 rather than the previous
                // row's time.
                l_deployedTime = -1;
                l_record = l_das.getRecord(l_jobName);
                l_subWorkflowName = l_record.getValue("SUB_WORKFLOW_NAME");
                l_date = l_record.getDate("DEPLOYED_DTTS");
                
                if(l_date != null)
                {
                    l_deployedTime = l_date.getTime();
                }

                l_workflowList = new WorkflowList(l_subWorkflowName, l_deployedTime);
                l_result.add(l_workflowList);
            }
        }
        catch(Exception e)
        {
            LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short)10);
            if (WorkflowDebugger.getWorkflowDebugger("") != null)
            {
                WorkflowDebugger.writeLogFile("SubWorkflowDatabaseCodeProvider", "getRefreshList", StringHandler.getStackTrace(e));
            }
            
            // Rows read before the failure are kept, so the returned list may be partial; it is
            // never null.
            return l_result;
        }
        finally
        {
            if(l_das != null)
            {
                l_das.close();
            }
        }
        
        return l_result;
    }

    
}
