/*
 * One mail read by a processor: id, sender, plain text, send time and attachment details.
 */
package zalvaria;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EmailCustomDTO {
    private Object messageId;
    private String subject;
    private String from;
    private String text;
    private long receivedTime;
    private String attachmentName;
    private String filePath;
}
