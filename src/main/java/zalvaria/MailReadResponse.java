/*
 * Result of a mailbox read: a status (200 or 500 in the processors), a message and the fetched
 * mails.
 */
package zalvaria;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MailReadResponse {
    private int status;
    private String message;
    private List<Object> emailList = new ArrayList<>();

    public MailReadResponse(int status, String message) {
        this.status = status;
        this.message = message;
    }
}
