/*
 * Gives a JavaMail session the same fixed login and password each time the server asks for
 * authentication.
 */
package zalvaria.pop3smtp;

import javax.mail.PasswordAuthentication;

public class Authenticator extends javax.mail.Authenticator {
    private final PasswordAuthentication passwordAuthentication;

    public Authenticator(String login, String password) {
        passwordAuthentication = new PasswordAuthentication(login, password);
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        return passwordAuthentication;
    }
}
