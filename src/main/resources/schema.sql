-- The tables that the module's default principalsQuery and rolesQuery read.
CREATE TABLE principals (
    name VARCHAR(64) PRIMARY KEY,
    password VARCHAR(44) NOT NULL,
    salt VARCHAR(255) NOT NULL,
    counter INT DEFAULT 0 NOT NULL,
    disabled CHAR(1) DEFAULT 'N' NOT NULL
);

CREATE TABLE roles (
    name VARCHAR(64) PRIMARY KEY
);

CREATE TABLE principalrole (
    username VARCHAR(64) NOT NULL REFERENCES principals (name),
    groupname VARCHAR(64) NOT NULL REFERENCES roles (name),
    PRIMARY KEY (username, groupname)
);
