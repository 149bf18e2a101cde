-- PostgreSQL schema of the tables the database providers read: only the columns their SQL uses.
-- Create it with: psql -h localhost -U workflow -d workflow -f src/main/resources/schema.sql
-- It starts from empty tables: the ones below are dropped first, with any rows in them.

DROP TABLE IF EXISTS config_mst_pp, application_method_lnk_pp, wf_model_type_mst_pp, workflow_model_ver_mst_pp, workflow_model_mst_pp, workflow_mst_pp, workflow_lnk_pp, sub_workflow_mst_pp, sub_workflow_ver_mst_pp, activity_mst_pp, activity_ver_mst_pp CASCADE;

CREATE TABLE config_mst_pp (
  rawid bigint PRIMARY KEY,
  item_type varchar(100) NOT NULL,
  item_name varchar(200) NOT NULL
);

CREATE TABLE application_method_lnk_pp (
  rawid bigint PRIMARY KEY,
  config_rawid bigint NOT NULL REFERENCES config_mst_pp,
  method_name varchar(200) NOT NULL
);

CREATE TABLE wf_model_type_mst_pp (
  rawid bigint PRIMARY KEY,
  config_rawid bigint NOT NULL REFERENCES config_mst_pp,
  workflow_model_type varchar(200) NOT NULL
);

CREATE TABLE workflow_model_ver_mst_pp (
  rawid bigint PRIMARY KEY,
  property text
);

CREATE TABLE workflow_model_mst_pp (
  rawid bigint PRIMARY KEY,
  wf_model_type_rawid bigint NOT NULL REFERENCES wf_model_type_mst_pp,
  workflow_model_name varchar(200) NOT NULL,
  active_wf_model_ver_rawid bigint REFERENCES workflow_model_ver_mst_pp,
  deployed_dtts timestamp(3)
);

CREATE TABLE workflow_mst_pp (
  rawid bigint PRIMARY KEY,
  app_method_lnk_rawid bigint NOT NULL REFERENCES application_method_lnk_pp,
  text_runtime_code text
);

CREATE TABLE workflow_lnk_pp (
  workflow_model_ver_rawid bigint NOT NULL REFERENCES workflow_model_ver_mst_pp,
  workflow_rawid bigint NOT NULL REFERENCES workflow_mst_pp,
  PRIMARY KEY (workflow_model_ver_rawid, workflow_rawid)
);

CREATE TABLE sub_workflow_mst_pp (
  rawid bigint PRIMARY KEY,
  sub_workflow_name varchar(200) NOT NULL,
  active_sub_workflow_ver_rawid bigint,
  deployed_dtts timestamp(3)
);

CREATE TABLE sub_workflow_ver_mst_pp (
  rawid bigint PRIMARY KEY,
  sub_workflow_rawid bigint NOT NULL REFERENCES sub_workflow_mst_pp,
  text_runtime_code text
);

CREATE TABLE activity_mst_pp (
  rawid bigint PRIMARY KEY,
  activity_name varchar(200) NOT NULL
);

CREATE TABLE activity_ver_mst_pp (
  activity_rawid bigint NOT NULL REFERENCES activity_mst_pp,
  version integer NOT NULL,
  run_code_type varchar(2) NOT NULL,
  run_class_name varchar(500),
  runtime_code bytea,
  PRIMARY KEY (activity_rawid, version)
);
