package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.Workflow.Engine.WorkflowDebugger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The purpose of this class is to manage the activity
 * 
 * 
 */
public class ActivityManager {

	/**
	 * Single shared instance, created when the class loads; callers reach it through
	 * getActivityManager.
	 */
	private static ActivityManager activityManager = new ActivityManager();

	/***************************************************************************
	 * 
	 * @return object ref
	 **************************************************************************/
	public static ActivityManager getActivityManager() {
		return activityManager;
	}

	private ActivityLoader activityLoader = null;

	/**
	 * Instantiates a new activity manager.
	 * 
	 */
	private ActivityManager() {
	}

	/** The delimeter. this is used by key of hash map */
	private static char delimeter = 127;

	// Hash map to store already loaded activity container
	// Key is activity name and version
	// value is object of activitycontainer
	private ConcurrentHashMap<String, ActivityContainer> hashActivity = new ConcurrentHashMap<String, ActivityContainer>();

	private MailActivityInfo mailActivityInfo = null;

	private Object lockObject = new Object();

	/**
	 * Initialize the activity manager loads different property for it
	 * 
	 * @param p_debug
	 *            is workflow is in debug mode
	 * @param p_codeProvider
	 *            provider of the activity code
	 * @param p_mailActivityInfo
	 *            information get during initialization and keep here for future
	 *            use
	 **************************************************************************/
	public void initialize(boolean p_debug, IActivityCodeProvider p_codeProvider,
			MailActivityInfo p_mailActivityInfo) {
		synchronized (this) {
			// Only the first call takes effect. Later calls keep the first loader and mail info,
			// even when given different arguments.
			if (this.activityLoader == null) {
				this.activityLoader = new ActivityLoader(p_debug,
						p_codeProvider);
				this.mailActivityInfo = p_mailActivityInfo;
			}
		}
	}

	/**
	 * This method return activity container for the given name with version.It
	 * first look in to hash map and if not found then load it.
	 * 
	 * @param p_activityName
	 *            find out object pointer and code container object pointer for
	 *            this activity
	 * @param p_version
	 *            if property mention version then it is not null
	 *            otherwise version is null
	 * @return Object of ActivityContainer if p_activityName can be loaded
	 *         otherwise return null
	 **************************************************************************/
	public ActivityContainer getActivity(String p_activityName, String p_version) {

		ActivityContainer l_result = null;

		// The key joins name and version with the DEL character (127). A null version becomes the
		// text "null", so "If" with no version gives "If" + DEL + "null".
		String l_key = p_activityName + delimeter + p_version;

		ClassLoader l_classLoader = null;
		l_result = this.hashActivity.get(l_key);
		if (l_result == null) {
			// The map is checked once without the lock and again under it, so only one thread
			// loads and stores a given key. A failed load stores nothing, so the next call tries
			// again.
			synchronized (this.lockObject) {
				l_result = this.hashActivity.get(l_key);
				if (l_result == null) {
					l_classLoader = this.getClass().getClassLoader();
					IActivity l_activity = this.loadActivity(p_activityName,
							p_version, l_classLoader);
					if (l_activity != null) {
						ActivityContainer l_activityContainer = new ActivityContainer(
								p_activityName, p_version, l_activity);
						this.hashActivity.put(l_key, l_activityContainer);
						l_result = l_activityContainer;
					}
				}
			}
		}
		return l_result;
	}

	/**
	 * This method creates the built-in activity for the given name or lets the
	 * activity loader load it
	 * 
	 * @param p_activityName
	 *            to find the activity
	 * @param p_version
	 *            if not null then find version match
	 * @param p_classLoader
	 *            class loader
	 * @return object for the given name inherited from IActivity.
	 **************************************************************************/
	private IActivity loadActivity(String p_activityName, String p_version,
			ClassLoader p_classLoader) {

		IActivity l_result = null;

		// Built-in names ignore the version. Each distinct version still gets its own cached
		// container.
		if ("If".equals(p_activityName)) {
			l_result = new IfActivity();
		} else if ("ElseIf".equals(p_activityName)) {
			l_result = new ElseIfActivity();
		} else if ("Else".equals(p_activityName)) {
			l_result = new ElseActivity();
		} else if ("While".equals(p_activityName)) {
			l_result = new WhileActivity();
		} else if ("Switch".equals(p_activityName)) {
			l_result = new SwitchActivity();
		} else if ("For".equals(p_activityName)) {
			l_result = new ForActivity();
		} else if ("Break".equals(p_activityName)) {
			l_result = new BreakActivity();
		} else if ("Continue".equals(p_activityName)) {
			l_result = new ContinueActivity();
		} else if ("Terminate".equals(p_activityName)) {
			l_result = new TerminateActivity();
		} else if ("Start".equals(p_activityName)) {
			l_result = new StartActivity();
		} else if ("Variables".equals(p_activityName)) {
			l_result = new VariablesActivity();
		} else if ("String".equals(p_activityName)) {
			l_result = new StringActivity();
		} else if ("DateTime".equals(p_activityName)) {
			l_result = new DateTimeActivity();
		} else if ("FootPrint".equals(p_activityName)) {
			l_result = new FootPrintActivity();
		} else if ("Mail".equals(p_activityName)) {
			// Mail gets the info passed to initialize, which is still null if initialize has not
			// run.
			l_result = new MailActivity(this.mailActivityInfo);
		} else if ("SubWorkflow".equals(p_activityName)) {
			l_result = new SubWorkflowActivity();
		} else if ("Mathmatics".equals(p_activityName)
				|| "Mathematics".equals(p_activityName)) {
			// Both spellings, "Mathmatics" and "Mathematics", give the same activity.
			l_result = new MathematicsActivity();
		} else if ("Scheduler".equals(p_activityName)) {

			// Scheduler is created from its class name at run time, so this class has no
			// compile-time link to it. If the class is missing or cannot be instantiated, the
			// error is logged and null is returned.
			String l_className = "PrireDex.PeakPerformance.Message.SchedulerActivity";
			try {
				l_result = (IActivity) (Class.forName(l_className))
						.newInstance();
			} catch (Exception e) {

				LogExecuter.getInstance().write(
						LogExecuter.getInstance().getDefaultLoggerName(),
						StringHandler.getStackTrace(e), (short) 10);

				// The stack trace also goes to the debugger log file, but only when a workflow
				// debugger is returned.
				if (WorkflowDebugger.getWorkflowDebugger("") != null) {
					WorkflowDebugger.writeLogFile("ActivityManager",
							"loadActivity", StringHandler.getStackTrace(e));
				}
			}

		} else if ("Exception".equals(p_activityName)) {
			l_result = new ExceptionActivity();
		} else {
			// Any name that is not built in goes to the loader. initialize must have run before
			// this, or activityLoader is still null here.
			l_result = activityLoader.loadActivity(p_activityName, p_version,
					p_classLoader);
		}
		return l_result;
	}
}
