/*
 * Outcome of sendMail: status 200 on success or an error code, plus a message.
 */
package zalvaria;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class MailSendResponse {
    private int status;
    private String message;
}
