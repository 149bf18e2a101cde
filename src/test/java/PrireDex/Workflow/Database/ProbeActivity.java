package PrireDex.Workflow.Database;

import PrireDex.PeakPerformance.DAS2.Util.QueryParameter;
import PrireDex.Workflow.Activity.ActivityOutput;
import PrireDex.Workflow.Activity.IActivity;
import PrireDex.Workflow.Activity.IProperty;
import PrireDex.Workflow.Engine.WorkflowContext;

/**
 * A custom activity stored in the activity tables. Greet tells which class loader loaded it,
 * Model gives the workflow model property, Insert writes one row through each DAS of the context.
 */
public class ProbeActivity implements IActivity {

	@Override
	public void execute(String p_name, String p_methodName, WorkflowContext p_context, IProperty p_property, ActivityOutput p_activityOutput) throws Exception {
		if ("Greet".equals(p_methodName)) {
			p_activityOutput.setOutputValue("Result", getClass().getClassLoader().getClass().getSimpleName());
		} else if ("Model".equals(p_methodName)) {
			p_activityOutput.setOutputValue("Result", String.valueOf(p_context.getWorkflowModelProperty()));
		} else if ("Insert".equals(p_methodName)) {
			QueryParameter l_parameter = new QueryParameter();
			l_parameter.put("V", "main");
			p_context.getDAS().select("INSERT", "INSERT INTO das_probe (v) VALUES (?) RETURNING v", l_parameter);
			l_parameter.put("V", "new");
			p_context.getNewDAS().select("INSERT", "INSERT INTO das_probe (v) VALUES (?) RETURNING v", l_parameter);
			l_parameter.put("V", "named");
			p_context.getDAS("WORKFLOW").select("INSERT", "INSERT INTO das_probe (v) VALUES (?) RETURNING v", l_parameter);
		}
		p_activityOutput.setResult("NEXT");
	}

	@Override
	public IProperty getProperty(String p_method, String p_property) {
		return null;
	}
}
