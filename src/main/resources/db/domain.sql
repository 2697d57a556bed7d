create table if not exists domain_jahas (id int auto_increment primary key, domain varchar(255));
