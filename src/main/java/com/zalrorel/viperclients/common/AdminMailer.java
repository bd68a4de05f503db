/*
 * Emails error reports to an administrator address, with two throttles kept in instance state.
 * reportException renders a message and stack trace into text and hands it to sendNotification,
 * and every path does nothing when sending is switched off in the given settings. Identical
 * consecutive messages are sent at most three times, and at most ten mails go out in any rolling
 * 24-hour window, tracked by sendTimes held oldest first. Each mail goes over SMTP to the
 * configured server, with the configured address as both sender and recipient.
 */
package com.zalrorel.viperclients.common;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminMailer
{
	private final String subject;
	
	private int repeatCount;
	private String lastError;
	
	private final static int MAX_PER_DAY = 10;
	private final static long ONE_DAY_MILLIS = 1000L * 60 * 60 * 24;
	/**
	 * Holds send timestamps, oldest at the head; its size never exceeds MAX_PER_DAY because a send
	 * is refused once it is full.
	 */
	private final Deque<Long> sentTimes = new ArrayDeque<Long>(MAX_PER_DAY);
	
	private static Logger log = LoggerFactory.getLogger(AdminMailer.class);
	
	public AdminMailer(String subject)
	{
		this.subject = subject;
	}
	
	public void reportException(MailSettings settings, String message, Throwable thrown)
    {
    	if (!settings.isSendMailToAdmin())
    		return;
    	ByteArrayOutputStream baos = new ByteArrayOutputStream ();
        PrintStream ps = new PrintStream (baos);
        ps.println(message);
        thrown.printStackTrace (ps);
        ps.flush ();
        ps.close ();
        sendNotification (settings, new String (baos.toByteArray ()));
    }

	public void reportException(MailSettings settings, Throwable thrown)
    {
    	if (!settings.isSendMailToAdmin())
    		return;
    	ByteArrayOutputStream baos = new ByteArrayOutputStream ();
        PrintStream ps = new PrintStream (baos);
        thrown.printStackTrace (ps);
        ps.flush ();
        ps.close ();
        sendNotification (settings, new String (baos.toByteArray ()));
    }

    public void sendNotification (MailSettings settings, String message)
    {
    	if (!settings.isSendMailToAdmin())
    		return;
        String messageText = "The following error occured: \n" + message;
        // Example: the same text arriving four times in a row is mailed on calls 1 and 2, mailed
        // with the closing note on call 3, and dropped from call 4 on. The count advances even
        // when the daily limit later suppresses the mail.
        if (message.equals (lastError))
        {
            repeatCount++;
            if (repeatCount == 3)
                messageText += "\n There will be no more notifications on this error";
            else if (repeatCount > 3)
                return;
        }
        else
        {
            lastError = message;
            repeatCount = 1;
        }
        
        // Remove timestamps older than 1 day
        long now = System.currentTimeMillis();
		// Only the head needs checking because timestamps are appended in time order; a stamp
		// exactly one day old is still kept.
		while (!sentTimes.isEmpty() && now - sentTimes.getFirst() > ONE_DAY_MILLIS)
			sentTimes.removeFirst();
		
		if (sentTimes.size() == MAX_PER_DAY)
		{
			log.warn("Number of emails per day limit reached. Message suppressed.");
			return;
		}
		
		// The slot is taken before sending, so a send that fails later, or an invalid address,
		// still counts toward the daily limit.
		sentTimes.addLast(now);

        log.info("Sending mail with error to administrator");
        
        // System.getProperties returns the JVM-wide properties, so the SMTP host set here stays
        // visible to the whole process.
        Properties props = System.getProperties();
        props.put("mail.smtp.host", settings.getMailServer());
        Session session = Session.getInstance(props);

        session.setDebug(true);
        Transport t = null;
        try
        {
            MimeMessage msg = new MimeMessage(session);
            InternetAddress from = null;
            try
            {
            	from = new InternetAddress(settings.getMailAddress());
            }
            catch (AddressException e)
            {
            	log.error("The following error occured when trying to send mail to administrator: invalid email address {}",
            			settings.getMailAddress());
            	return;
            }
            msg.setFrom(from);
            msg.setRecipients(Message.RecipientType.TO, new InternetAddress[]
                                    { from });
            msg.setSubject(subject, "UTF-8");

            msg.setSentDate(new Date());
            
            msg.setText(messageText, "UTF-8");

            t = session.getTransport("smtp");
            t.connect();
            t.sendMessage(msg, msg.getAllRecipients());
        }
        catch (Exception e)
        {
        	log.error("Sending email to administrator", e);
        }
        finally
        {
            if (t != null)
            	try
            	{
            		t.close();
            	}
            	catch (MessagingException e1)
            	{
            	}
        }
    }
}
