/*
 * Tests the mailer that reports errors to an administrator against an in-process GreenMail SMTP
 * server, started on a free local port before each test and stopped after it. Setup points the
 * shared settings at that server and turns admin mail on. The settings carry only the host, so the
 * port is handed over through the mail.smtp.port system property. The tests check the subject,
 * recipient and body of a report, the limits on repeated and daily mails, and the address check in
 * the settings.
 */
package com.zalrorel.viperclients.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;

import javax.mail.internet.AddressException;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

class AdminMailerTest {

    /**
     * Replaced in each setup, so mail received in one test is never counted in another.
     */
    private GreenMail smtp;
    /**
     * JUnit Jupiter creates a new test object for each test method by default, so every test
     * starts from fresh settings that setup fills in.
     */
    private final MailSettings settings = new MailSettings();

    @BeforeEach
    void startSmtpServer() throws IOException {
        int port;
        // Port 0 makes the system pick a free port, which is read and released so GreenMail can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // The port is not part of the settings, so it goes in as the JavaMail property; it is
        // cleared again after each test.
        System.setProperty("mail.smtp.port", String.valueOf(port));
        settings.setSendMailToAdmin(true);
        settings.setMailAddress("admin@example.org");
        settings.setMailServer("127.0.0.1");
    }

    @AfterEach
    void stopSmtpServer() {
        smtp.stop();
        // Keeps this test's port from reaching later tests that run in the same JVM.
        System.clearProperty("mail.smtp.port");
    }

    @Test
    void mailsAnErrorReportToTheAdministrator() throws Exception {
        new AdminMailer("Download Manager error").reportException(settings, "Downloading failed",
                new IOException("connection refused"));

        // Waits up to 5000 ms for one message, so the test still passes if delivery finishes after
        // reportException returns.
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("Download Manager error", mail.getSubject());
        assertEquals("admin@example.org", mail.getAllRecipients()[0].toString());
        String body = GreenMailUtil.getBody(mail);
        assertTrue(body.contains("Downloading failed"));
        // The body must hold both the caller's text and the exception's toString form, class name
        // first and then the message.
        assertTrue(body.contains("java.io.IOException: connection refused"));

        // With admin mail off, the notification must not reach the server, so the count stays at
        // the one report.
        settings.setSendMailToAdmin(false);
        new AdminMailer("Download Manager error").sendNotification(settings, "not sent");
        assertEquals(1, smtp.getReceivedMessages().length);
    }

    @Test
    void repeatsStopAfterTheThirdAndADayAllowsTenMails() throws Exception {
        // Both loops share one mailer, so the expected counts depend on the state it keeps between
        // calls.
        AdminMailer mailer = new AdminMailer("error");
        for (int i = 0; i < 5; i++) {
            mailer.sendNotification(settings, "same error");
        }
        // Five identical texts give three mails, and the third says no more notifications follow,
        // so repeats four and five are dropped.
        assertTrue(smtp.waitForIncomingEmail(5000, 3));
        assertEquals(3, smtp.getReceivedMessages().length);
        assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[2]).contains("no more notifications"));

        // Nine new texts on top of the three mails already sent make twelve tries, but only ten
        // mails may arrive: seven of the nine get through. The repeat limit plays no part, since
        // each text differs.
        for (int i = 0; i < 9; i++) {
            mailer.sendNotification(settings, "error " + i);
        }
        assertTrue(smtp.waitForIncomingEmail(5000, 10));
        assertEquals(10, smtp.getReceivedMessages().length);
    }

    @Test
    void checkRejectsAMalformedAddress() throws Exception {
        // The valid address from setup passes first, so the exception below comes from the doubled
        // @ alone.
        settings.checkMailSettings();
        settings.setMailAddress("admin@@example.org");
        assertThrows(AddressException.class, settings::checkMailSettings);
    }
}
