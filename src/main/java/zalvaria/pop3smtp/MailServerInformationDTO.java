/*
 * Holds one row of mail server settings built by MailServerInformationDAO; Lombok generates a
 * getter and setter for every field.
 */
package zalvaria.pop3smtp;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MailServerInformationDTO {
    private String mailServer;

    private String fromAddress;

    private String mailServerPort;

    /**
     * For boolean fields Lombok names the getters isAuthFromServerChk and isTlsRequired.
     */
    private boolean authFromServerChk;

    private String authEmailAddress;

    private String authEmailPass;

    private boolean tlsRequired;

    private int mailServerIncomingPort;

    private String alertEmailAddress;
    private String alertEmailPass;

    private String rateEmailAddress;
    private String rateEmailPass;

    private String invoiceEmailAddress;
    private String invoiceEmailPass;
}
