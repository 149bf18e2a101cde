/*
 * Opens JDBC connections to a local PostgreSQL database, rebuilds its schema from schema.sql, and
 * runs parameterized statements that insert or update the rows a workflow, sub-workflow or
 * activity needs. Each helper opens and closes its own connection, so under JDBC's default
 * auto-commit every statement commits on its own. The register methods reuse one id in every
 * table, so the links between rows line up with no lookups.
 */
package PrireDex.Workflow.Database;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * The tests' PostgreSQL database (the WORKFLOW data source): a fresh schema, and rows that
 * register workflows, sub-workflows and activities.
 */
public class Database {

	/**
	 * Every call connects afresh with fixed credentials; no connection is kept between calls.
	 */
	public static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/workflow", "workflow", "workflow");
	}

	/**
	 * Dropping the public schema with CASCADE removes every table and the rows of earlier runs
	 * before schema.sql recreates them, so each test class starts from the same tables; the script
	 * path is relative, so the working directory must be the project root.
	 */
	public static void reset() throws Exception {
		try (Connection l_connection = connect(); Statement l_statement = l_connection.createStatement()) {
			l_statement.execute("DROP SCHEMA public CASCADE");
			l_statement.execute("CREATE SCHEMA public");
			l_statement.execute(Files.readString(Path.of("src/main/resources/schema.sql")));
		}
	}

	public static void update(String p_sql, Object... p_values) throws Exception {
		try (Connection l_connection = connect(); PreparedStatement l_statement = l_connection.prepareStatement(p_sql)) {
			// JDBC parameters are numbered from 1, so value i binds to placeholder i + 1; the
			// values must match the placeholders in count and order.
			for (int i = 0; i < p_values.length; i++) {
				l_statement.setObject(i + 1, p_values[i]);
			}
			l_statement.executeUpdate();
		}
	}

	/**
	 * One application, method, model type, model with its active version, and workflow, all under
	 * the rawid p_id.
	 */
	public static void registerWorkflow(long p_id, String p_app, String p_type, String p_name, String p_event, String p_code, String p_property, Timestamp p_deployed) throws Exception {
		// Each row takes p_id both as its own rawid and as every link, e.g. id 3 ties method 3 to
		// config 3, model type 3 to config 3, model 3 to type 3 and version 3, and workflow 3 to
		// method 3.
		update("INSERT INTO config_mst_pp (rawid, item_type, item_name) VALUES (?, 'APPLICATION', ?)", p_id, p_app);
		update("INSERT INTO application_method_lnk_pp (rawid, config_rawid, method_name) VALUES (?, ?, ?)", p_id, p_id, p_event);
		update("INSERT INTO wf_model_type_mst_pp (rawid, config_rawid, workflow_model_type) VALUES (?, ?, ?)", p_id, p_id, p_type);
		update("INSERT INTO workflow_model_ver_mst_pp (rawid, property) VALUES (?, ?)", p_id, p_property);
		update("INSERT INTO workflow_model_mst_pp (rawid, wf_model_type_rawid, workflow_model_name, active_wf_model_ver_rawid, deployed_dtts) VALUES (?, ?, ?, ?, ?)", p_id, p_id, p_name, p_id, p_deployed);
		update("INSERT INTO workflow_mst_pp (rawid, app_method_lnk_rawid, text_runtime_code) VALUES (?, ?, ?)", p_id, p_id, p_code);
		update("INSERT INTO workflow_lnk_pp (workflow_model_ver_rawid, workflow_rawid) VALUES (?, ?)", p_id, p_id);
	}

	public static void redeployWorkflow(long p_id, String p_code, String p_property, Timestamp p_deployed) throws Exception {
		// Code and property are rewritten in place under the same ids, and deployed_dtts moves to
		// the given time, which the tests pass as later than the original stamp.
		update("UPDATE workflow_mst_pp SET text_runtime_code = ? WHERE rawid = ?", p_code, p_id);
		update("UPDATE workflow_model_ver_mst_pp SET property = ? WHERE rawid = ?", p_property, p_id);
		update("UPDATE workflow_model_mst_pp SET deployed_dtts = ? WHERE rawid = ?", p_deployed, p_id);
	}

	public static void registerSubWorkflow(long p_id, String p_name, String p_code, Timestamp p_deployed) throws Exception {
		update("INSERT INTO sub_workflow_mst_pp (rawid, sub_workflow_name, active_sub_workflow_ver_rawid, deployed_dtts) VALUES (?, ?, ?, ?)", p_id, p_name, p_id, p_deployed);
		update("INSERT INTO sub_workflow_ver_mst_pp (rawid, sub_workflow_rawid, text_runtime_code) VALUES (?, ?, ?)", p_id, p_id, p_code);
	}

	public static void redeploySubWorkflow(long p_id, String p_code, Timestamp p_deployed) throws Exception {
		update("UPDATE sub_workflow_ver_mst_pp SET text_runtime_code = ? WHERE rawid = ?", p_code, p_id);
		update("UPDATE sub_workflow_mst_pp SET deployed_dtts = ? WHERE rawid = ?", p_deployed, p_id);
	}

	public static void registerActivity(long p_id, String p_name, String p_codeType, String p_className, byte[] p_code) throws Exception {
		update("INSERT INTO activity_mst_pp (rawid, activity_name) VALUES (?, ?)", p_id, p_name);
		update("INSERT INTO activity_ver_mst_pp (activity_rawid, version, run_code_type, run_class_name, runtime_code) VALUES (?, 1, ?, ?, ?)", p_id, p_codeType, p_className, p_code);
	}

	/**
	 * Milliseconds are cut to whole seconds before the offset is added, e.g. 12345678 becomes
	 * 12345000 and, with offset -60000, 12285000, so no stamp holds a sub-second part.
	 */
	public static Timestamp now(long p_offsetMillis) {
		return new Timestamp(System.currentTimeMillis() / 1000 * 1000 + p_offsetMillis);
	}
}
