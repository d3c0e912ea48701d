/*
 * Static helpers for the mail processors and the alert flow. They read the rate plan mailbox
 * login, set an alert row's send status, mail an access-error notice through a processor, and
 * write an alert's stored attachment bytes to disk before the file is attached. Both database
 * helpers open their own connection from DatabaseManager. They log failures rather than throw
 * them, and they close the statement and connection in finally.
 */
package zalvaria;

import com.reve.db.manager.DatabaseManager;

import config.EmailRatePlanSettingsDTO;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import systemalert.SystemAlertHistoryDTO;

import util.ConfigurationProperties;
import util.DatabaseUtil;

import zalvaria.pop3smtp.POP3SMTPProcessor;

public class EmailProcessorUtils {
    private static final Logger logger = LoggerFactory.getLogger(EmailProcessorUtils.class);

    /**
     * Returns the rate plan mailbox login of the first vbEmailRatePlanSettings row, or null when
     * none is stored or the read fails.
     */
    public static EmailRatePlanSettingsDTO getEmailRatePlanSettings() {
        EmailRatePlanSettingsDTO dto = null;
        Connection connection = null;
        PreparedStatement stmt = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.prepareStatement("SELECT rpAuthEmail, rpAuthEmailPassword FROM vbEmailRatePlanSettings");
            ResultSet resultSet = stmt.executeQuery();
            if (resultSet.next()) {
                dto = new EmailRatePlanSettingsDTO();
                dto.setAuthEmail(resultSet.getString("rpAuthEmail"));
                dto.setAuthEmailPassword(resultSet.getString("rpAuthEmailPassword"));
            }
            resultSet.close();
        } catch (Exception exception) {
            logger.error("Error while getting email rate plan settings:", exception);
        } finally {
            DatabaseUtil.closeDbRelatedConnection(connection, stmt);
        }
        return dto;
    }

    /**
     * Records how the send of alert alertId turned out, in vbSystemAlertHistory.saMailStatus.
     */
    public static void updateMailStatus(boolean isSent, long alertId) {
        Connection connection = null;
        PreparedStatement stmt = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            // Targets one alert row by saID; an unknown id updates no row and raises no error.
            stmt = connection.prepareStatement("UPDATE vbSystemAlertHistory SET saMailStatus = ? WHERE saID = ?");
            // true maps to STATUS_SENT (1) and false to STATUS_FAILED (2); nothing here writes
            // STATUS_PENDING.
            stmt.setInt(1, isSent ? SystemAlertHistoryDTO.STATUS_SENT : SystemAlertHistoryDTO.STATUS_FAILED);
            stmt.setLong(2, alertId);
            stmt.executeUpdate();
        } catch (Exception exception) {
            // A failure is only logged, so the row keeps its previous status, such as PENDING.
            logger.error("Error while updating mail status of alert " + alertId + ":", exception);
        } finally {
            DatabaseUtil.closeDbRelatedConnection(connection, stmt);
        }
    }

    /**
     * Tells the recipients in "mail.access.error.notification.list" that a mail could not be
     * sent, through the processor that failed.
     */
    public static void sendNotificationForEmailMailAccessError(EmailProcessor emailProcessor, String message) {
        String mailToList = ConfigurationProperties.getInstance().getValue("mail.access.error.notification.list");
        // An unset key comes back from ConfigurationProperties as "", so no notice is attempted.
        if (mailToList.isEmpty()) {
            logger.warn("No recipient for the mail access error notification");
            return;
        }
        SystemAlertHistoryDTO alertHistoryDTO = new SystemAlertHistoryDTO();
        alertHistoryDTO.setMailToList(mailToList);
        alertHistoryDTO.setMailSubject("Mail access error: " + emailProcessor.getPurposeOfUse());
        alertHistoryDTO.setMailContent(message);
        // The mail type is what POP3SMTPProcessor uses to choose the sending account.
        alertHistoryDTO.setMailType(POP3SMTPProcessor.MAIL_TYPE_AlERT);
        // -1 makes getCommonBccAddressList return no addresses, so the common BCC list does not
        // receive this notice.
        alertHistoryDTO.setAlertAccountID(-1);
        MailSendResponse mailSendResponse = emailProcessor.sendMail(alertHistoryDTO);
        // A non-200 reply is logged and not retried; the EWS and Graph processors return 409 for
        // any exception.
        if (mailSendResponse.getStatus() != 200) {
            logger.error("Mail access error notification not sent: {}", mailSendResponse.getMessage());
        }
    }

    /**
     * Writes the alert's stored bytes to the path in mailAttachments so the processor can attach
     * that file. With no bytes nothing is written and the path is used as it stands. FileUtils
     * creates missing parent folders, e.g. out/ in the test.
     */
    public static void saveFileFromBlobIfBlobDataPresent(SystemAlertHistoryDTO alertHistoryDTO) {
        byte[] blob = alertHistoryDTO.getMailAttachmentBlob();
        if (blob == null || blob.length == 0) {
            return;
        }
        try {
            FileUtils.writeByteArrayToFile(new File(alertHistoryDTO.getMailAttachments()), blob);
        } catch (Exception exception) {
            // A write failure is only logged; the caller still goes on to attach whatever is at
            // the path.
            logger.error("Error while saving attachment " + alertHistoryDTO.getMailAttachments() + ":", exception);
        }
    }
}
