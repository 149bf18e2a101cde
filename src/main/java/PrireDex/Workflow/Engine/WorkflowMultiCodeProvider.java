/*
 * Looks up workflow runtime code by application, workflow type, workflow name and event. A local
 * file in the configured directory takes priority; otherwise the database named by dasName is
 * queried, and it only returns code for a model deployed after the caller's time. Read and query
 * failures are logged rather than thrown. Binary code, class code and refresh lookups are not
 * served.
 */
package PrireDex.Workflow.Engine;

import PrireDex.PeakPerformance.DAS2.DBHandler.DAS2;
import PrireDex.PeakPerformance.DAS2.DBHandler.DBRecord;
import PrireDex.PeakPerformance.DAS2.Util.QueryParameter;
import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class WorkflowMultiCodeProvider implements IWorkflowCodeProvider {
	private File path = null;
	private String dasName = null;
	private char delimiter = '.';

	/**
	 * The DAS name comes first and the directory second. The directory, with any parents, is
	 * created when it is missing or is not a directory.
	 */
	public WorkflowMultiCodeProvider(String p_dasName, String p_path) {
		this.path = new File(p_path);

		if (!path.exists() || !path.isDirectory())
			path.mkdirs();

		this.dasName = p_dasName;
	}

	@Override
	public WorkflowAttribute getTextCode(String p_applicationName, String p_workflowType, String p_workflowName,
			String p_event, long p_deployedTime) {
		String l_result = null;
		String l_sql = null;
		String l_code = null;
		String l_jobName = null;
		QueryParameter l_columnMap = null;
		DAS2 l_das = null;
		WorkflowAttribute l_workflowAtt = null;
		Date l_date = new Date(p_deployedTime);

		// For workflow "Main", type "Lot" and event "Start", this looks for
		// Main.Lot.Start.workflow directly under the directory; the application name plays no part
		// here.
		File l_file = new File(path.getAbsolutePath() + File.separator + p_workflowName + delimiter + p_workflowType + delimiter + p_event + ".workflow");

		if (l_file.exists()) {
			try (FileInputStream l_fis = new FileInputStream(l_file)) {
				// The buffer is sized from available(). The loop keeps reading at the running
				// offset until the total read equals that size.
				byte[] l_bytes = new byte[l_fis.available()];

				int l_read = 0;
				int l_offset = 0;
				do {
					l_read += l_fis.read(l_bytes, l_offset, l_bytes.length - l_read);
					l_offset = l_read;
				} while (l_bytes.length != l_read);

				l_result = new String(l_bytes);
			} catch (FileNotFoundException fnfe) {
				LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(fnfe), (short) 10);
				if (WorkflowDebugger.getWorkflowDebugger("") != null)
					WorkflowDebugger.writeLogFile("WorkflowMultiCodeProvider", "getTextCode", StringHandler.getStackTrace(fnfe));
			} catch (IOException ioe) {
				LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(ioe), (short) 10);
				if (WorkflowDebugger.getWorkflowDebugger("") != null)
					WorkflowDebugger.writeLogFile("WorkflowMultiCodeProvider", "getTextCode", StringHandler.getStackTrace(ioe));
			}

			// The attribute is built even when reading failed, so its code can be null. -1 stands
			// as the deployed time for code taken from a file.
			l_workflowAtt = new WorkflowAttribute(l_result, -1L);
		} else {
			try {

				l_das = new DAS2(dasName);
				l_jobName = "WORKFLOW_LOAD";
				l_columnMap = new QueryParameter();
				l_columnMap.put("APPLICATION_NAME", p_applicationName);
				l_columnMap.put("WORKFLOW_MODEL_TYPE", p_workflowType);
				l_columnMap.put("WORKFLOW_MODEL_NAME", p_workflowName);
				l_columnMap.put("METHOD_NAME", p_event);
				// Only a model whose deployment time is strictly later than this value matches.
				l_columnMap.put("DEPLOYED_DTTS", l_date);

				l_sql = "SELECT wmp.text_runtime_code, wmmp.deployed_dtts FROM config_mst_pp cmp, application_method_lnk_pp amlp, wf_model_type_mst_pp wmtmp, workflow_model_mst_pp wmmp, workflow_model_ver_mst_pp wmvmp, workflow_lnk_pp wlp, workflow_mst_pp wmp WHERE cmp.rawid = amlp.config_rawid AND cmp.rawid = wmtmp.config_rawid AND wmtmp.rawid = wmmp.wf_model_type_rawid AND wmmp.active_wf_model_ver_rawid = wmvmp.rawid AND wmvmp.rawid = wlp.workflow_model_ver_rawid AND amlp.rawid = wmp.app_method_lnk_rawid AND wlp.workflow_rawid = wmp.rawid AND cmp.item_type = 'APPLICATION' AND cmp.item_name = ? AND wmtmp.workflow_model_type = ? AND wmmp.workflow_model_name = ? AND amlp.method_name = ? AND wmmp.deployed_dtts > ? ";

				l_das.select(l_jobName, l_sql, l_columnMap);

				// Only the first row is used. With no row, the code stays null and the date stays
				// the caller's time, so an input of 1000 gives an attribute of null code and 1000.
				if (l_das.next(l_jobName)) {
					DBRecord l_record = l_das.getRecord(l_jobName);
					l_code = l_record.getValue("TEXT_RUNTIME_CODE");
					l_date = l_record.getDate("DEPLOYED_DTTS");
				}

				l_workflowAtt = new WorkflowAttribute(l_code, l_date.getTime());
			} catch (Exception e) {
				LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short) 10);
				if (WorkflowDebugger.getWorkflowDebugger("") != null)
					WorkflowDebugger.writeLogFile("WorkflowMultiCodeProvider", "getTextCode", StringHandler.getStackTrace(e));
			} finally {
				if (l_das != null)
					l_das.close();
			}
		}

		return l_workflowAtt;
	}

	@Override
	public byte[] getBinaryCode(String p_applicationName, String p_workflowName, String p_event) {
		// No binary code is provided.
		return null;
	}

	@Override
	public Class<?> getClassCode(String p_applicationName, String p_workflowName, String p_event) throws ClassNotFoundException {
		return null;
	}

	@Override
	public CodeType getCodeType(String p_applicationName, String p_workflowType, String p_workflowName, String p_event) {
		// Every lookup is reported as text, whatever the arguments.
		return CodeType.TEXT;
	}

	@Override
	public ArrayList<WorkflowList> getRefreshList() {
		// Returns null rather than an empty list.
		return null;
	}
}
