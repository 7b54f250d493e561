-- Stand-in for the host server that loads the metadata index module: the host tables that the
-- module and the stand-ins read, created when t_restree is missing, with the users, role and functions
-- that the server ships with.
create table t_systemconfig (c_key varchar(255) not null primary key, c_value varchar(4000));
create table t_restree (c_resid varchar(255) not null primary key, c_resname varchar(255), c_resalias varchar(255), c_resdesc varchar(1000), c_restype varchar(255), c_pid varchar(255), c_lastmodified timestamp, c_status varchar(32), c_refids varchar(4000));
create table t_user (c_userid varchar(255) not null primary key, c_username varchar(255), c_useralias varchar(255), c_userdesc varchar(1000));
create table t_group (c_groupid varchar(255) not null primary key, c_groupname varchar(255), c_groupalias varchar(255), c_groupdesc varchar(1000), c_parentgroupid varchar(255));
create table t_user_role (c_userid varchar(255) not null, c_roleid varchar(255) not null, primary key (c_userid, c_roleid));
create table t_group_role (c_groupid varchar(255) not null, c_roleid varchar(255) not null, c_isdescend int default 0, primary key (c_groupid, c_roleid));
create table t_funclist (c_funcid varchar(255) not null primary key, c_funcname varchar(255), c_funcalias varchar(255), c_funcdesc varchar(1000), c_sysid varchar(255), c_pfuncid varchar(255));
create table t_role_func (c_roleid varchar(255) not null, c_funcid varchar(255) not null, primary key (c_roleid, c_funcid));
create table t_macro_module (c_moduleid varchar(255) not null primary key, c_modulename varchar(255));
create table t_publish (c_userid varchar(255) not null, c_elementid varchar(255) not null, primary key (c_userid, c_elementid));
insert into t_user (c_userid, c_username, c_useralias) values ('ADMIN', 'admin', 'Administrator');
insert into t_user (c_userid, c_username, c_useralias) values ('SERVICE', 'service', 'Service');
insert into t_user_role (c_userid, c_roleid) values ('ADMIN', 'ADMINS');
insert into t_user_role (c_userid, c_roleid) values ('SERVICE', 'ADMINS');
insert into t_funclist (c_funcid, c_funcname, c_sysid, c_pfuncid) values ('MANAGE', 'MANAGE', 'DEFAULT_SYS', null);
insert into t_funclist (c_funcid, c_funcname, c_sysid, c_pfuncid) values ('MANAGE_TOOLKIT', 'MANAGE_TOOLKIT', 'DEFAULT_SYS', 'MANAGE');
insert into t_funclist (c_funcid, c_funcname, c_sysid, c_pfuncid) values ('MANAGE_TOOLKIT_DEBUGTOOLS', 'MANAGE_TOOLKIT_DEBUGTOOLS', 'DEFAULT_SYS', 'MANAGE_TOOLKIT');
insert into t_funclist (c_funcid, c_funcname, c_sysid, c_pfuncid) values ('MANAGE_TOOLKIT_REPOSITORYRESTORE', 'MANAGE_TOOLKIT_REPOSITORYRESTORE', 'DEFAULT_SYS', 'MANAGE_TOOLKIT');
insert into t_funclist (c_funcid, c_funcname, c_sysid, c_pfuncid) values ('MANAGE_METADATAANALYSIS', 'MANAGE_METADATAANALYSIS', 'DEFAULT_SYS', 'MANAGE_TOOLKIT');
insert into t_role_func (c_roleid, c_funcid) values ('ADMINS', 'MANAGE');
insert into t_role_func (c_roleid, c_funcid) values ('ADMINS', 'MANAGE_TOOLKIT_DEBUGTOOLS');
insert into t_role_func (c_roleid, c_funcid) values ('ADMINS', 'MANAGE_TOOLKIT_REPOSITORYRESTORE');
