/*
 * Reads stored data for one activity version through DAS2: the runtime code bytes, the class name
 * to run, and a two-letter code type. Each value comes from the same join of activity_mst_pp and
 * activity_ver_mst_pp on rawid, filtered by activity name and version. Every method opens its own
 * DAS2 instance, reads at most the first matching row and closes the instance in finally. Query
 * failures, missing rows and unknown codes are logged where they occur and end in a null result,
 * never in an exception from the lookup itself.
 */
package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.DAS2.DBHandler.DAS2;
import PrireDex.PeakPerformance.DAS2.DBHandler.DBRecord;
import PrireDex.PeakPerformance.DAS2.Util.QueryParameter;
import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.Workflow.Engine.WorkflowDebugger;

public class ActivityMSSqlCodeProvider implements IActivityCodeProvider {
	/**
	 * Handed to every new DAS2 instance and fixed for the provider's lifetime.
	 */
	private final String dasName;
	
	public ActivityMSSqlCodeProvider(String p_dasName) {
		this.dasName = p_dasName;
	}

	@Override
	public byte[] getBinaryCode(String p_activityName, String p_version)  {
		byte[] l_byteResult = null;
		String l_sql = null;
		String l_jobName = null;
		// The version is parsed outside the try, so a non-numeric p_version throws
		// NumberFormatException to the caller in every method here.
		Integer l_version = new Integer(p_version);
		QueryParameter l_columnMap = null;
		DAS2 l_das = null;
		try {
			l_das = new DAS2(this.dasName);
			// The same job name is passed to select, next and getRecord, which ties the three
			// calls to one query.
			l_jobName = "ACTIVITY_BINARY";
			
			l_columnMap = new QueryParameter();
			l_columnMap.put("ACTIVITY_NAME", p_activityName);
			l_columnMap.put("VERSION", l_version);
			
			l_sql = "SELECT runtime_code FROM activity_mst_pp amp, activity_ver_mst_pp avmp WHERE amp.rawid = avmp.activity_rawid AND activity_name = ? AND version = ?";
			l_das.select(l_jobName, l_sql, l_columnMap);
			// Only the first matching row is read. With no row, the result stays null.
			if (l_das.next(l_jobName)) {
				DBRecord l_record = l_das.getRecord(l_jobName);
				l_byteResult = l_record.getBlobValue("RUNTIME_CODE");
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, so the caller sees only a null result.
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(),
					StringHandler.getStackTrace(e),
					(short) 10);
			if(WorkflowDebugger.getWorkflowDebugger("")!=null){
				WorkflowDebugger.writeLogFile("ActivityMSSqlCodeProvider", "getBinaryCode", StringHandler.getStackTrace(e));
			}
		} finally {
			// l_das is null only when the DAS2 constructor failed; in every other case close runs
			// on both success and failure.
			if (l_das != null) {
				l_das.close();
			}
		}
		
		return l_byteResult;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<IActivity> getClassCode(String p_activityName, String p_version) {
		String l_className = null;
		Class<IActivity> l_result = null;
		String l_sql = null;
		String l_jobName = null;
		Integer l_version = new Integer(p_version);
		QueryParameter l_columnMap = null;
		DAS2 l_das = null;
		try {
			l_das = new DAS2(this.dasName);
			l_jobName = "ACTIVITY_CLASSCODE";
			
			l_columnMap = new QueryParameter();
			l_columnMap.put("ACTIVITY_NAME", p_activityName);
			l_columnMap.put("VERSION", l_version);
			
			l_sql = "SELECT run_class_name FROM activity_mst_pp amp, activity_ver_mst_pp avmp WHERE amp.rawid = avmp.activity_rawid AND activity_name = ? AND version = ?";
			l_das.select(l_jobName, l_sql, l_columnMap);
			if (l_das.next(l_jobName)) {
				DBRecord l_record = l_das.getRecord(l_jobName);
				l_className = l_record.getValue("RUN_CLASS_NAME");
			}
		} catch (Exception e) {
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(),
					StringHandler.getStackTrace(e),
					(short) 10);
			if(WorkflowDebugger.getWorkflowDebugger("")!=null){
				WorkflowDebugger.writeLogFile("ActivityMSSqlCodeProvider", "getClassCode", StringHandler.getStackTrace(e));
			}
			
		} finally {
			if (l_das != null) {
				l_das.close();
			}
		}
		
		// Only ClassNotFoundException is handled. A null l_className, from a missing row or a
		// failed query, returns null.
		try {
			// Class.forName uses this class's own loader, so the named class must already be on
			// the application classpath.
			l_result = l_className == null ? null : (Class<IActivity>) Class.forName(l_className);
		} catch (ClassNotFoundException e) {
			// The log entry carries the activity name, version and class name to identify the
			// failing row.
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(),
					",Activity Name is [" + p_activityName + "], Version is [" + p_version + "], Class Name is [" + l_className + "].\n" + 
					StringHandler.getStackTrace(e),
					(short) 10);
			if(WorkflowDebugger.getWorkflowDebugger("")!=null){
				WorkflowDebugger.writeLogFile("ActivityMSSqlCodeProvider", "getClassCode", StringHandler.getStackTrace(e));
			}
		}
		return l_result;
	}

	@Override
	public CodeType getCodeType(String p_activityName, String p_version)  {
		CodeType l_codeType = null;
		String l_Type = null;
		String l_sql = null;
		String l_jobName = null;
		Integer l_version = new Integer(p_version);
		QueryParameter l_columnMap = null;
		DAS2 l_das = null;
		try {
			l_das = new DAS2(this.dasName);
			l_jobName = "ACTIVITY_CODETYPE";
			
			l_columnMap = new QueryParameter();
			l_columnMap.put("ACTIVITY_NAME", p_activityName);
			l_columnMap.put("VERSION", l_version);
			
			l_sql = "SELECT run_code_type FROM activity_mst_pp amp, activity_ver_mst_pp avmp WHERE amp.rawid = avmp.activity_rawid AND activity_name = ? AND version = ?";
			l_das.select(l_jobName, l_sql, l_columnMap);
			if (l_das.next(l_jobName)) {
				DBRecord l_record = l_das.getRecord(l_jobName);
				l_Type = l_record.getValue("RUN_CODE_TYPE");
			}
		} catch (Exception e) {
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(),
					StringHandler.getStackTrace(e),
					(short) 10);
			if(WorkflowDebugger.getWorkflowDebugger("")!=null){
				WorkflowDebugger.writeLogFile("ActivityMSSqlCodeProvider", "getCodeType", StringHandler.getStackTrace(e));
			}
		} finally {
			if (l_das != null) {
				l_das.close();
			}
		}
		
		// CL maps to CLASS, SY to SYSTEM and BI to BINARY. Any other code, or none when no row was
		// found or the query failed, returns null.
		if ("CL".equals(l_Type)) {
			l_codeType = CodeType.CLASS;
		} else if ("SY".equals(l_Type)) {
			l_codeType = CodeType.SYSTEM;
		} else if ("BI".equals(l_Type)) {
			l_codeType = CodeType.BINARY;
		}
		
		return l_codeType;
	}

	/**
	 * Same query as getClassCode, but the name is returned as stored, without loading the class; a
	 * missing row or a failed query gives null.
	 */
	@Override
	public String getClassName(String p_activityName, String p_version) {
		String l_className = null;
		String l_sql = null;
		String l_jobName = null;
		Integer l_version = new Integer(p_version);
		QueryParameter l_columnMap = null;
		DAS2 l_das = null;
		try {
			l_das = new DAS2(this.dasName);
			l_jobName = "ACTIVITY_CLASSCODE";
			
			l_columnMap = new QueryParameter();
			l_columnMap.put("ACTIVITY_NAME", p_activityName);
			l_columnMap.put("VERSION", l_version);
			
			l_sql = "SELECT run_class_name FROM activity_mst_pp amp, activity_ver_mst_pp avmp WHERE amp.rawid = avmp.activity_rawid AND activity_name = ? AND version = ?";
			l_das.select(l_jobName, l_sql, l_columnMap);
			if (l_das.next(l_jobName)) {
				DBRecord l_record = l_das.getRecord(l_jobName);
				l_className = l_record.getValue("RUN_CLASS_NAME");
			}
		} catch (Exception e) {
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(),
					StringHandler.getStackTrace(e),
					(short) 10);
			if(WorkflowDebugger.getWorkflowDebugger("")!=null){
				WorkflowDebugger.writeLogFile("ActivityMSSqlCodeProvider", "getClassName", StringHandler.getStackTrace(e));
			}
		} finally {
			if (l_das != null) {
				l_das.close();
			}
		}
		
		return l_className;
	}
}
