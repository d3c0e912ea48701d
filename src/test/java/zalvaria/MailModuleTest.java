/*
 * Integration tests of the mail module against the database reached through DatabaseManager and
 * against GreenMail servers on free ports. startServers seeds the mail server and invoice settings
 * tables and sets system properties, which ConfigurationProperties prefers over the file, so
 * processors built by the factory point at GreenMail. The helpers insert pending alert rows, run
 * parameterized SQL and poll an alert's status until the sender updates it. Mailboxes are purged
 * before each test, and the processing type property is cleared after it.
 */
package zalvaria;

import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.reve.db.manager.DatabaseManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import systemalert.SystemAlertHistoryDTO;

import zalvaria.mailsender.AlertMailSender;
import zalvaria.microsoftews.MicrosoftEWSProcessor;
import zalvaria.microsoftgraph.MicrosoftGraphProcessor;
import zalvaria.pop3smtp.POP3SMTPProcessor;

import static org.junit.jupiter.api.Assertions.*;
import static zalvaria.EmailProcessorFactory.*;

/** The factory, the alert queue, SMTP sending and POP3 reading on MariaDB and an in-process GreenMail (SMTP and POP3S). */
class MailModuleTest {
    /**
     * One server instance shared by all tests; its mail is purged between tests.
     */
    static GreenMail greenMail;
    /**
     * One temporary folder for the class, used as commonFilePath for the attachment folders.
     */
    @TempDir
    static Path folder;

    @BeforeAll
    static void startServers() throws Exception {
        // Makes JavaMail's SSL sockets accept GreenMail's test certificate, so POP3S can connect.
        Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
        // dynamicPort picks free ports, and the settings row below records the chosen ports.
        greenMail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[]{ServerSetupTest.SMTP, ServerSetupTest.POP3S}));
        greenMail.start();
        // The login equals the address, and the passwords match those in the seeded rows.
        for (String user : new String[]{"alert", "rate", "invoice", "auth"}) {
            greenMail.setUser(user + "@localhost", user + "@localhost", "secret");
        }
        // Attachment folders are derived from this path, e.g. folder/buyerVoiceRateFiles in the
        // factory test.
        System.setProperty("commonFilePath", folder.toString());
        // Each sent mail also goes to this BCC unless its alert account ID is -1, which is why one
        // send counts 3 received messages below.
        System.setProperty("client.mail.common.bcc.list", "bcc@localhost");
        // Clears rows left from earlier runs, so the factory reads only the rows inserted here.
        sql("DELETE FROM vbMailServerInformation");
        sql("DELETE FROM vbIntecSettings");
        sql("DELETE FROM vbEmailRatePlanSettings");
        // Values are positional, so this row follows the table's column order; the SMTP port is
        // bound as a String and the POP3S port as an int.
        sql("INSERT INTO vbMailServerInformation VALUES ('127.0.0.1', 'noreply@localhost', ?, 1, 'auth@localhost', 'secret', 0, ?,"
            + " 'alert@localhost', 'secret', 'rate@localhost', 'secret', 'invoice@localhost', 'secret')",
            String.valueOf(greenMail.getSmtp().getPort()), greenMail.getPop3s().getPort());
        // The invoice mailbox login, read through IntecSettingsDAO.
        sql("INSERT INTO vbIntecSettings VALUES ('invoice@localhost', 'secret')");
    }

    @BeforeEach
    void purge() throws Exception {
        // Empties every GreenMail mailbox, so message counts and indexes start at zero.
        greenMail.purgeEmailFromAllMailboxes();
    }

    @AfterEach
    void clearSettings() {
        // Clears the processor type, so the next test gets the default POP3/SMTP processor.
        System.clearProperty("mailProcessingType");
    }

    /**
     * With no type set the factory gives POP3/SMTP, "1" gives EWS and "2" gives Graph; an empty or
     * non-numeric value falls back to POP3/SMTP, and "4" throws IllegalArgumentException.
     */
    @Test
    void factoryPicksProcessorAndModuleSettings() throws Exception {
        EmailProcessor invoice = createEmailProcessor(INVOICE_PROCESSING);
        assertInstanceOf(POP3SMTPProcessor.class, invoice);
        assertEquals(folder.toString(), invoice.getDirToSaveAttachment());
        assertEquals(Collections.singletonList("pdf"), invoice.getAllowedExtensions());
        // With no rate plan settings row, the buyer rate module yields null, unlike invoice
        // processing.
        assertNull(createEmailProcessor(BUYER_RATE_PROCESSING));
        sql("INSERT INTO vbEmailRatePlanSettings VALUES ('rate@localhost', 'secret')");
        // With a row present, the supplier module gets its own subfolder; the row is deleted again
        // so that later tests see none.
        assertEquals(folder + "/supplierVoiceRateFiles", createEmailProcessor(SUPPLIER_RATE_PROCESSING).getDirToSaveAttachment());
        sql("DELETE FROM vbEmailRatePlanSettings");

        // System properties override configuration.properties, so each value takes effect at the
        // next factory call.
        System.setProperty("mailProcessingType", "1");
        assertInstanceOf(MicrosoftEWSProcessor.class, createEmailProcessor(MAIL_SEND));
        System.setProperty("mailProcessingType", "2");
        EmailProcessor buyer = createEmailProcessor(BUYER_RATE_PROCESSING);
        assertInstanceOf(MicrosoftGraphProcessor.class, buyer);
        assertEquals(folder + "/buyerVoiceRateFiles", buyer.getDirToSaveAttachment());
        assertEquals(List.of("xls", "xlsx"), buyer.getAllowedExtensions());
        System.setProperty("mailProcessingType", "");
        assertInstanceOf(POP3SMTPProcessor.class, createEmailProcessor(MAIL_SEND));
        System.setProperty("mailProcessingType", "ews");
        assertInstanceOf(POP3SMTPProcessor.class, createEmailProcessor(MAIL_SEND));
        System.setProperty("mailProcessingType", "4");
        assertThrows(IllegalArgumentException.class, () -> createEmailProcessor(MAIL_SEND));
    }

    /**
     * An alert with a valid recipient reaches GreenMail, and its row moves from PENDING to SENT;
     * awaitStatus covers the delay before the update.
     */
    @Test
    void pendingAlertIsSentAndMarkedSent() throws Exception {
        SystemAlertHistoryDTO alert = alert("invoice@localhost", "Disk full");
        AlertMailSender.sendAlertByMail(alert);
        assertEquals(SystemAlertHistoryDTO.STATUS_SENT, awaitStatus(alert.getID()));
        assertEquals("Disk full", greenMail.getReceivedMessages()[0].getSubject());
    }

    /**
     * An alert whose DTO status is SENT is not handled, so its row stays PENDING. The same alert
     * set to PENDING with an empty subject is marked FAILED straight away, leaves the queue empty
     * and sends nothing.
     */
    @Test
    void alertWithEmptySubjectIsMarkedFailedAndOnlyPendingAlertsAreHandled() throws Exception {
        SystemAlertHistoryDTO alert = alert("invoice@localhost", "");
        alert.setMailStatus(SystemAlertHistoryDTO.STATUS_SENT);
        AlertMailSender.sendAlertByMail(alert);
        assertEquals(SystemAlertHistoryDTO.STATUS_PENDING, status(alert.getID()));
        alert.setMailStatus(SystemAlertHistoryDTO.STATUS_PENDING);
        AlertMailSender.sendAlertByMail(alert);
        assertEquals(SystemAlertHistoryDTO.STATUS_FAILED, status(alert.getID()));
        assertTrue(AlertMailSender.getInstance().getAlertQueue().isEmpty());
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    /**
     * With no valid recipient the send fails, so the alert is marked FAILED, and a notice goes to
     * the notification list with the module name in its subject.
     */
    @Test
    void failedSendMarksAlertFailedAndNotifies() throws Exception {
        System.setProperty("mail.access.error.notification.list", "admin@localhost");
        SystemAlertHistoryDTO alert = alert("not-an-address", "Disk full");
        // -1 also drops the common BCC, so the alert has no recipient at all and not even
        // bcc@localhost receives it.
        alert.setAlertAccountID(-1);
        AlertMailSender.sendAlertByMail(alert);
        assertEquals(SystemAlertHistoryDTO.STATUS_FAILED, awaitStatus(alert.getID()));
        MimeMessage notice = greenMail.getReceivedMessages()[0];
        assertEquals("Mail access error: Mail Sending", notice.getSubject());
        assertEquals("admin@localhost", notice.getAllRecipients()[0].toString());
    }

    /**
     * Valid To, CC and common BCC give three copies, sent from the rate account for
     * MAIL_TYPE_RATE; the auth type with account -1 drops the BCC, leaving two copies, sent from
     * noreply.
     */
    @Test
    void sendMailTakesFromByMailTypeAndCommonBccUnlessAccountIsMinusOne() throws Exception {
        POP3SMTPProcessor processor = new POP3SMTPProcessor("Mail Sending");
        // The second entry fails the pattern and is dropped; the send does not fail because of it.
        SystemAlertHistoryDTO alert = alert("invoice@localhost, wrong address", "Rates");
        alert.setMailCCList("rate@localhost");
        alert.setMailType(POP3SMTPProcessor.MAIL_TYPE_RATE);
        assertEquals(200, processor.sendMail(alert).getStatus());
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(3, received.length);
        assertEquals(new InternetAddress("rate@localhost"), received[0].getFrom()[0]);

        greenMail.purgeEmailFromAllMailboxes();
        alert.setMailType(POP3SMTPProcessor.MAIL_TYPE_AUTH);
        alert.setAlertAccountID(-1);
        assertEquals(200, processor.sendMail(alert).getStatus());
        received = greenMail.getReceivedMessages();
        assertEquals(2, received.length);
        assertEquals(new InternetAddress("noreply@localhost"), received[0].getFrom()[0]);
    }

    /**
     * The stored bytes are written into an out/ folder that does not yet exist and are sent as a
     * part named after the file.
     */
    @Test
    void sendMailWritesAttachmentFromAlertBytes() throws Exception {
        SystemAlertHistoryDTO alert = alert("invoice@localhost", "Rates");
        alert.setMailAttachments(folder.resolve("out/rates.xls").toString());
        alert.setMailAttachmentBlob(new byte[]{1, 2, 3});
        assertEquals(200, new POP3SMTPProcessor("Mail Sending").sendMail(alert).getStatus());
        // Part 0 is the HTML body and part 1 is the attachment.
        Multipart multipart = (Multipart) greenMail.getReceivedMessages()[0].getContent();
        assertEquals("rates.xls", multipart.getBodyPart(1).getFileName());
        assertArrayEquals(new byte[]{1, 2, 3}, IOUtils.toByteArray(multipart.getBodyPart(1).getInputStream()));
    }

    /**
     * Checks the read path. bill.pdf is saved under folder as <sent seconds>_bill.pdf. rates.xls
     * keeps its name but is not saved, because invoice processing allows only pdf. A wrong
     * password gives 500.
     */
    @Test
    void unreadMailsComeBackWithTheFirstAllowedAttachment() throws Exception {
        POP3SMTPProcessor sender = new POP3SMTPProcessor("Mail Sending");
        sender.sendMail(alert("invoice@localhost", "No attachment"));
        for (String name : new String[]{"bill.pdf", "rates.xls"}) {
            SystemAlertHistoryDTO alert = alert("invoice@localhost", name);
            alert.setMailAttachments(folder.resolve("out/" + name).toString());
            alert.setMailAttachmentBlob(name.getBytes());
            sender.sendMail(alert);
        }
        // An attachment part with no file name, built by hand because sendMail attaches named
        // files.
        MimeBodyPart nameless = new MimeBodyPart();
        nameless.setText("no name");
        nameless.setDisposition(Part.ATTACHMENT);
        MimeMessage mail = GreenMailUtil.createTextEmail("invoice@localhost", "alert@localhost", "Nameless", "", greenMail.getSmtp().getServerSetup());
        mail.setContent(new MimeMultipart(nameless));
        GreenMailUtil.sendMimeMessage(mail);
        MailReadResponse response = createEmailProcessor(INVOICE_PROCESSING).getUnreadTopCountMails();
        assertEquals(200, response.getStatus());
        assertEquals(3, response.getEmailList().size());
        EmailCustomDTO bill = (EmailCustomDTO) response.getEmailList().get(0);
        assertEquals("bill.pdf", bill.getSubject());
        assertEquals("alert@localhost", bill.getFrom());
        // Jsoup has turned "<b>Body</b> of bill.pdf" into plain text.
        assertEquals("Body of bill.pdf", bill.getText().trim());
        // The file name is the sent time in seconds, an underscore and the attachment name.
        assertEquals(folder + "/" + bill.getReceivedTime() / 1000 + "_bill.pdf", bill.getFilePath());
        // The saved file holds the blob bytes, which were the name itself.
        assertEquals("bill.pdf", Files.readString(Path.of(bill.getFilePath())));
        EmailCustomDTO rates = (EmailCustomDTO) response.getEmailList().get(1);
        assertEquals("rates.xls", rates.getAttachmentName());
        // xls is not in the invoice list [pdf], so nothing is saved, though the name is kept.
        assertEquals("", rates.getFilePath());
        assertEquals("", ((EmailCustomDTO) response.getEmailList().get(2)).getFilePath());

        // Arguments in order: fetch count 10, attachment folder, extensions, module name, mailbox
        // login and a wrong password.
        POP3SMTPProcessor wrongLogin = new POP3SMTPProcessor(10, folder.toString(), List.of("pdf"), "Invoice Processing",
            "invoice@localhost", "wrong");
        assertEquals(500, wrongLogin.getUnreadTopCountMails().getStatus());
    }

    /** A pending alert from alert@localhost, with a row of its own in vbSystemAlertHistory. */
    static SystemAlertHistoryDTO alert(String to, String subject) throws Exception {
        // The row is inserted first, so the DTO carries the saID that updateMailStatus later
        // writes to.
        SystemAlertHistoryDTO alert = new SystemAlertHistoryDTO();
        try (Connection connection = DatabaseManager.getInstance().getConnection();
             PreparedStatement stmt = connection.prepareStatement("INSERT INTO vbSystemAlertHistory (saMailStatus) VALUES (0)",
                 Statement.RETURN_GENERATED_KEYS)) {
            stmt.executeUpdate();
            // The generated key is the new row's saID.
            ResultSet keys = stmt.getGeneratedKeys();
            keys.next();
            alert.setID(keys.getLong(1));
        }
        alert.setMailToList(to);
        alert.setMailSubject(subject);
        alert.setMailContent("<b>Body</b> of " + subject);
        return alert;
    }

    /**
     * Runs one update statement, binding the values to its ? placeholders in order, on a fresh
     * connection for each call.
     */
    static void sql(String statement, Object... values) throws Exception {
        try (Connection connection = DatabaseManager.getInstance().getConnection();
             PreparedStatement stmt = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            stmt.executeUpdate();
        }
    }

    /**
     * Reads saMailStatus; for an unknown id next() is false and getInt throws.
     */
    static int status(long alertId) throws Exception {
        try (Connection connection = DatabaseManager.getInstance().getConnection();
             PreparedStatement stmt = connection.prepareStatement("SELECT saMailStatus FROM vbSystemAlertHistory WHERE saID = ?")) {
            stmt.setLong(1, alertId);
            ResultSet resultSet = stmt.executeQuery();
            resultSet.next();
            return resultSet.getInt(1);
        }
    }

    /**
     * Polls every 100 ms for at most 100 rounds, about 10 s, and returns the last status read,
     * which is still PENDING if the row was never updated.
     */
    static int awaitStatus(long alertId) throws Exception {
        for (int i = 0; i < 100 && status(alertId) == SystemAlertHistoryDTO.STATUS_PENDING; i++) {
            Thread.sleep(100);
        }
        return status(alertId);
    }
}
