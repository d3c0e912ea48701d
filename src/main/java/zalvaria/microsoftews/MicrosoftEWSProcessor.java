/*
 * Implements the EmailProcessor calls for one Exchange mailbox through the EWS Java API. The
 * constructor stores the module settings in the base class and points one ExchangeService at the
 * server URL with username, password and domain credentials; all three operations then reuse that
 * service. A read finds unread Inbox items up to the fetch count, saves the first allowed file
 * attachment of each under the attachment directory and turns each HTML body into plain text. The
 * item id it returns is what updateReadStatus binds to. A send builds an HTML message from an
 * alert and takes its recipients through the base class's address filter.
 */
package zalvaria.microsoftews;

import zalvaria.EmailProcessor;
import zalvaria.EmailProcessorUtils;
import zalvaria.MailReadResponse;
import zalvaria.MailSendResponse;

import java.io.File;
import java.net.URI;
import java.util.List;

import javax.mail.internet.InternetAddress;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;

import systemalert.SystemAlertHistoryDTO;

/**
 * Reads, marks read and sends the mails of one Exchange mailbox through Exchange Web Services.
 */
public class MicrosoftEWSProcessor extends EmailProcessor {
    /**
     * Fixed to the Exchange 2010 SP2 schema; every method of this processor uses this one
     * instance.
     */
    private final ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
    /**
     * Mailbox address: its Inbox is searched on read, and it is the From address on send.
     */
    private final String email;

    /**
     * filePath is the attachment directory; purposeOfUse names the module, e.g. in the subject of
     * access-error notices.
     */
    public MicrosoftEWSProcessor(String url, String username, String password, String domain, String email,
                                 int emailCountToFetch, String filePath, List<String> allowedExtensions,
                                 String purposeOfUse) {
        setEmailCountToFetch(emailCountToFetch);
        setDirToSaveAttachment(filePath);
        setAllowedExtensions(allowedExtensions);
        setPurposeOfUse(purposeOfUse);
        this.email = email;
        try {
            service.setCredentials(new WebCredentials(username, password, domain));
            // A malformed url throws URISyntaxException here, which the catch below logs.
            service.setUrl(new URI(url));
        } catch (Exception e) {
            // Later calls then fail inside their own catch blocks.
            logger.error("Exception: ", e);
        }
    }

    @Override
    public MailReadResponse getUnreadTopCountMails() {
        // Starts as success and is replaced by 500 in the catch; an empty Inbox returns it with no
        // mails.
        MailReadResponse mailReadResponse = new MailReadResponse(200, "Successfully fetched mailbox");
        try {
            FindItemsResults<Item> results = service.findItems(new FolderId(WellKnownFolderName.Inbox, new Mailbox(email)),
                new SearchFilter.IsEqualTo(EmailMessageSchema.IsRead, false), new ItemView(getEmailCountToFetch()));
            // Skips the property load when nothing is unread.
            if (results.getItems().isEmpty()) {
                return mailReadResponse;
            }
            // Loads subject, body, sender and attachment list for all found items in one request,
            // before any of them is read.
            service.loadPropertiesForItems(results, PropertySet.FirstClassProperties);
            for (Item item : results.getItems()) {
                // A non-mail item would throw a ClassCastException here and turn the whole read
                // into a 500.
                EmailMessage emailMessage = (EmailMessage) item;
                // The sent time, in epoch ms, fills the DTO's receivedTime and, in seconds, the
                // file name prefix.
                long emailReceivedTime = emailMessage.getDateTimeSent().getTime();
                // Both stay empty when there is no file attachment; attachmentName keeps the last
                // file name checked even when none is allowed.
                String attachmentName = "";
                String filePath = "";
                for (Attachment attachment : emailMessage.getAttachments()) {
                    // Item attachments, such as attached mails, are skipped.
                    if (!(attachment instanceof FileAttachment)) {
                        continue;
                    }
                    // getName drops any folder part, so a/b/x.pdf is saved as x.pdf; defaultString
                    // turns a null name into "".
                    attachmentName = StringUtils.defaultString(FilenameUtils.getName(attachment.getName()));
                    // Null when the extension is not allowed, e.g. rates.xls against [pdf]; the
                    // loop then tries the next attachment.
                    String path = getAttachmentFilePath(emailReceivedTime, attachmentName);
                    if (path != null) {
                        ((FileAttachment) attachment).load(path);
                        filePath = path;
                        // Only the first allowed attachment is saved; any later ones are ignored.
                        break;
                    }
                }
                // The DTO id is the EWS unique id String that updateReadStatus expects back.
                mailReadResponse.getEmailList().add(getEmailDtoCustom(
                    emailMessage.getId().getUniqueId(),
                    emailMessage.getSubject(),
                    emailMessage.getFrom().getAddress(),
                    Jsoup.parse(MessageBody.getStringFromMessageBody(emailMessage.getBody())).text(),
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
     * @param messageID the EWS item id, a String, from getUnreadTopCountMails().
     */
    @Override
    public void updateReadStatus(Object messageID) {
        // Binds the item by id, sets IsRead and saves it, letting EWS resolve any version
        // conflict; a failure is only logged, so the caller gets no signal.
        try {
            // A non-String id throws ClassCastException, which the catch logs.
            EmailMessage emailMessage = EmailMessage.bind(service, new ItemId((String) messageID));
            emailMessage.setIsRead(true);
            emailMessage.update(ConflictResolutionMode.AutoResolve);
        } catch (Exception exception) {
            logger.error("Exception:", exception);
        }
    }

    @Override
    public MailSendResponse sendMail(SystemAlertHistoryDTO alertHistoryDTO) {
        logger.debug("Sending email to " + alertHistoryDTO.getMailToList());
        try {
            EmailMessage message = new EmailMessage(service);
            message.setFrom(new EmailAddress(email));
            // getInternetAddressList drops invalid entries, e.g. "invoice@localhost, wrong
            // address" gives one To recipient.
            addRecipients(message.getToRecipients(), getInternetAddressList(alertHistoryDTO.getMailToList()));
            // CC is optional: a null or empty list adds no recipient.
            if (alertHistoryDTO.getMailCCList() != null && !alertHistoryDTO.getMailCCList().isEmpty()) {
                addRecipients(message.getCcRecipients(), getInternetAddressList(alertHistoryDTO.getMailCCList()));
            }
            // Adds the common BCC list unless the alert account ID is -1.
            addRecipients(message.getBccRecipients(), getCommonBccAddressList(alertHistoryDTO));
            message.setSubject(alertHistoryDTO.getMailSubject());
            message.setBody(new MessageBody(BodyType.HTML, alertHistoryDTO.getMailContent()));
            if (alertHistoryDTO.getMailAttachments() != null && !alertHistoryDTO.getMailAttachments().isEmpty()) {
                // Writes any stored blob to the path before the file is attached.
                EmailProcessorUtils.saveFileFromBlobIfBlobDataPresent(alertHistoryDTO);
                // The attachment takes the last part of the path as its name, e.g. rates.xls for
                // .../out/rates.xls.
                message.getAttachments().addFileAttachment(new File(alertHistoryDTO.getMailAttachments()).getName(),
                    alertHistoryDTO.getMailAttachments());
            }
            message.send();
        } catch (Exception e) {
            logger.error("Exception, ", e);
            // Any failure, from an address error to a server error, is reported as 409 with the
            // exception text.
            return new MailSendResponse(409, "Error occurred to connect mail server:" + e.getMessage());
        }
        return new MailSendResponse(200, "Mail sent successfully.");
    }

    /**
     * Copies only the bare address strings, leaving out any personal name.
     */
    private static void addRecipients(EmailAddressCollection recipients, InternetAddress[] addresses) {
        for (InternetAddress address : addresses) {
            recipients.add(address.getAddress());
        }
    }
}
