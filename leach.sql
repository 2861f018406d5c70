-- Database of the greenhouse sensor network.
CREATE DATABASE IF NOT EXISTS leach;
USE leach;

CREATE TABLE IF NOT EXISTS user (
    userid INT PRIMARY KEY,
    mail VARCHAR(100),
    phone VARCHAR(20),
    password VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS greenhouse (
    grenhouseId INT PRIMARY KEY,
    ownerId INT,
    ghName VARCHAR(100),
    minTemp INT,
    maxTemp INT,
    minLight INT,
    maxLight INT,
    recEmail BOOLEAN,
    recSMS BOOLEAN
);

CREATE TABLE IF NOT EXISTS clusterdata (
    nodeId INT,
    dataTime DATETIME,
    tempAvg DOUBLE,
    lightAvg INT
);

CREATE TABLE IF NOT EXISTS clusterinfo (
    parentId INT,
    sensorId INT,
    dataTime DATETIME,
    battery INT
);
