package PrireDex.Workflow.Activity.ClassLoader;

import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.Workflow.Activity.IActivity;
import PrireDex.Workflow.Engine.WorkflowDebugger;

/**
 * 전달받은 class byte를 이용하여 class를 load하는 class loader
 */
public class SimpleClassLoader extends ClassLoader
{
    private byte[]  classByte          = null;

    private String  className          = null;

    private ClassLoader parentClassLoader  = null;


    /**
     * 전달받은 class byte를 이용하여 class를 load하는 class loader
     * 
     * @param p_activityName
     *            activity name
     * @param p_className
     *            class name
     * @param p_binaryCode
     *            class byte
     * @param p_classLoader
     *            parent classLoader
     */
    public SimpleClassLoader(String p_activityName, String p_className, byte[] p_binaryCode, ClassLoader p_classLoader)
    {
        this.classByte = p_binaryCode;
        this.className = p_className;
        this.parentClassLoader = p_classLoader;
    }


    /**
     * class load 요청시 사용되는 method
     * 
     * @param p_className
     *            class name
     * @result java.lang.Class
     * @throws ClassNotFoundException
     *             ClassNotFoundException
     */
    public synchronized Class<IActivity> loadClass(String p_className) throws ClassNotFoundException
    {
        Class<IActivity> result = null;
        byte[] l_classBytes = null;

        // findLoadedClass must come first, because defineClass may run only once per name in one
        // loader; defining the same name again throws LinkageError.
        result = (Class<IActivity>)findLoadedClass(p_className);
        if (result == null)
        {
            try
            {
                /*
                 * 전달값으로 넘겨받은 class name과 현재 SimpleClassLoader에 선언된 class name이 일치할 경우에만 class byte를 넘겨주고, 일치하지 않을 경우에는 이 class loader의 부모가 되는 class loader에게 loadClass 요청을 한다.
                 */
                if (this.className.equals(p_className))
                {
                    // Only the single configured class name is defined from the held bytes.
                    l_classBytes = this.classByte;
                    result = (Class<IActivity>)defineClass(p_className, l_classBytes, 0, l_classBytes.length);
                }
                else
                {
                    // Every other name, including java.* and IActivity itself, is loaded by the
                    // parent.
                    result = (Class<IActivity>)this.parentClassLoader.loadClass(p_className);
                }
            }
            catch (Exception e)
            {
                // Failures are logged and reported to the caller as ClassNotFoundException.
                LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short)10);
                if (WorkflowDebugger.getWorkflowDebugger("") != null)
                {
                    WorkflowDebugger.writeLogFile("SimpleClassLoader", "loadClass", StringHandler.getStackTrace(e));
                }
                throw new ClassNotFoundException(p_className, e);
            }
        }
        return result;
    }
}
