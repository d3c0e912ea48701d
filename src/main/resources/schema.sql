CREATE TABLE IF NOT EXISTS vbMailServerInformation (
    msMailServer VARCHAR(255) NOT NULL,
    msFrom VARCHAR(255),
    msMailSeverPort VARCHAR(10),
    msNeedAuthFromMailServer TINYINT(1) NOT NULL DEFAULT 1,
    msAuthEmailAddress VARCHAR(255),
    msAuthEmailPassword VARCHAR(255),
    msTlsRequired TINYINT(1) NOT NULL DEFAULT 0,
    msMailServerIncomingPort INT,
    msAlertEmailAddress VARCHAR(255),
    msAlertEmailPass VARCHAR(255),
    msRateEmailAddress VARCHAR(255),
    msRateEmailPass VARCHAR(255),
    msInvoiceEmailAddress VARCHAR(255),
    msInvoiceEmailPass VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS vbIntecSettings (
    itAccessEmail VARCHAR(255),
    itAccessEmailPass VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS vbEmailRatePlanSettings (
    rpAuthEmail VARCHAR(255),
    rpAuthEmailPassword VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS vbSystemAlertHistory (
    saID BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    saMailStatus TINYINT NOT NULL DEFAULT 0
);
