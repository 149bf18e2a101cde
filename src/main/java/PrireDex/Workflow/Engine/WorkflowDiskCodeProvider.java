/*
 * Serves workflow text code from files in a local directory, creating that directory on
 * construction if it is absent. Only getTextCode reads anything; the binary, class, sub-workflow
 * and refresh methods return null, and every workflow reports TEXT.
 */
package PrireDex.Workflow.Engine;

import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class WorkflowDiskCodeProvider implements IWorkflowCodeProvider {
	private File path = null;
	
	public WorkflowDiskCodeProvider(String p_path) {
		path = new File(p_path);
		
		if (!path.exists() || !path.isDirectory()) {
			path.mkdirs();
		}
	}

	@Override
	public byte[] getBinaryCode(String p_applicationName, String p_workflowName, String p_event) {
		return null;
	}

	@Override
	public Class<?> getClassCode(String p_applicationName, String p_workflowName, String p_event) throws ClassNotFoundException {
		return null;
	}

	/**
	 * The file name is built from workflow name, type and event: for example, "Order", "Main" and
	 * "Save" give Order_Main_Save.workflow. The application name and deployed time are not used. A
	 * missing file yields null, while a read error is logged and yields an attribute with null
	 * code. The deploy time is always -1, since files carry none.
	 */
	@Override
	public WorkflowAttribute getTextCode(String p_applicationName, String p_workflowType, String p_workflowName, String p_event, long p_deployedTime) {
		String l_result = null;
		File l_file = new File(path.getAbsolutePath() + File.separator + p_workflowName + "_" + p_workflowType + "_" + p_event + ".workflow");
		WorkflowAttribute l_workflowAtt = null;
		
		if (l_file.exists()) {
			try (FileInputStream l_fis = new FileInputStream(l_file)) {
				// The buffer is sized from available() and then filled by the loop. The bytes are
				// decoded with the platform default charset.
				byte[] l_bytes = new byte[l_fis.available()];
				int l_read = 0;
				int l_offset = 0;
				
				// read until the whole file content is in the buffer
				do {
					l_read += l_fis.read(l_bytes, l_offset, l_bytes.length - l_read);
					l_offset = l_read;
				} while (l_bytes.length != l_read);
				
				l_result = new String(l_bytes);
			} catch(FileNotFoundException fnfe) {
				LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(fnfe), (short) 10);
				
				if (WorkflowDebugger.getWorkflowDebugger("") != null) {
					WorkflowDebugger.writeLogFile("WorkflowDiskCodeProvider", "getTextCode", StringHandler.getStackTrace(fnfe));
				}
			} catch(IOException ioe) {
				LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(ioe), (short) 10);
				
				if (WorkflowDebugger.getWorkflowDebugger("") != null) {
					WorkflowDebugger.writeLogFile("WorkflowDiskCodeProvider", "getTextCode", StringHandler.getStackTrace(ioe));
				}
			}
			
			l_workflowAtt = new WorkflowAttribute(l_result, -1);
		}
		
		return l_workflowAtt;
	}

	@Override
	public CodeType getCodeType(String p_applicationName, String p_workflowType, String p_workflowName, String p_event) {
		return CodeType.TEXT;
	}

	public WorkflowAttribute getSubTextCode(String workflowName, long p_deployedTime) {
		return null;
	}
	
	@Override
	public ArrayList<WorkflowList> getRefreshList() {
		return null;
	}

	public ArrayList<WorkflowList> getSubRefreshList() {
		return null;
	}

}
