/*
 * Runs the shared database provider cases with the generic database providers for activities,
 * workflows, sub-workflows and model properties, each on the WORKFLOW data source.
 */
package PrireDex.Workflow.Database;

import PrireDex.Workflow.Activity.ActivityDatabaseCodeProvider;
import PrireDex.Workflow.Engine.SubWorkflowDatabaseCodeProvider;
import PrireDex.Workflow.Engine.WorkflowDatabaseCodeProvider;
import PrireDex.Workflow.Engine.WorkflowModelDatabasePropertyProvider;

import org.junit.jupiter.api.BeforeAll;

class PostgresProvidersTest extends DatabaseProvidersCases {

	@BeforeAll
	static void initialize() throws Exception {
		initialize(new ActivityDatabaseCodeProvider(DAS), new WorkflowDatabaseCodeProvider(DAS), new SubWorkflowDatabaseCodeProvider(DAS), new WorkflowModelDatabasePropertyProvider(DAS));
	}
}
