-- Configuration of the stand-in sync server: the users it knows, the tables it synchronises
-- (synctype and, where inserts take keys from each device's range, keyname) and their rows.
create table users(name text primary key, password text);
insert into users values('demo', 'demo-pass');
create table synced(id integer primary key, name text, synctype text, keyname text);
insert into synced values(1, 'customers', 'X', 'id');
insert into synced values(2, 'notes', 'X', '');
create table customers(id integer primary key, name varchar(60), balance float);
insert into customers values(1, 'Ann', 10.5);
insert into customers values(2, 'Bob', 3.25);
create table notes(customer integer, body varchar(200));
insert into notes values(1, 'Pays on time');
