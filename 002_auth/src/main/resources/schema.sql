-- 认证服务读写的表（MariaDB）
CREATE TABLE IF NOT EXISTS sys_staff (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    loginname VARCHAR(64) NOT NULL,
    name VARCHAR(128) NOT NULL,
    password VARCHAR(64) NOT NULL,
    departmentid VARCHAR(64) NOT NULL,
    deleted INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sys_staffrole (
    staffId VARCHAR(64) NOT NULL,
    roleId VARCHAR(64) NOT NULL,
    PRIMARY KEY (staffId, roleId)
);

CREATE TABLE IF NOT EXISTS sys_oauth_client (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    clientname VARCHAR(64) NOT NULL UNIQUE,
    clientsecret VARCHAR(64) NOT NULL,
    wrongnum INT NOT NULL DEFAULT 0,
    deleted INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS log_sign (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    type VARCHAR(8),
    createTime VARCHAR(32),
    user_ggent VARCHAR(512),
    oper_system VARCHAR(128),
    browser VARCHAR(128),
    browser_ver VARCHAR(64),
    client_ip VARCHAR(64),
    oper_staff VARCHAR(64),
    auth_user_name VARCHAR(64),
    auth_user_id VARCHAR(64),
    auth_type VARCHAR(128)
);
