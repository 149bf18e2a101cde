/*
 * Stand-in for the maker's utility library (PrireDex.PeakPerformance.Utility.Thread), which is not
 * available. A Runnable that calls a public method without arguments, named at construction.
 */
package PrireDex.PeakPerformance.Utility.Thread;

public class ThreadStart implements Runnable {
	private final Object target;
	private final String method;

	public ThreadStart(Object p_target, String p_method) {
		target = p_target;
		method = p_method;
	}

	@Override
	public void run() {
		try {
			target.getClass().getMethod(method).invoke(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot run " + method, e);
		}
	}
}
