/*
 * Loads the mail server settings from the vbMailServerInformation table into a
 * MailServerInformationDTO. One query runs on a connection from DatabaseManager, and only the
 * first row is mapped. The connection and statement are always handed to DatabaseUtil for closing.
 * POP3SMTPProcessor treats a null result as missing configuration.
 */
package zalvaria.pop3smtp;

import com.reve.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.DatabaseUtil;

public class MailServerInformationDAO {
    private static final Logger logger = LoggerFactory.getLogger(MailServerInformationDAO.class);

    /**
     * Returns null when the table has no rows, or when the connection, the query or any core
     * column read fails.
     */
    public MailServerInformationDTO getEmailServerInfo() {
        MailServerInformationDTO dto = null;
        Connection connection = null;
        Statement stmt = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            String sql = "SELECT * FROM vbMailServerInformation";
            ResultSet resultSet = stmt.executeQuery(sql);
            // Only the first row is mapped and the rest are ignored; the query has no ORDER BY, so
            // the database chooses which row comes first.
            if (resultSet.next()) {
                dto = new MailServerInformationDTO();
                dto.setMailServer(resultSet.getString("msMailServer"));
                dto.setFromAddress(resultSet.getString("msFrom"));
                dto.setMailServerPort(resultSet.getString("msMailSeverPort"));
                // JDBC getBoolean yields false for SQL NULL, so a NULL here leaves authentication
                // and TLS off.
                dto.setAuthFromServerChk(resultSet.getBoolean("msNeedAuthFromMailServer"));
                dto.setAuthEmailAddress(resultSet.getString("msAuthEmailAddress"));
                dto.setAuthEmailPass(resultSet.getString("msAuthEmailPassword"));
                dto.setTlsRequired(resultSet.getBoolean("msTlsRequired"));
                // JDBC getInt yields 0 for SQL NULL, and that 0 becomes the POP3 port.
                dto.setMailServerIncomingPort(resultSet.getInt("msMailServerIncomingPort"));
                // A failure reading the sender-account columns only logs a warning. The DTO is
                // still returned, and every field after the failing read stays null.
                try {
                    dto.setAlertEmailAddress(resultSet.getString("msAlertEmailAddress"));
                    dto.setAlertEmailPass(resultSet.getString("msAlertEmailPass"));
                    dto.setRateEmailAddress(resultSet.getString("msRateEmailAddress"));
                    dto.setRateEmailPass(resultSet.getString("msRateEmailPass"));
                    dto.setInvoiceEmailAddress(resultSet.getString("msInvoiceEmailAddress"));
                    dto.setInvoiceEmailPass(resultSet.getString("msInvoiceEmailPass"));
                } catch (Exception ex) {
                    logger.warn("error while loading email for sms billing");
                }
            }
            resultSet.close();
        } catch (Exception exception) {
            logger.error("Error while getting email server information:", exception);
            return null;
        } finally {
            DatabaseUtil.closeDbRelatedConnection(connection, stmt);
        }
        return dto;
    }
}
