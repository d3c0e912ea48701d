/*
 * Builds the mail processor a module needs: createEmailProcessor reads the mailProcessingType
 * setting to choose Exchange Web Services, Microsoft Graph or POP3/SMTP. It also reads a fetch
 * count and the common file path, then hands them to one per-transport builder. Each builder maps
 * the module number to its own credentials, a purpose label, an attachment extension filter and,
 * for the two rate modules, a subfolder under the common path. Everything is static, and the
 * settings are looked up on each call.
 */
package zalvaria;

import config.EmailRatePlanSettingsDTO;

import zalvaria.intec.IntecSettingsDAO;
import zalvaria.microsoftews.MicrosoftEWSProcessor;
import zalvaria.microsoftgraph.MicrosoftGraphProcessor;
import zalvaria.pop3smtp.POP3SMTPProcessor;

import intec.IntecSettingsDTO;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.ConfigurationProperties;

import static org.apache.commons.lang3.StringUtils.EMPTY;

public class EmailProcessorFactory {

    private static final Logger logger = LoggerFactory.getLogger(EmailProcessorFactory.class);
    /**
     * Transport codes matched against the integer value of mailProcessingType; for example a
     * setting of "2" selects Graph.
     */
    public static final int EWS = 1;
    public static final int GRAPH = 2;
    public static final int POP3SMTP = 3;

    // module integer
    public static int INVOICE_PROCESSING = 1;
    public static int BUYER_RATE_PROCESSING = 2;
    public static int SUPPLIER_RATE_PROCESSING = 3;

    /**
     * MAIL_SEND always keeps the default fetch count of 10, and its builders set no extension
     * filter and no subfolder.
     */
    public static int MAIL_SEND = 4;

    /**
     * Returns a processor for the module, or throws IllegalArgumentException when the configured
     * type is not 1, 2 or 3. A missing or non-numeric mailProcessingType makes parseInt throw, and
     * the catch keeps the POP3SMTP default instead of failing. The POP3SMTP builder can return
     * null for an unrecognised module or missing rate settings, so callers can get null rather
     * than an exception.
     */
    public static EmailProcessor createEmailProcessor(int module) {
        ConfigurationProperties configProperties = ConfigurationProperties.getInstance();

        int processType = POP3SMTP;
        try {
            processType = Integer.parseInt(configProperties.getValue("mailProcessingType"));
        } catch (Exception exception) {
            logger.error("mailProcessingType config not found. So using default POP3SMTP processing");
        }

        // A numeric value outside the three codes parses fine but is rejected here, before any
        // other setting is read; for example "5" throws.
        if (processType != GRAPH && processType != EWS && processType != POP3SMTP) {
            logger.info("Invalid zalvaRiaType: {}", processType);
            throw new IllegalArgumentException("Invalid process type: " + processType);
        }

        // Default of 10 applies to MAIL_SEND, which never reads the setting. It also applies to
        // any other module whose setting is missing or not a number, because the parse failure is
        // only logged.
        int emailCountToFetch = 10;
        try {
            if (module != MAIL_SEND) {
                emailCountToFetch = Integer.parseInt(configProperties.getValue("mail.exchange.emailCountToFetch"));
            }
        } catch (Exception e) {
            logger.error("Exception: ", e);
        }
        // Base directory; the rate modules append their own subfolder to it inside the builders,
        // while invoice processing and mail sending use it unchanged.
        String filePath = configProperties.getValue("commonFilePath");

        switch (processType) {
            case EWS:
                return getMicrosoftEWSProcessor(module, configProperties, emailCountToFetch, filePath);
            case GRAPH:
                return getMicrosoftGraphProcessor(module, configProperties, emailCountToFetch, filePath);
            case POP3SMTP:
                return getPOP3SMTPProcessor(module, emailCountToFetch, filePath);
            // Unreachable after the check above, but Java needs every path of the switch to return
            // or throw for the method to compile.
            default:
                throw new IllegalArgumentException("Invalid process type: " + processType);
        }
    }

    /**
     * Reads the Office 365 tenant, client, secret and user keys under the module's prefix (intec.,
     * buyer.rate., supplier.rate., or none for MAIL_SEND). An unrecognised module reaches the
     * constructor with EMPTY credentials, an EMPTY purpose and a null extension list. For example,
     * BUYER_RATE_PROCESSING with filePath "/data" gives "/data/buyerVoiceRateFiles" with Unix
     * separators and allows xls and xlsx attachments.
     */
    private static MicrosoftGraphProcessor getMicrosoftGraphProcessor(int module, ConfigurationProperties configProperties,
                                                                  int emailCountToFetch, String filePath) {

        String tenantId = EMPTY;
        String clientId = EMPTY;
        String clientSecret = EMPTY;
        String userID = EMPTY;
        String purposeOfUse = EMPTY;

        // Stays null for MAIL_SEND and for unrecognised modules, so no extension filter is passed
        // to the processor.
        List<String> allowedExtensions = null;

        if (module == INVOICE_PROCESSING) {
            tenantId = configProperties.getValue("intec.office365.tenantId");
            clientId = configProperties.getValue("intec.office365.clientId");
            clientSecret = configProperties.getValue("intec.office365.clientSecret");
            userID = configProperties.getValue("intec.office365.userID");
            purposeOfUse = "Invoice Processing";
            allowedExtensions = Collections.singletonList("pdf");

        } else if (module == BUYER_RATE_PROCESSING) {
            tenantId = configProperties.getValue("buyer.rate.office365.tenantId");
            clientId = configProperties.getValue("buyer.rate.office365.clientId");
            clientSecret = configProperties.getValue("buyer.rate.office365.clientSecret");
            userID = configProperties.getValue("buyer.rate.office365.userID");
            filePath = filePath + File.separator + "buyerVoiceRateFiles";
            purposeOfUse = "Buyer Rate Processing";
            allowedExtensions = Arrays.asList("xls", "xlsx");

        } else if (module == SUPPLIER_RATE_PROCESSING) {
            tenantId = configProperties.getValue("supplier.rate.office365.tenantId");
            clientId = configProperties.getValue("supplier.rate.office365.clientId");
            clientSecret = configProperties.getValue("supplier.rate.office365.clientSecret");
            userID = configProperties.getValue("supplier.rate.office365.userID");
            filePath = filePath + File.separator + "supplierVoiceRateFiles";
            purposeOfUse = "Supplier Rate Processing";
            allowedExtensions = Arrays.asList("xls", "xlsx");

        } else if (module == MAIL_SEND) {
            tenantId = configProperties.getValue("office365.tenantId");
            clientId = configProperties.getValue("office365.clientId");
            clientSecret = configProperties.getValue("office365.clientSecret");
            userID = configProperties.getValue("office365.userID");
            purposeOfUse = "Mail Sending";
        }

        return new MicrosoftGraphProcessor(tenantId, clientId, clientSecret, userID, emailCountToFetch, filePath,
            allowedExtensions, purposeOfUse);

    }

    /**
     * Same module mapping as the Graph builder, but every module shares the Exchange URL and
     * domain, while the username, password and mailbox change per module. Mail sending uses the
     * mail.exchange.* account, the same prefix that supplies the URL.
     */
    private static MicrosoftEWSProcessor getMicrosoftEWSProcessor(int module, ConfigurationProperties configProperties,
                                                                  int emailCountToFetch, String filePath) {


        String url = configProperties.getValue("mail.exchange.url");
        String domain = configProperties.getValue("mail.exchange.domain");
        String username = EMPTY;
        String password = EMPTY;
        String email = EMPTY;
        String purposeOfUse = EMPTY;

        List<String> allowedExtensions = null;

        if (module == INVOICE_PROCESSING) {
            username = configProperties.getValue("intec.username");
            password = configProperties.getValue("intec.password");
            email = configProperties.getValue("intec.email");
            purposeOfUse = "Invoice Processing";
            allowedExtensions = Collections.singletonList("pdf");

        } else if (module == BUYER_RATE_PROCESSING) {
            username = configProperties.getValue("buyer.rate.username");
            password = configProperties.getValue("buyer.rate.password");
            email = configProperties.getValue("buyer.rate.email");
            filePath = filePath + File.separator + "buyerVoiceRateFiles";
            purposeOfUse = "Buyer Rate Processing";
            allowedExtensions = Arrays.asList("xls", "xlsx");

        } else if (module == SUPPLIER_RATE_PROCESSING) {
            username = configProperties.getValue("supplier.rate.username");
            password = configProperties.getValue("supplier.rate.password");
            email = configProperties.getValue("supplier.rate.email");
            filePath = filePath + File.separator + "supplierVoiceRateFiles";
            purposeOfUse = "Supplier Rate Processing";
            allowedExtensions = Arrays.asList("xls", "xlsx");

        } else if (module == MAIL_SEND) {
            username = configProperties.getValue("mail.exchange.username");
            password = configProperties.getValue("mail.exchange.password");
            email = configProperties.getValue("mail.exchange.email");
            purposeOfUse = "Mail Sending";
        }

        return new MicrosoftEWSProcessor(url, username, password, domain, email, emailCountToFetch, filePath,
            allowedExtensions, purposeOfUse);

    }

    /**
     * Unlike the other builders, this one takes credentials from stored settings objects rather
     * than configuration keys: the Intec settings for invoices and the email rate plan settings
     * for both rate modules. MAIL_SEND uses the one-argument constructor, so the fetch count and
     * file path are not passed. Returns null for an unrecognised module.
     */
    private static POP3SMTPProcessor getPOP3SMTPProcessor(int module, int emailCountToFetch, String filePath) {
        if (module == INVOICE_PROCESSING) {
            final String purposeOfUse = "Invoice Processing";
            final List<String> allowedExtensions = Collections.singletonList("pdf");
            IntecSettingsDTO intecSettingsDTO = IntecSettingsDAO.getIntecSettings();
            return new POP3SMTPProcessor(emailCountToFetch, filePath, allowedExtensions, purposeOfUse, intecSettingsDTO.getAccessEmail(), intecSettingsDTO.getAccessEmailPass());
        } else if (module == BUYER_RATE_PROCESSING) {

            filePath = filePath + File.separator + "buyerVoiceRateFiles";
            final String purposeOfUse = "Buyer Rate Processing";
            final List<String> allowedExtensions = Arrays.asList("xls", "xlsx");
            // Buyer and supplier read the same rate plan account; only the subfolder and purpose
            // label differ between the two branches.
            EmailRatePlanSettingsDTO emailRatePlanSettingsDTO = EmailProcessorUtils.getEmailRatePlanSettings();

            if (emailRatePlanSettingsDTO == null) {
                logger.error("Email Rate Plan Settings not found");
                return null;
            }

            return new POP3SMTPProcessor(emailCountToFetch, filePath, allowedExtensions, purposeOfUse, emailRatePlanSettingsDTO.getAuthEmail(), emailRatePlanSettingsDTO.getAuthEmailPassword());
        } else if (module == SUPPLIER_RATE_PROCESSING) {

            filePath = filePath + File.separator + "supplierVoiceRateFiles";
            final String purposeOfUse = "Supplier Rate Processing";
            final List<String> allowedExtensions = Arrays.asList("xls", "xlsx");
            EmailRatePlanSettingsDTO emailRatePlanSettingsDTO = EmailProcessorUtils.getEmailRatePlanSettings();

            // A null result is logged and turned into a null processor instead of a
            // NullPointerException on the getters below.
            if (emailRatePlanSettingsDTO == null) {
                logger.error("Email Rate Plan Settings not found");
                return null;
            }

            return new POP3SMTPProcessor(emailCountToFetch, filePath, allowedExtensions, purposeOfUse, emailRatePlanSettingsDTO.getAuthEmail(), emailRatePlanSettingsDTO.getAuthEmailPassword());
        } else if (module == MAIL_SEND) {
            final String purposeOfUse = "Mail Sending";
            return new POP3SMTPProcessor(purposeOfUse);
        }
        return null;
    }
}
