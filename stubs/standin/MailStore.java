/*
 * Stand-in mailboxes kept in memory, shared by the stand-in Exchange and Graph servers of this
 * folder: a sent mail lands unread in each recipient's inbox, with its attachment.
 */
package standin;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MailStore {
    public static class Mail {
        public String id;
        public String mailbox;
        public String from;
        public String subject;
        public String body;
        public Instant sent;
        public boolean read;
        public String attachmentName;
        public byte[] attachmentContent;
        public List<String> recipients = new ArrayList<>();
    }

    private final Map<String, Mail> mails = new LinkedHashMap<>();

    public synchronized void send(Mail mail) {
        Instant sent = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        for (String recipient : mail.recipients) {
            Mail copy = new Mail();
            copy.id = "mail" + (mails.size() + 1);
            copy.mailbox = recipient;
            copy.from = mail.from;
            copy.subject = mail.subject;
            copy.body = mail.body;
            copy.sent = sent;
            copy.attachmentName = mail.attachmentName;
            copy.attachmentContent = mail.attachmentContent;
            mails.put(copy.id, copy);
        }
    }

    /**
     * The mails of a mailbox in the order they came, only the read or unread ones unless read is
     * null.
     */
    public synchronized List<Mail> find(String mailbox, Boolean read) {
        return mails.values().stream()
            .filter(mail -> mail.mailbox.equalsIgnoreCase(mailbox) && (read == null || mail.read == read))
            .collect(Collectors.toList());
    }

    public synchronized Mail get(String id) {
        return mails.get(id);
    }
}
