/*
 * Runs the multi provider cases with WorkflowMultiCodeProvider, whose constructor takes the data
 * source before the folder.
 */
package PrireDex.Workflow.Database;

import PrireDex.Workflow.Engine.WorkflowMultiCodeProvider;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;

class MultiProviderTest extends MultiProviderCases {

	@BeforeAll
	static void initialize() throws Exception {
		folder = Files.createTempDirectory("workflows");
		initialize(new WorkflowMultiCodeProvider(DatabaseProvidersCases.DAS, folder.toString()));
	}
}
