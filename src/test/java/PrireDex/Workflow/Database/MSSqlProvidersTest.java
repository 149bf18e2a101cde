package PrireDex.Workflow.Database;

import PrireDex.Workflow.Activity.ActivityMSSqlCodeProvider;
import PrireDex.Workflow.Engine.SubworkflowMSSqlCodeProvider;
import PrireDex.Workflow.Engine.WorkflowMSSqlCodeProvider;
import PrireDex.Workflow.Engine.WorkflowModelMSSqlPropertyProvider;

import org.junit.jupiter.api.BeforeAll;

/**
 * The providers named for MS SQL run the same SQL, here against PostgreSQL.
 */
class MSSqlProvidersTest extends DatabaseProvidersCases {

	@BeforeAll
	static void initialize() throws Exception {
		initialize(new ActivityMSSqlCodeProvider(DAS), new WorkflowMSSqlCodeProvider(DAS), new SubworkflowMSSqlCodeProvider(DAS), new WorkflowModelMSSqlPropertyProvider(DAS));
	}
}
