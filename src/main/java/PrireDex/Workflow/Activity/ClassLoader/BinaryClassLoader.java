package PrireDex.Workflow.Activity.ClassLoader;

import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.Workflow.Activity.IActivity;
import PrireDex.Workflow.Engine.WorkflowDebugger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ZIP byte array를 읽어 들여 binary class를 ClassLoader가 인식할 수 있도록 해주는 ClassLoader를 상속받은 class
 */
public class BinaryClassLoader extends ClassLoader
{
    protected HashMap<String, byte[]>   contents                   = null;

    private char                        classNameReplacementChar   = 0;

    private ClassLoader                 parentClassLoader          = null;


    /**
     * ZIP byte array에 담긴 class를 load하는 class loader
     * 
     * @param p_zip
     *            zip byte array
     * @param p_classLoader
     *            parent classLoader
     */
    public BinaryClassLoader(byte[] p_zip, ClassLoader p_classLoader)
    {
        this.parentClassLoader = p_classLoader;
        ZipInputStream ins = new ZipInputStream(new ByteArrayInputStream(p_zip));
        init(ins);
    }


    private void init(ZipInputStream p_inputStream)
    {
        ZipEntry zipEntry = null;
        try
        {
            contents = new HashMap<String, byte[]>();
            String entryName = null;
            long entrySize = 0;
            int readSize = 0;
            ByteArrayOutputStream baos = null;

            // @formatter:off
            while ((zipEntry = p_inputStream.getNextEntry()) != null) 
            {
                if (!zipEntry.isDirectory()) 
                {
                    entryName = zipEntry.getName();
                    entrySize = zipEntry.getSize();

                    if (entrySize != -1) 
                    {
                        byte[] buffer = new byte[(int)entrySize];

                        readSize = 0;
                        int chunk = 0;
                        while (buffer.length - readSize != 0 && (chunk = p_inputStream.read(buffer, readSize, buffer.length - readSize)) != -1) 
                        {
                            readSize += chunk;
                        }

                        contents.put(entryName, buffer);
                    } 
                    else 
                    {
                        baos = new ByteArrayOutputStream();
                        try 
                        {
                            byte[] buffer = new byte[4096];
                            readSize = 0;
                            while (!Thread.currentThread().isInterrupted() && (readSize = p_inputStream.read(buffer, 0, buffer.length)) != -1) 
                            {
                                baos.write(buffer, 0, readSize);
                            }
                            contents.put(entryName, baos.toByteArray());
                        } 
                        finally 
                        {
                            baos.close();
                        }
                    }
                }
            }
            // @formatter:on
        }
        catch (IOException e)
        {
            LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short)10);
            if (WorkflowDebugger.getWorkflowDebugger("") != null)
            {
                WorkflowDebugger.writeLogFile("BinaryClassLoader", "init", StringHandler.getStackTrace(e));
            }
            throw new UncheckedIOException(e);
        }
        finally
        {
            if (p_inputStream != null)
            {
                try
                {
                    p_inputStream.close();
                }
                catch (Exception e)
                {
                    LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short)10);
                    if (WorkflowDebugger.getWorkflowDebugger("") != null)
                    {
                        WorkflowDebugger.writeLogFile("BinaryClassLoader", "init", StringHandler.getStackTrace(e));
                    }
                }
            }
        }
    }


    public void setClassNameReplacementChar(char c)
    {
        this.classNameReplacementChar = c;
    }


    protected String formatClassName(String className)
    {
        if (classNameReplacementChar == '\u0000')
        {
            // '/' is used to map the package to the path
            return className.replace('.', '/') + ".class";
        }
        else
        {
            // Replace '.' with custom char, such as '_'
            return className.replace('.', this.classNameReplacementChar) + ".class";
        }
    }


    /*
     * Gets the class from the byte Array -overide this method to get class from anywhere
     */
    protected byte[] loadClassBytes(String p_className)
    {
        String l_className = this.formatClassName(p_className);
        return this.contents.get(l_className);
    }


    @Override
    public synchronized Class<IActivity> loadClass(String className) throws ClassNotFoundException
    {
        Class<IActivity> result = null;
        byte[] classBytes = null;

        /* makes sure that the class is not already loaded */
        result = (Class<IActivity>)findLoadedClass(className);
        if (result == null)
        {
            /*
             * checks with custom classLoader to see if the class can be loaded
             */
            try
            {
                classBytes = loadClassBytes(className);
            }
            catch (Exception e)
            {
                LogExecuter.getInstance().write(LogExecuter.getInstance().getDefaultLoggerName(), StringHandler.getStackTrace(e), (short)10);
                if (WorkflowDebugger.getWorkflowDebugger("") != null)
                {
                    WorkflowDebugger.writeLogFile("BinaryClassLoader", "loadClass", StringHandler.getStackTrace(e));
                }
            }
            if (classBytes == null)
            {
                /*
                 * If the class is not to be loaded customly defer loading of that resource to the parent class loader.
                 */
                result = (Class<IActivity>)parentClassLoader.loadClass(className);
            }
            else
            {
                /*
                 * If the class is to be loaded customly, call defineClass to create a Class object from the class bytes retrieved by the loadClassBytes method.
                 */
                result = (Class<IActivity>)defineClass(className, classBytes, 0, classBytes.length);
            }
        }
        return result;
    }
}
