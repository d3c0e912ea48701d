/*
 * Implements the EmailProcessor calls for one mailbox through the Microsoft Graph SDK, signing in
 * as an application with tenant, client id and client secret. The constructor builds one
 * GraphServiceClient with the .default scope and the configured service root, and every request
 * addresses the mailbox as users(userID). A read lists unread inbox messages up to the fetch
 * count, with attachments expanded in the same request. It writes the first allowed file
 * attachment's bytes under the attachment directory and returns plain-text bodies, and the message
 * id it returns is what updateReadStatus patches. A send builds an HTML message from an alert and
 * posts it to the user's sendMail action.
 */
package zalvaria.microsoftgraph;

import zalvaria.EmailProcessor;
import zalvaria.EmailProcessorUtils;
import zalvaria.MailReadResponse;
import zalvaria.MailSendResponse;

import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.UserSendMailParameterSet;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.GraphServiceClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.InternetAddress;

import okhttp3.Request;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;

import systemalert.SystemAlertHistoryDTO;

import util.ConfigurationProperties;

/**
 * Reads, marks read and sends the mails of one mailbox through Microsoft Graph, signing in with a
 * client secret. The service root comes from the "office365.graph.serviceRoot" setting.
 */
public class MicrosoftGraphProcessor extends EmailProcessor {
    /**
     * Not final, because the constructor assigns it inside a try.
     */
    private GraphServiceClient<Request> graphClient;
    /**
     * The mailbox owner passed to users(...) in every request.
     */
    private final String userID;

    public MicrosoftGraphProcessor(String tenantId, String clientId, String clientSecret, String userID,
                                   int emailCountToFetch, String filePath, List<String> allowedExtensions,
                                   String purposeOfUse) {
        setEmailCountToFetch(emailCountToFetch);
        setDirToSaveAttachment(filePath);
        setAllowedExtensions(allowedExtensions);
        setPurposeOfUse(purposeOfUse);
        this.userID = userID;
        try {
            // The .default scope requests the application permissions already granted to the
            // client id.
            TokenCredentialAuthProvider authProvider = new TokenCredentialAuthProvider(
                Collections.singletonList("https://graph.microsoft.com/.default"),
                new ClientSecretCredentialBuilder().tenantId(tenantId).clientId(clientId).clientSecret(clientSecret).build());
            graphClient = GraphServiceClient.builder().authenticationProvider(authProvider).buildClient();
            // Read from configuration.properties, or from a system property of the same name, each
            // time a processor is built.
            graphClient.setServiceRoot(ConfigurationProperties.getInstance().getValue("office365.graph.serviceRoot"));
        } catch (Exception e) {
            // graphClient stays null, so later calls fail inside their own catch blocks.
            logger.error("Exception: ", e);
        }
    }

    @Override
    public MailReadResponse getUnreadTopCountMails() {
        MailReadResponse mailReadResponse = new MailReadResponse(200, "Successfully fetched mailbox");
        try {
            List<Message> messages = graphClient.users(userID).mailFolders("inbox").messages().buildRequest()
                .filter("isRead eq false").top(getEmailCountToFetch()).expand("attachments").get().getCurrentPage();
            for (Message message : messages) {
                // sentDateTime, in epoch ms, fills receivedTime and, in seconds, the prefix of the
                // saved file name.
                long emailReceivedTime = message.sentDateTime.toInstant().toEpochMilli();
                String attachmentName = "";
                String filePath = "";
                // Only the expanded first page of attachments is scanned.
                for (Attachment attachment : message.attachments.getCurrentPage()) {
                    // Item and reference attachments are skipped.
                    if (!(attachment instanceof FileAttachment)) {
                        continue;
                    }
                    // getName drops any folder part of the name, and defaultString turns null into
                    // "".
                    attachmentName = StringUtils.defaultString(FilenameUtils.getName(attachment.name));
                    // Null when the extension is not allowed; the loop then tries the next
                    // attachment.
                    String path = getAttachmentFilePath(emailReceivedTime, attachmentName);
                    if (path != null) {
                        // contentBytes holds the file content from the expanded list; missing
                        // parent folders are created.
                        FileUtils.writeByteArrayToFile(new File(path), ((FileAttachment) attachment).contentBytes);
                        filePath = path;
                        // Only the first allowed attachment is saved.
                        break;
                    }
                }
                // The DTO id is the Graph message id String that updateReadStatus expects back.
                mailReadResponse.getEmailList().add(getEmailDtoCustom(
                    message.id,
                    message.subject,
                    message.from.emailAddress.address,
                    Jsoup.parse(message.body.content).text(),
                    emailReceivedTime,
                    attachmentName,
                    filePath));
            }
        } catch (Exception exception) {
            logger.error("Exception:", exception);
            mailReadResponse.setStatus(500);
            mailReadResponse.setMessage(exception.getMessage());
            // Mails gathered before the failure are dropped, so a 500 reply carries no partial
            // list.
            mailReadResponse.getEmailList().clear();
        }
        return mailReadResponse;
    }

    /**
     * @param messageID the Graph message id, a String, from getUnreadTopCountMails().
     */
    @Override
    public void updateReadStatus(Object messageID) {
        // Sends a PATCH with only isRead set, so the other properties are left unchanged; a
        // failure, including a non-String id, is only logged.
        try {
            Message message = new Message();
            message.isRead = true;
            graphClient.users(userID).messages((String) messageID).buildRequest().patch(message);
        } catch (Exception exception) {
            logger.error("Exception:", exception);
        }
    }

    @Override
    public MailSendResponse sendMail(SystemAlertHistoryDTO alertHistoryDTO) {
        logger.debug("Sending email to " + alertHistoryDTO.getMailToList());
        try {
            Message message = new Message();
            message.subject = alertHistoryDTO.getMailSubject();
            message.body = new ItemBody();
            message.body.contentType = BodyType.HTML;
            message.body.content = alertHistoryDTO.getMailContent();
            // getInternetAddressList drops any entry that fails its pattern.
            message.toRecipients = getRecipients(getInternetAddressList(alertHistoryDTO.getMailToList()));
            if (alertHistoryDTO.getMailCCList() != null && !alertHistoryDTO.getMailCCList().isEmpty()) {
                message.ccRecipients = getRecipients(getInternetAddressList(alertHistoryDTO.getMailCCList()));
            }
            // Adds the common BCC list unless the alert account ID is -1.
            message.bccRecipients = getRecipients(getCommonBccAddressList(alertHistoryDTO));
            if (alertHistoryDTO.getMailAttachments() != null && !alertHistoryDTO.getMailAttachments().isEmpty()) {
                // Writes any stored blob to the path before the file is read below.
                EmailProcessorUtils.saveFileFromBlobIfBlobDataPresent(alertHistoryDTO);
                File file = new File(alertHistoryDTO.getMailAttachments());
                FileAttachment attachment = new FileAttachment();
                // The @odata.type tells Graph that this JSON attachment is a file attachment.
                attachment.oDataType = "#microsoft.graph.fileAttachment";
                attachment.name = file.getName();
                // The whole file is read into memory and sent inline in the request.
                attachment.contentBytes = FileUtils.readFileToByteArray(file);
                // Graph expects a collection page here; the null next-page builder marks it as the
                // only page.
                message.attachments = new AttachmentCollectionPage(Collections.singletonList(attachment), null);
            }
            // One POST to the user's sendMail action sends the built message.
            graphClient.users(userID).sendMail(UserSendMailParameterSet.newBuilder().withMessage(message).build())
                .buildRequest().post();
        } catch (Exception e) {
            logger.error("Exception, ", e);
            // Any failure, the null client included, is reported as 409 with the exception text.
            return new MailSendResponse(409, "Error occurred to connect mail server:" + e.getMessage());
        }
        return new MailSendResponse(200, "Mail sent successfully.");
    }

    /**
     * Wraps bare addresses as Graph recipients and leaves display names unset.
     */
    private static List<Recipient> getRecipients(InternetAddress[] addresses) {
        List<Recipient> recipients = new ArrayList<>();
        for (InternetAddress address : addresses) {
            Recipient recipient = new Recipient();
            recipient.emailAddress = new EmailAddress();
            recipient.emailAddress.address = address.getAddress();
            recipients.add(recipient);
        }
        return recipients;
    }
}
