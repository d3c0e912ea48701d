package zalvaria;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import systemalert.SystemAlertHistoryDTO;

import util.ConfigurationProperties;

/**
 * Common base of the EWS, Graph and POP3/SMTP processors: what one module reads, where its
 * attachments go, and the three mail calls.
 */
@Getter
@Setter
public abstract class EmailProcessor {
    @Getter(AccessLevel.NONE)
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private int emailCountToFetch;
    private String dirToSaveAttachment;
    private List<String> allowedExtensions;
    private String purposeOfUse;

    public abstract MailReadResponse getUnreadTopCountMails();

    public abstract void updateReadStatus(Object messageId);

    public abstract MailSendResponse sendMail(SystemAlertHistoryDTO alertHistoryDTO);

    protected EmailCustomDTO getEmailDtoCustom(Object messageId, String subject, String from, String text,
                                               long receivedTime, String attachmentName, String filePath) {
        EmailCustomDTO emailCustomDTO = new EmailCustomDTO();
        emailCustomDTO.setMessageId(messageId);
        emailCustomDTO.setSubject(subject);
        emailCustomDTO.setFrom(from);
        emailCustomDTO.setText(text);
        emailCustomDTO.setReceivedTime(receivedTime);
        emailCustomDTO.setAttachmentName(attachmentName);
        emailCustomDTO.setFilePath(filePath);
        return emailCustomDTO;
    }

    /**
     * Parses a comma or semicolon-separated list of mail addresses and converts them to an array of InternetAddress objects.
     *
     * @param mailAddresses A comma or semicolon-separated list of mail addresses as a single String.
     * @return An array of InternetAddress objects representing the parsed mail addresses.
     * @throws AddressException If an error occurs while parsing the mail addresses.
     */
    public InternetAddress[] getInternetAddressList(String mailAddresses) throws AddressException {
        StringTokenizer stk = new StringTokenizer(mailAddresses, ",;");
        List<String> validEmails = new ArrayList<>();
        Pattern emailPattern = Pattern.compile("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$");
        while (stk.hasMoreTokens()) {
            String email = stk.nextToken().trim();
            if (emailPattern.matcher(email).matches()) {
                validEmails.add(email);
            }
        }
        InternetAddress[] internetAddresses = new InternetAddress[validEmails.size()];
        for (int i = 0; i < validEmails.size(); i++) {
            internetAddresses[i] = new InternetAddress(validEmails.get(i));
        }
        return internetAddresses;
    }

    /**
     * The common BCC addresses of "client.mail.common.bcc.list", left out when the alert account
     * ID is -1.
     */
    protected InternetAddress[] getCommonBccAddressList(SystemAlertHistoryDTO alertHistoryDTO) throws AddressException {
        String clientMailBCCList = ConfigurationProperties.getInstance().getValue("client.mail.common.bcc.list");
        if (clientMailBCCList.isEmpty() || alertHistoryDTO.getAlertAccountID() == -1) {
            return new InternetAddress[0];
        }
        return getInternetAddressList(clientMailBCCList);
    }

    /**
     * Where an attachment of a mail sent at sentTime (epoch milliseconds) is saved, or null when
     * its lowercased extension is not allowed.
     */
    protected String getAttachmentFilePath(long sentTime, String attachmentName) {
        String extension = FilenameUtils.getExtension(attachmentName).toLowerCase();
        if (!getAllowedExtensions().contains(extension)) {
            logger.info("attachment  extension {} not matching with allowed extensions {} ", extension, getAllowedExtensions());
            return null;
        }
        return getDirToSaveAttachment() + File.separator + sentTime / 1000 + "_" + attachmentName;
    }
}
