/*
 * Reads stored data for one activity version from the database named by dasName: the runtime code
 * bytes, the class name to run, and a two-letter code type. Each value comes from joining
 * activity_mst_pp to activity_ver_mst_pp on rawid and filtering on activity name and version.
 * Every method opens its own DAS2 instance, runs one select, reads at most the first matching row
 * and closes the instance in finally. Query failures are logged and give a null result.
 * getCodeType is the exception: a missing type makes it rethrow a NullPointerException.
 */
package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.DAS2.DBHandler.DAS2;
import PrireDex.PeakPerformance.DAS2.DBHandler.DBRecord;
import PrireDex.PeakPerformance.DAS2.Util.QueryParameter;
import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.Workflow.Engine.WorkflowDebugger;

public class ActivityDatabaseCodeProvider implements IActivityCodeProvider {
	/**
	 * Handed to every new DAS2 instance and fixed for the provider's lifetime.
	 */
	private final String dasName;
	
	public ActivityDatabaseCodeProvider(String p_dasName) {
		this.dasName = p_dasName;
	}

	@Override
	public byte[] getBinaryCode(String p_activityName, String p_version) {
		byte[] l_byteResult = null;
		String l_sql = null;
		String l_jobName = null;
		// The version is parsed before the try, so a non-numeric p_version throws
		// NumberFormatException to the caller instead of being logged. The same holds in every
		// method here.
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
			// Only the first row is read; if several rows match the name and version, the rest are
			// ignored. With no row, the result stays null.
			if (l_das.next(l_jobName)) {
				DBRecord l_record = l_das.getRecord(l_jobName);
				l_byteResult = l_record.getBlobValue("RUNTIME_CODE");
			}
		} catch (Exception e) {
			// Any failure, including one while opening the connection, is logged and swallowed.
			// The method then returns null unless the bytes were already read.
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(),
					StringHandler.getStackTrace(e),
					(short) 10);
			if(WorkflowDebugger.getWorkflowDebugger("")!=null){
				WorkflowDebugger.writeLogFile("ActivityDatabaseCodeProvider", "getBinaryCode", StringHandler.getStackTrace(e));
			}
		} finally {
			// l_das is null only when the DAS2 constructor itself failed; in every other case
			// close runs, whether the query succeeded or not.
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
				WorkflowDebugger.writeLogFile("ActivityDatabaseCodeProvider", "getClassCode", StringHandler.getStackTrace(e));
			}

		} finally {
			if (l_das != null) {
				l_das.close();
			}
		}
		
		// Class.forName resolves the name through this class's own class loader, so the class must
		// already be on the application classpath; no stored bytes are used on this path.
		try {
			l_result = (Class<IActivity>) Class.forName(l_className);
		} catch (ClassNotFoundException e) {
			// An unknown class name is logged together with the activity name, version and class
			// name, and null is returned.
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(),
					",Activity Name is [" + p_activityName + "], Version is [" + p_version + "], Class Name is [" + l_className + "].\n" + 
					StringHandler.getStackTrace(e),
					(short) 10);
			if(WorkflowDebugger.getWorkflowDebugger("")!=null){
				WorkflowDebugger.writeLogFile("ActivityDatabaseCodeProvider", "getClassCode", ",Activity Name is [" + p_activityName + "], Version is [" + p_version + "], Class Name is [" + l_className + "].\n" + StringHandler.getStackTrace(e));
			}
		}
		return l_result;
	}

	@Override
	public CodeType getCodeType(String p_activityName, String p_version) {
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
				WorkflowDebugger.writeLogFile("ActivityDatabaseCodeProvider", "getCodeType", StringHandler.getStackTrace(e));
			}
		} finally {
			if (l_das != null) {
				l_das.close();
			}
		}
		
		// A missing row or a failed query leaves l_Type null, and calling equals on it throws. The
		// catch logs that NullPointerException and rethrows it, so an absent activity surfaces as
		// an exception here rather than as null.
		try{
			// CL maps to CLASS, SY to SYSTEM and BI to BINARY. Any other non-null code, for
			// example XX, matches no branch and returns null without a log entry.
			if (l_Type.equals("CL")) {
				l_codeType = CodeType.CLASS;
			} else if (l_Type.equals("SY")) {
				l_codeType = CodeType.SYSTEM;
			} else if (l_Type.equals("BI")) {
				l_codeType = CodeType.BINARY;
			}
		}catch(NullPointerException ne){
			LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(),
					"codeType is null. "+p_activityName+" Activity version is not "+p_version+"\n" +
					StringHandler.getStackTrace(ne),
					(short) 10);
			if(WorkflowDebugger.getWorkflowDebugger("")!=null){
				WorkflowDebugger.writeLogFile("ActivityDatabaseCodeProvider", "getCodeType", "codeType is null. "+p_activityName+" Activity version is not "+p_version+"\n" + StringHandler.getStackTrace(ne));
			}
			throw ne;
		}
		return l_codeType;
	}

	/**
	 * Runs the same query as getClassCode but returns the raw name without loading it;
	 * ActivityLoader uses it to load the class through its own class loaders.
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
				WorkflowDebugger.writeLogFile("ActivityDatabaseCodeProvider", "getClassName", StringHandler.getStackTrace(e));
			}
		} finally {
			if (l_das != null) {
				l_das.close();
			}
		}
		
		return l_className;
	}
}
