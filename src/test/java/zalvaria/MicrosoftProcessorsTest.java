package zalvaria;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

import standin.ExchangeServer;
import standin.GraphServer;

import systemalert.SystemAlertHistoryDTO;

import static org.junit.jupiter.api.Assertions.*;
import static zalvaria.EmailProcessorFactory.*;

/** Sending, reading and marking read through the factory with mailProcessingType 1 (EWS) and 2 (Graph), on the stand-ins in stubs/. */
class MicrosoftProcessorsTest {
    /**
     * System properties are JVM-wide, so without clearing them the next parameter run or any later
     * test would inherit this run's processing type and folder.
     */
    @AfterEach
    void clearSettings() {
        System.clearProperty("mailProcessingType");
        System.clearProperty("commonFilePath");
    }

    @ParameterizedTest
    @ValueSource(strings = {"1", "2"})
    void mailSentIsReadWithItsAttachmentThenMarkedRead(String mailProcessingType, @TempDir Path folder) throws Exception {
        // Port 0 lets the OS pick a free port, which getPort reads back for the URLs below.
        ExchangeServer exchange = new ExchangeServer(0);
        GraphServer graph = new GraphServer(0);
        System.setProperty("mailProcessingType", mailProcessingType);
        System.setProperty("commonFilePath", folder.toString());
        System.setProperty("mail.exchange.url", "http://127.0.0.1:" + exchange.getPort() + "/EWS/Exchange.asmx");
        System.setProperty("office365.graph.serviceRoot", "http://127.0.0.1:" + graph.getPort() + "/v1.0");

        SystemAlertHistoryDTO alert = new SystemAlertHistoryDTO();
        alert.setMailToList("invoice@localhost; wrong address");
        alert.setMailSubject("Bill & rates");
        alert.setMailContent("<b>Bill</b> attached");
        alert.setMailAttachments(folder.resolve("out/bill.pdf").toString());
        alert.setMailAttachmentBlob(new byte[]{1, 2, 3});
        EmailProcessor sender = createEmailProcessor(MAIL_SEND);
        assertEquals(200, sender.sendMail(alert).getStatus());

        EmailProcessor reader = createEmailProcessor(INVOICE_PROCESSING);
        MailReadResponse response = reader.getUnreadTopCountMails();
        assertEquals(200, response.getStatus());
        assertEquals(1, response.getEmailList().size());
        EmailCustomDTO mail = (EmailCustomDTO) response.getEmailList().get(0);
        assertEquals("Bill & rates", mail.getSubject());
        assertEquals("alert@localhost", mail.getFrom());
        assertEquals("Bill attached", mail.getText());
        assertEquals("bill.pdf", mail.getAttachmentName());
        // The expected file name is the common folder, then the received time in whole seconds, an
        // underscore and the attachment name: a receivedTime of 5000 ms gives folder/5_bill.pdf.
        assertEquals(folder + "/" + mail.getReceivedTime() / 1000 + "_bill.pdf", mail.getFilePath());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(Path.of(mail.getFilePath())));

        reader.updateReadStatus(mail.getMessageId());
        assertTrue(reader.getUnreadTopCountMails().getEmailList().isEmpty());

        exchange.stop();
        graph.stop();
        // With both servers stopped, the read is expected to report 500 and the send 409; this
        // comes after the mark-read step so the earlier calls still reach a server.
        assertEquals(500, reader.getUnreadTopCountMails().getStatus());
        assertEquals(409, sender.sendMail(alert).getStatus());
    }
}
