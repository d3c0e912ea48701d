/*
 * Runs the alert path and the read path end to end: the alert's stored bytes become its PDF
 * attachment when it is sent, and the invoice processor then polls until mail arrives.
 */
package zalvaria;

import systemalert.SystemAlertHistoryDTO;

import zalvaria.mailsender.AlertMailSender;

/**
 * The README's example: queues an alert mail with an attachment, then reads the invoice mailbox
 * through the factory and prints what comes back.
 */
public class MailModuleExample {
    public static void main(String[] args) throws Exception {
        SystemAlertHistoryDTO alert = new SystemAlertHistoryDTO();
        alert.setID(1);
        alert.setMailToList("invoice@localhost");
        alert.setMailSubject("Invoice 42");
        alert.setMailContent("<p>Invoice 42 is <b>attached</b>.</p>");
        alert.setMailAttachments(System.getProperty("java.io.tmpdir") + "/invoice-42.pdf");
        // These bytes are written to the attachment path before sending, so the file need not
        // exist beforehand.
        alert.setMailAttachmentBlob("%PDF-1.4 invoice 42".getBytes());
        AlertMailSender.sendAlertByMail(alert);

        EmailProcessor reader = EmailProcessorFactory.createEmailProcessor(EmailProcessorFactory.INVOICE_PROCESSING);
        MailReadResponse response = reader.getUnreadTopCountMails();
        // Polls up to 20 times, 500 ms apart (about 10 s), while the queued alert is delivered;
        // stops early on a non-200 reply or once mail arrives.
        for (int i = 0; i < 20 && response.getStatus() == 200 && response.getEmailList().isEmpty(); i++) {
            Thread.sleep(500);
            response = reader.getUnreadTopCountMails();
        }
        System.out.println(response.getStatus() + " " + response.getMessage());
        for (Object email : response.getEmailList()) {
            EmailCustomDTO mail = (EmailCustomDTO) email;
            System.out.println(mail.getSubject() + " from " + mail.getFrom() + ": " + mail.getText().trim()
                + " [" + mail.getAttachmentName() + " saved as " + mail.getFilePath() + "]");
        }
        // System.exit ends the JVM even if background threads are still running.
        System.exit(0);
    }
}
