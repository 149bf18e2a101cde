-- Registers the sample workflow Basic (application Demo, type Sample, event Run) in the
-- database, deployed now. Run from the project folder, after schema.sql:
--   PGPASSWORD=workflow psql -h localhost -U workflow -d workflow -f example/register.sql
\set code `cat example/workflows/Basic_Sample_Run.workflow`
PREPARE register_workflow(bigint, text, text, text, text, text) AS
WITH application AS (
  INSERT INTO config_mst_pp (rawid, item_type, item_name) VALUES ($1, 'APPLICATION', $2)
), method AS (
  INSERT INTO application_method_lnk_pp (rawid, config_rawid, method_name) VALUES ($1, $1, $5)
), model_type AS (
  INSERT INTO wf_model_type_mst_pp (rawid, config_rawid, workflow_model_type) VALUES ($1, $1, $3)
), version AS (
  INSERT INTO workflow_model_ver_mst_pp (rawid, property) VALUES ($1, NULL)
), model AS (
  INSERT INTO workflow_model_mst_pp (rawid, wf_model_type_rawid, workflow_model_name, active_wf_model_ver_rawid, deployed_dtts)
  VALUES ($1, $1, $4, $1, CURRENT_TIMESTAMP)
), workflow AS (
  INSERT INTO workflow_mst_pp (rawid, app_method_lnk_rawid, text_runtime_code) VALUES ($1, $1, $6)
)
INSERT INTO workflow_lnk_pp (workflow_model_ver_rawid, workflow_rawid) VALUES ($1, $1);
EXECUTE register_workflow(1, 'Demo', 'Sample', 'Basic', 'Run', :'code');
