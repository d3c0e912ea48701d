/*
 * One vbSystemAlertHistory alert mail: recipients, subject, HTML content, mail type, attachment
 * path or bytes, and send status.
 */
package systemalert;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SystemAlertHistoryDTO {
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_FAILED = 2;

    private long ID;
    private int mailStatus;
    private String mailToList;
    private String mailCCList;
    private String mailSubject;
    private String mailContent;
    private int mailType;
    private long alertAccountID;
    /**
     * File path; a non-empty blob is written here before sending.
     */
    private String mailAttachments;
    private byte[] mailAttachmentBlob;
}
