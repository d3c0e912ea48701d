/*
 * Sends system alert emails on one background thread. sendAlertByMail checks a pending alert and
 * puts it on a queue. The singleton worker thread, created on first use, takes each alert from
 * that queue and sends it through a MAIL_SEND processor from EmailProcessorFactory. It then
 * records the result with updateMailStatus. Alerts that fail the checks are marked failed and
 * never reach the queue.
 */
package zalvaria.mailsender;

import zalvaria.EmailProcessor;
import zalvaria.EmailProcessorFactory;
import zalvaria.EmailProcessorUtils;
import zalvaria.MailSendResponse;

import java.util.concurrent.LinkedBlockingQueue;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import systemalert.SystemAlertHistoryDTO;

public class AlertMailSender extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(AlertMailSender.class);
    /**
     * Set to true when run starts; the loop exits only once it becomes false.
     */
    protected boolean running;

    private static AlertMailSender alertMailSender = null;
    /**
     * Built once in the constructor for the MAIL_SEND module and used by run for every alert.
     */
    private static EmailProcessor emailProcessor = null;

    @Getter
    private LinkedBlockingQueue<SystemAlertHistoryDTO> alertQueue = new LinkedBlockingQueue<>();

    /**
     * Builds the processor before start(), so run already has it when the new thread begins.
     */
    protected AlertMailSender() {
        emailProcessor = EmailProcessorFactory.createEmailProcessor(EmailProcessorFactory.MAIL_SEND);
        start();
    }

    /**
     * Both methods lock the class, so only one instance, and so only one worker thread, is
     * created.
     */
    public static synchronized AlertMailSender getInstance() {
        if (alertMailSender == null) {
            createInstance();
        }
        return alertMailSender;
    }

    private static synchronized void createInstance() {
        if (alertMailSender == null) {
            alertMailSender = new AlertMailSender();
        }
    }

    /**
     * Only PENDING alerts go on. A blank recipient list, subject or body marks the alert failed
     * through updateMailStatus(false, id) and returns without queuing. The first queued alert also
     * creates the singleton and starts its thread.
     */
    public static void sendAlertByMail(SystemAlertHistoryDTO alertHistoryDTO) {

        if (alertHistoryDTO.getMailStatus() == SystemAlertHistoryDTO.STATUS_PENDING) {
            logger.info("Email Send status is pending");
            try {
                // check if toMaillist is empty. If Empty the skip for sending as Mail.
                if (StringUtils.isEmpty(alertHistoryDTO.getMailToList())) {

                    logger.warn("Skipping as Mail recipient list is empty");
                    EmailProcessorUtils.updateMailStatus(false, alertHistoryDTO.getID());
                    return;
                }

                // check if mail subject is empty then also skip mail sending.
                if (StringUtils.isEmpty(alertHistoryDTO.getMailSubject())) {

                    logger.warn("Skipping as Mail Subject is empty");
                    EmailProcessorUtils.updateMailStatus(false, alertHistoryDTO.getID());
                    return;
                }

                // check if mail content is empty then also skip mail sending.
                if (StringUtils.isEmpty(alertHistoryDTO.getMailContent())) {

                    logger.warn("Skipping as Mail body is empty");
                    EmailProcessorUtils.updateMailStatus(false, alertHistoryDTO.getID());
                    return;
                }

                logger.info("Trying to email alert...");
                AlertMailSender.getInstance().getAlertQueue().offer(alertHistoryDTO);

            } catch (Exception e) {
                logger.error("Exception, ", e);
            }
        } else {
            logger.info("Skip Sending Email alert as status is not pending");
        }
    }

    public void run() {
        running = true;

        while (running) {
            SystemAlertHistoryDTO alertHistoryDTO = null;
            try {
                alertHistoryDTO = alertQueue.take();
                MailSendResponse mailSendResponse = emailProcessor.sendMail(alertHistoryDTO);

                // Any status other than 200 also sends an access-error notification through the
                // same processor, carrying the response message.
                if (mailSendResponse.getStatus() != 200) {
                    // send Alert email..
                    EmailProcessorUtils.sendNotificationForEmailMailAccessError(emailProcessor, mailSendResponse.getMessage());
                }

                boolean alertSendStatus = mailSendResponse.getStatus() == 200;
                EmailProcessorUtils.updateMailStatus(alertSendStatus, alertHistoryDTO.getID());
            } catch (Exception e) {
                // An alert whose send throws is not requeued and is marked failed. Errors are logged
                // only while running is true.
                if (running) {
                    logger.error("Sending mail failed ", e);
                }
                if (alertHistoryDTO != null) {
                    EmailProcessorUtils.updateMailStatus(false, alertHistoryDTO.getID());
                }
            }
        }
    }
}
