package PrireDex.Workflow.Database;

import PrireDex.Workflow.Engine.WorkflowMultiMSSqlCodeProvider;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;

/**
 * Its constructor takes the folder first, then the data source.
 */
class MultiMSSqlProviderTest extends MultiProviderCases {

	@BeforeAll
	static void initialize() throws Exception {
		folder = Files.createTempDirectory("workflows");
		initialize(new WorkflowMultiMSSqlCodeProvider(folder.toString(), DatabaseProvidersCases.DAS));
	}
}
