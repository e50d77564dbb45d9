-- Stand-in for the platform: tables of the security directory, configuration, notifications, home page and module settings.
create table if not exists sec_user (user_id varchar(64) primary key, name varchar(128), title varchar(128), email varchar(128), job varchar(128), mobile varchar(32), site_id varchar(32), active char(1));
create table if not exists sec_organization (org_code varchar(64) primary key, parent_code varchar(64), site_id varchar(32), name varchar(128));
create table if not exists sec_user_org (user_id varchar(64), org_code varchar(64), primary key (user_id, org_code));
create table if not exists sec_user_role (user_id varchar(64), role_id varchar(64), primary key (user_id, role_id));
create table if not exists sec_user_group (user_id varchar(64), group_id varchar(64), primary key (user_id, group_id));
create table if not exists sup_configuration (conf varchar(128) primary key, val varchar(1024), site_id varchar(32), desp varchar(255), updated_by varchar(64), update_time timestamp);
create table if not exists sup_notification (id bigint auto_increment primary key, recipients varchar(1024), type varchar(16), subject varchar(255), content varchar(4000), created timestamp);
create table if not exists hp_work_item (id bigint auto_increment primary key, kind varchar(16), business_id varchar(64), proc_inst_id varchar(64), task_id varchar(64), name varchar(255), type_name varchar(255), status varchar(64), url varchar(1024), user_id varchar(64), created timestamp);
create table if not exists wf_form (module_id varchar(64), site_id varchar(32), form_code varchar(64), parent_id varchar(64), primary key (module_id, site_id, form_code));
create table if not exists wf_process_module (module_id varchar(64), site_id varchar(32), process_def_key varchar(128), service_name varchar(128), primary key (module_id, site_id));
create table if not exists wf_node_conf (process_def_key varchar(128), node_def_key varchar(128), node_name varchar(255), position varchar(1024), check_all char(1), mutiselect char(1), read_only char(1), primary key (process_def_key, node_def_key));
