-- The database of the Vantage server and the device table that VantageMonitor resets at start.
CREATE DATABASE IF NOT EXISTS vantage;
USE vantage;

CREATE TABLE IF NOT EXISTS TelveTorDevice (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	status VARCHAR(16) NOT NULL DEFAULT 'On',
	deviceSync INT NOT NULL DEFAULT 0,
	timeout INT NOT NULL DEFAULT 0,
	pending INT NOT NULL DEFAULT 0,
	encryptFlag VARCHAR(8) NOT NULL DEFAULT 'false',
	regStatus INT NOT NULL DEFAULT 0
);
