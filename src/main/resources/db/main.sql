create table if not exists user (id int auto_increment primary key, name varchar(100), ldap_id int default 0);
create table if not exists ldap (id int auto_increment primary key, name varchar(100), ldap_type int);
create table if not exists classifier_ruleset (id int auto_increment primary key, name varchar(100));
create table if not exists request_log (ctime timestamp, domain varchar(255), user_name varchar(100),
    client_ip varchar(64), req_cnt int, block_cnt int);
