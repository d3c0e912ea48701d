package zalvaria.pop3smtp;

import zalvaria.EmailCustomDTO;
import zalvaria.EmailProcessor;
import zalvaria.EmailProcessorUtils;
import zalvaria.MailReadResponse;
import zalvaria.MailSendResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.FlagTerm;
import javax.mail.search.SearchTerm;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jsoup.Jsoup;

import systemalert.SystemAlertHistoryDTO;

/**
 * This class, POP3SMTPProcessor, is responsible for handling email operations.
 * It provides functionalities for reading emails from a mailbox using the POP3
 * protocol, retrieving attachments, extracting the content of the emails, and
 * sending emails over SMTP.
 *
 */

public class POP3SMTPProcessor extends EmailProcessor {
    /**
     * The JavaMail session used for connecting to the POP3 server.
     */

    private Session session;
    String sender;
    private Store store;
    private Folder inbox;
    /**
     * Keyed by the MAIL_TYPE_ constants. A purpose gets an entry only when its address column is
     * non-empty, so lookups for other types return null.
     */
    private Map<Integer, Session> sessionList = new HashMap<>();

    /**
     * These values must match SystemAlertHistoryDTO.getMailType(), both as sessionList keys and as
     * sendMail switch cases.
     */
    public static final int MAIL_TYPE_AlERT = 0;
    public static final int MAIL_TYPE_RATE = 1;
    public static final int MAIL_TYPE_INVOICE = 2;
    public static final int MAIL_TYPE_AUTH = 3;

    MailServerInformationDTO mailServerDTO = null;

    /**
     * Builds one authenticated SMTP session per configured sender. Failures are only logged, so
     * the object can exist with mailServerDTO null or sessionList empty.
     */
    public POP3SMTPProcessor(String purposeOfUse) {
        setPurposeOfUse(purposeOfUse);

        try {
            mailServerDTO = new MailServerInformationDAO().getEmailServerInfo();

            if (mailServerDTO == null) {
                String msg = "Could not get mail server information.";
                logger.error(msg);
                throw new Exception(msg);
            }
            if (mailServerDTO.getAlertEmailAddress() != null && !mailServerDTO.getAlertEmailAddress().isEmpty()) {
                Authenticator authenticator = new Authenticator(mailServerDTO.getAlertEmailAddress(), mailServerDTO.getAlertEmailPass());
                Session session = getSession(authenticator, mailServerDTO);
                sessionList.put(MAIL_TYPE_AlERT, session);
            }

            if (mailServerDTO.getRateEmailAddress() != null && !mailServerDTO.getRateEmailAddress().isEmpty()) {
                Authenticator authenticator = new Authenticator(mailServerDTO.getRateEmailAddress(), mailServerDTO.getRateEmailPass());
                Session session = getSession(authenticator, mailServerDTO);
                sessionList.put(MAIL_TYPE_RATE, session);
            }

            if (mailServerDTO.getInvoiceEmailAddress() != null && !mailServerDTO.getInvoiceEmailAddress().isEmpty()) {
                Authenticator authenticator = new Authenticator(mailServerDTO.getInvoiceEmailAddress(), mailServerDTO.getInvoiceEmailPass());
                Session session = getSession(authenticator, mailServerDTO);
                sessionList.put(MAIL_TYPE_INVOICE, session);
            }

            // The AUTH session logs in as authEmailAddress, while sendMail sets From to
            // fromAddress for this type.
            if (mailServerDTO.getAuthEmailAddress() != null && !mailServerDTO.getAuthEmailAddress().isEmpty()) {
                Authenticator authenticator = new Authenticator(mailServerDTO.getAuthEmailAddress(), mailServerDTO.getAuthEmailPass());
                Session session = getSession(authenticator, mailServerDTO);
                sessionList.put(MAIL_TYPE_AUTH, session);
            }

        } catch (Exception ex) {
            logger.error("error while mail session starting", ex);
        }
    }

    @NotNull
    private Session getSession(Authenticator authenticator, MailServerInformationDTO mailServerDTO) {
        Properties properties = new Properties(System.getProperties());
        // The submitter is the login user of this authenticator.
        properties.setProperty("mail.smtp.submitter", authenticator.getPasswordAuthentication().getUserName());
        properties.setProperty("mail.smtp.auth", "true");
        properties.setProperty("mail.smtp.host", mailServerDTO.getMailServer());
        properties.setProperty("mail.smtp.port", mailServerDTO.getMailServerPort());
        if (mailServerDTO.isTlsRequired()) {
            properties.setProperty("mail.smtp.starttls.enable", "true");
        }

        Session session = Session.getInstance(properties, authenticator);
        session.setDebug(false);
        return session;
    }

    /**
     * Constructor for the POP3SMTPProcessor class.
     *
     * @param emailCountToFetch  The number of emails to fetch from the mailbox.
     * @param filePath           The file path where email attachments will be saved.
     * @param allowedExtensions  List of allowed extensions for email attachments
     *                           (e.g., "pdf", "doc", "jpg").
     * @param purposeOfUse       The purpose for which the POP3SMTPProcessor is being used.
     * @param authMail           The email address used for authentication.
     * @param authMailPassword   The password used for authentication.
     */
    public POP3SMTPProcessor(int emailCountToFetch, String filePath, List<String> allowedExtensions, String purposeOfUse,
                             String authMail, String authMailPassword) {
        setEmailCountToFetch(emailCountToFetch);
        setDirToSaveAttachment(filePath);
        setAllowedExtensions(allowedExtensions);
        setPurposeOfUse(purposeOfUse);

        try {
            MailServerInformationDTO mailServerDTO = new MailServerInformationDAO().getEmailServerInfo();

            if (mailServerDTO == null) {
                String msg = "Could not get mail server information.";
                logger.error(msg);
                throw new Exception(msg);
            }
            // The POP3 login uses the supplied credentials; only the host and the incoming port
            // come from the database.
            Authenticator authenticator = new Authenticator(authMail, authMailPassword);

            // Setting POP3 properties
            Properties properties = System.getProperties();
            properties.setProperty("mail.store.protocol", "pop3");
            properties.setProperty("mail.pop3.host", mailServerDTO.getMailServer());
            properties.setProperty("mail.pop3.port", String.valueOf(mailServerDTO.getMailServerIncomingPort()));
            properties.setProperty("mail.pop3.auth", "true");
            // Wraps the POP3 connection in SSL from the start rather than upgrading with STARTTLS,
            // so the incoming port must be the server's SSL POP3 port.
            properties.setProperty("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");

            session = Session.getInstance(properties, authenticator);
            session.setDebug(false);
        } catch (Exception e) {
            // If this fails, session stays null and later reads fail inside their own catch
            // blocks: getUnreadEmails returns status 500 and updateReadStatus only logs.
            logger.error("Exception: ", e);
        }
    }

    /**
     * Retrieves the text content from a Message object.
     *
     * @param message The Message object from which to extract the text content.
     * @return A String containing the text content of the Message.
     * @throws MessagingException If An error occurs while retrieving the content from the Message.
     * @throws IOException        If An I/O error occurs while reading the content.
     */
    private static String getTextFromMessage(Message message) throws MessagingException, IOException {
        // Types other than text/plain and multipart, including top-level text/html, yield an empty
        // string.
        String result = "";
        if (message.isMimeType("text/plain")) {
            result = message.getContent().toString();
        } else if (message.isMimeType("multipart/*")) {
            MimeMultipart mimeMultipart = (MimeMultipart) message.getContent();
            result = getTextFromMimeMultipart(mimeMultipart);
        }
        return result;
    }

    /**
     * Retrieves the text content from a MimeMultipart object.
     *
     * @param mimeMultipart The MimeMultipart object containing the multipart content.
     * @return A String containing the text content of the MimeMultipart.
     * @throws MessagingException If An error occurs while retrieving the content from the MimeMultipart.
     * @throws IOException        If An I/O error occurs while reading the content.
     */
    private static String getTextFromMimeMultipart(
            MimeMultipart mimeMultipart) throws MessagingException, IOException {
        StringBuilder result = new StringBuilder();
        // Stops at the first text/plain part, so later parts are dropped while HTML parts seen
        // before it are kept. Example: an alternative of plain then HTML gives "\n" plus the plain
        // text only.
        for (int i = 0; i < mimeMultipart.getCount(); i++) {
            BodyPart bodyPart = mimeMultipart.getBodyPart(i);
            if (bodyPart.isMimeType("text/plain")) {
                result.append("\n").append(bodyPart.getContent());
                break;
            } else if (bodyPart.isMimeType("text/html")) {
                String html = (String) bodyPart.getContent();
                result.append("\n").append(Jsoup.parse(html).text());
            } else if (bodyPart.getContent() instanceof MimeMultipart) {
                result.append(getTextFromMimeMultipart((MimeMultipart) bodyPart.getContent()));
            }
        }
        return result.toString();
    }

    /**
     * Retrieves a specified number of unread emails from the mailbox and extracts
     * their content and attachments.
     *
     * @return A MailReadResponse object containing the status of the email retrieval
     * operation and the list of EmailCustomDTO objects representing the fetched emails.
     */
    @Override
    public MailReadResponse getUnreadTopCountMails() {
        MailReadResponse mailReadResponse = getUnreadEmails();
        List<Object> emailCustomDTOS = new ArrayList<>();
        EmailCustomDTO emailCustomDTO;

        try {
            if (mailReadResponse.getStatus() != 200) {
                return mailReadResponse;
            }
            for (Object emailObject : mailReadResponse.getEmailList()) {
                try {
                    Message emailMessage = (Message) emailObject;

                    // The sent date, in epoch milliseconds, both names the saved file and is
                    // returned as the received time. A message without one throws and fails the
                    // batch.
                    long emailReceivedTime = emailMessage.getSentDate().getTime();

                    String contentType = emailMessage.getContentType();
                    // Single-part mails are marked seen here and left out of the result. Multipart
                    // ones are only marked by updateReadStatus.
                    if (!contentType.contains("multipart")) {
                        logger.debug("Mail is not multipart. Can't have any attachments");
                        emailMessage.setFlag(Flags.Flag.SEEN, true);
                        continue;
                    }
                    Address[] fromAddress = emailMessage.getFrom();
                    // Only the first From address is used.
                    String intecEmail = ((InternetAddress) fromAddress[0]).getAddress();

                    String subject = emailMessage.getSubject();

                    Multipart multiPart = (Multipart) emailMessage.getContent();
                    // An empty filePath, not attachmentName, shows that nothing was saved.
                    // attachmentName keeps the last attachment name seen even when it was
                    // rejected.
                    String attachmentName = "";
                    String filePath = "";
                    boolean isAttachmentFound = false;
                    // Saves at most one file: the first attachment whose lowercased extension is
                    // in allowedExtensions. Entries must be lowercase and without the dot, such as
                    // "pdf".
                    for (int partCount = 0; partCount < multiPart.getCount(); partCount++) {
                        MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(partCount);
                        if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
                            // FilenameUtils.getName drops any directory part of the
                            // sender-supplied name, so the file lands directly in the attachment
                            // directory.
                            attachmentName = StringUtils.defaultString(FilenameUtils.getName(part.getFileName()));
                            String extension = Objects.requireNonNull(FilenameUtils.getExtension(attachmentName)).toLowerCase();
                            if (getAllowedExtensions().contains(extension)) {
                                try {
                                    attachmentName = FilenameUtils.getName(part.getFileName());
                                    extension = Objects.requireNonNull(FilenameUtils.getExtension(attachmentName)).toLowerCase();
                                    if (!getAllowedExtensions().contains(extension)) {
                                        logger.info("attachment  extension {} not matching with allowed extensions {} ", extension, getAllowedExtensions());
                                        continue;
                                    }
                                } catch (Exception e) {
                                    logger.error("Filename error " + e);
                                    continue;
                                }
                                // The prefix is the sent time in whole seconds. Example:
                                // 1234567890123 ms and "bill.pdf" give
                                // "<dir>/1234567890_bill.pdf". Two messages sent in the same
                                // second with the same name share one path.
                                filePath = getDirToSaveAttachment() + File.separator + emailReceivedTime / 1000 + "_" + attachmentName;
                                part.saveFile(filePath);
                                isAttachmentFound = true;
                                //saving only one attachment now
                                break;
                            } else {
                                logger.info("attachment  extension {} not matching with allowed extensions {} ", extension, getAllowedExtensions());
                            }
                        }
                    }

                    logger.info("is File attachment found: {}", isAttachmentFound);
                    emailCustomDTO = getEmailDtoCustom(
                            emailMessage.getMessageNumber(),
                            subject,
                            intecEmail,
                            getTextFromMessage(emailMessage),
                            emailReceivedTime,
                            attachmentName,
                            filePath);
                    emailCustomDTOS.add(emailCustomDTO);
                } catch (Exception exception) {
                    logger.debug("Exception:", exception);
                    mailReadResponse.setStatus(500);
                    mailReadResponse.setMessage(exception.getMessage());
                    return mailReadResponse;
                }
            }
        } catch (Exception exception) {
            logger.error("Exception:", exception);
            mailReadResponse.setStatus(500);
            mailReadResponse.setMessage(exception.getMessage());
            return mailReadResponse;
        } finally {
            // Runs on success and on every error return, after all content has been read, because
            // message content is fetched from the open folder.
            if (inbox != null && inbox.isOpen()) {
                try {
                    inbox.close();
                    logger.debug("inboxFolder.close() successful");
                } catch (Exception e) {
                    logger.error("inboxFolder.close() error, ", e);
                }
            }
            if (store != null && store.isConnected()) {
                try {
                    store.close();
                    logger.debug("store.close() successful");
                } catch (Exception e) {
                    logger.error("store.close() error,", e);
                }
            }

        }
        // The raw Message list is replaced with the EmailCustomDTO list only on full success.
        mailReadResponse.setEmailList(emailCustomDTOS);
        return mailReadResponse;
    }

    /**
     * Retrieves a specified number of unread emails from the mailbox using the POP3 protocol.
     *
     * @return A MailReadResponse object containing the status of the fetch operation
     * and the list of unread emails (as Message objects) fetched from the mailbox.
     */
    private MailReadResponse getUnreadEmails() {
        // Leaves store and inbox open in the fields for the caller, which must close them after
        // reading message content.
        MailReadResponse mailReadResponse = new MailReadResponse(200, "Successfully fetched mailbox");
        try {
            // Get the store object and connect with the store
            store = session.getStore("pop3");
            logger.debug("Connecting to store");
            store.connect();
            logger.debug("Store is connected to inbox");
            // Get a reference to your folder
            inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_WRITE);
            // We will use the search API to retrieve a list of new (unread) messages
            SearchTerm searchTerm = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
            Message[] unreadMessages = inbox.search(searchTerm);
            // Takes the first N unread messages in search order. Example: 5 requested with 12
            // unread gives 5; a count of 0 or less gives none.
            int count = Math.min(getEmailCountToFetch(), unreadMessages.length);
            for (int i = 0; i < count; i++) {
                Message message = unreadMessages[i];
                mailReadResponse.getEmailList().add(message);
            }
            return mailReadResponse;
        } catch (Exception exception) {
            logger.error("Exception:", exception);
            mailReadResponse.setStatus(500);
            mailReadResponse.setMessage(exception.getMessage());
            return mailReadResponse;
        }
    }

    /**
     * Updates the read status of an email message identified by its messageID.
     *
     * @param messageID The ID of the email message whose read status needs to be updated.
     *                  This should be an Integer representing the message ID.
     */
    @Override
    public void updateReadStatus(Object messageID) {
        try {
            store = session.getStore("pop3");
            logger.debug("Connecting to store");
            store.connect();
            logger.debug("Store is connected to inbox");
            // Get a reference to your folder
            inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_WRITE);
            // messageID must be the Integer from getMessageNumber(); any other type fails the cast
            // and is only logged.
            Message message = inbox.getMessage((Integer) messageID);
            message.setFlag(Flags.Flag.SEEN, true);
            inbox.close(true);
            store.close();
        } catch (Exception exception) {
            logger.error("Exception:", exception);
            try {
                if (inbox != null && inbox.isOpen()) {
                    inbox.close(false);
                }
                if (store != null && store.isConnected()) {
                    store.close();
                }
            } catch (Exception e) {
                logger.error("inbox or store close error, ", e);
            }
        }
    }

    /**
     * Sends an email message using the provided SystemAlertHistoryDTO.
     *
     * @param alertHistoryDTO The SystemAlertHistoryDTO containing the details of the email to be sent.
     * @return A MailSendResponse indicating the status and message of the email sending operation.
     */
    @Override
    public MailSendResponse sendMail(SystemAlertHistoryDTO alertHistoryDTO) {
        logger.debug("Sending email to " + alertHistoryDTO.getMailToList());

        try {
            // The session and the From address both follow getMailType(). A type outside the four
            // constants leaves From unset, and a type without a configured address gets no session
            // from the map.
            MimeMessage message = new MimeMessage(sessionList.get(alertHistoryDTO.getMailType()));
            switch (alertHistoryDTO.getMailType()) {
                case MAIL_TYPE_AlERT:
                    message.setFrom(new InternetAddress(mailServerDTO.getAlertEmailAddress()));
                    break;
                case MAIL_TYPE_RATE:
                    message.setFrom(new InternetAddress(mailServerDTO.getRateEmailAddress()));
                    break;
                case MAIL_TYPE_INVOICE:
                    message.setFrom(new InternetAddress(mailServerDTO.getInvoiceEmailAddress()));
                    break;
                case MAIL_TYPE_AUTH:
                    message.setFrom(new InternetAddress(mailServerDTO.getFromAddress()));
                    break;
            }
            logger.debug("mailType:{} from:{}", alertHistoryDTO.getMailType(), message.getFrom());

            // To get the array of addresses
            InternetAddress[] address = getInternetAddressList(alertHistoryDTO.getMailToList());

            message.setRecipients(Message.RecipientType.TO, address);

            if (alertHistoryDTO.getMailCCList() != null && !alertHistoryDTO.getMailCCList().isEmpty()) {
                InternetAddress[] ccAddress = getInternetAddressList(alertHistoryDTO.getMailCCList());
                message.addRecipients(Message.RecipientType.CC, ccAddress);
            }

            // The common BCC goes to every mail except those whose alert account ID is -1.
            InternetAddress[] bccAddress = getCommonBccAddressList(alertHistoryDTO);
            message.addRecipients(Message.RecipientType.BCC, bccAddress);

            message.setSubject(alertHistoryDTO.getMailSubject());
            // mailAttachments holds one file path, not a list, so at most one attachment is sent.
            if (alertHistoryDTO.getMailAttachments() != null && !alertHistoryDTO.getMailAttachments().isEmpty()) {
                // Must stay ahead of the FileDataSource below, which reads the file at that path.
                EmailProcessorUtils.saveFileFromBlobIfBlobDataPresent(alertHistoryDTO);
                BodyPart messageBodyPart = new MimeBodyPart();
                // Now set the actual message
                messageBodyPart.setContent(alertHistoryDTO.getMailContent(), "text/html");
                // Create another object to add another content
                BodyPart attachmentBodyPart = new MimeBodyPart();
                // The attachment name is the last path segment, split on this platform's
                // separator. Example: "/data/out/inv.pdf" on Unix gives "inv.pdf".
                String[] filename = alertHistoryDTO.getMailAttachments().split(Pattern.quote(File.separator));
                DataSource source = new FileDataSource(alertHistoryDTO.getMailAttachments());
                attachmentBodyPart.setDataHandler(new DataHandler(source));
                attachmentBodyPart.setFileName(filename[filename.length - 1]);
                // Create a Multipart related (interface used to hold multiple body parts)
                Multipart multipart = new MimeMultipart();
                // Add part one
                multipart.addBodyPart(messageBodyPart);
                // Add part two
                multipart.addBodyPart(attachmentBodyPart);
                // Put parts in message
                message.setContent(multipart);
            } else {
                message.setContent(alertHistoryDTO.getMailContent(), "text/html");
            }
            logger.debug("trying to send mail to:{} cc:{} bcc:{}", alertHistoryDTO.getMailToList(), alertHistoryDTO.getMailCCList(), bccAddress);
            Transport.send(message);
        } catch (Exception e) {
            logger.error("Exception, ", e);
            // Every failure, not only connection errors, is reported as 409.
            return new MailSendResponse(409, "Error occurred to connect mail server:" + e.getMessage());
        }
        return new MailSendResponse(200, "Mail sent successfully.");
    }

}
