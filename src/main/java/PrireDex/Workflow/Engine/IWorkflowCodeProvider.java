package PrireDex.Workflow.Engine;

import java.util.ArrayList;

/**
 * getCodeType tells the caller which getter to use; getters for the other code types may return
 * null.
 */
public interface IWorkflowCodeProvider
{

    /**
     * - TEXT : WorkflowTextCodeProvider의 getTextCode() method를 이용한다. - BINARY : WorkflowBinaryCodeProvider의 getBinaryCode() method를 이용한다. - CLASS : WorkflowClassCodeProvider의 getClassCode() method를 이용한다.
     * 
     * @param p_applicationName
     * @param p_workflowType
     * @param p_workflowName
     * @param p_event
     * @return
     */
    public CodeType getCodeType(String p_applicationName, String p_workflowType, String p_workflowName, String p_event);


    /**
     * text code를 가져온다.
     * 
     * @param p_applicationName
     *            application name
     * @param p_workflowType
     *            workflow type
     * @param p_workflowName
     *            workflow name
     * @param p_event
     *            event
     * @param p_deployedTime
     *            Deployed Time
     * @return workflow text code
     */
    public WorkflowAttribute getTextCode(String p_applicationName, String p_workflowType, String p_workflowName, String p_event, long p_deployedTime);


    /**
     * Binary file format의 Workflow code를 가져온다.
     * 
     * @param name
     * @param p_workflowName
     * @param p_event
     * @return
     */
    public byte[] getBinaryCode(String name, String p_workflowName, String p_event);


    /**
     * class 파일 format의 Workflow code를 가져온다.
     * 
     * @param name
     * @param p_workflowName
     * @param p_event
     * @return
     * @throws ClassNotFoundException
     */
    public Class<?> getClassCode(String name, String p_workflowName, String p_event) throws ClassNotFoundException;


    /**
     * Each entry pairs a workflow name with its deployed time, or -1 when that time is absent.
     */
    public ArrayList<WorkflowList> getRefreshList();

    /**
     * TEXT maps to getTextCode, BINARY to getBinaryCode, CLASS to getClassCode.
     */
    public static enum CodeType {
        TEXT, BINARY, CLASS
    };

}
