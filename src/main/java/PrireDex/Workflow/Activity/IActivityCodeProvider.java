/*
 * Declares lookups of an activity's code by class and method name: its kind (system, binary or
 * class), raw bytes, loaded class, or class name.
 */
package PrireDex.Workflow.Activity;

/**
 * IActivityCodeProvider Interface
 */
public interface IActivityCodeProvider
{	
	public enum CodeType {SYSTEM, BINARY, CLASS}
	public byte[] getBinaryCode(String className, String methodName);	
	
	@SuppressWarnings("unchecked")
	public Class<IActivity> getClassCode(String className, String methodName) throws ClassNotFoundException;	
	
	public CodeType getCodeType(String className, String methodName);

	public String getClassName(String className, String methodName);
}
