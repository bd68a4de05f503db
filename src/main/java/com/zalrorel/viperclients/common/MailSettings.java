package com.zalrorel.viperclients.common;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * The mail settings that allow the viper client to send emails.
 * 
 */
public class MailSettings {
	
	/**
	 * Whether mails should be sent to an administrator.
	 */
	private boolean sendMailToAdmin;
	/**
	 * The mail addres to send errors to if sendMailToAdmin is true.
	 */
	private String mailAddress = "";
	/**
	 * The mail server to send the error email if sendMailToAdmin is true.
	 */
	private String mailServer = "";
	
	/**
	 * @param sendMailToAdmin the sendMailToAdmin to set
	 */
	public void setSendMailToAdmin(boolean sendMailToAdmin) {
		this.sendMailToAdmin = sendMailToAdmin;
	}

	/**
	 * @param mailAddress the mailAddress to set
	 */
	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}

	/**
	 * @param mailServer the mailServer to set
	 */
	public void setMailServer(String mailServer) {
		this.mailServer = mailServer;
	}

	/**
	 * @return the sendMailToAdmin
	 */
	public boolean isSendMailToAdmin() {
		return sendMailToAdmin;
	}

	/**
	 * @return the mailAddress
	 */
	public String getMailAddress() {
		return mailAddress;
	}

	/**
	 * @return the mailServer
	 */
	public String getMailServer() {
		return mailServer;
	}

	/**
	 * Load the mail settings from the given properties if they are 
	 * present, or set default values if they are not.
	 * 
	 * @param props The properties to load the values from.
	 */
	public void load(Properties props) {

		try {
			// parseBoolean never throws. Any value other than "true", ignoring case, yields false.
			sendMailToAdmin = Boolean.parseBoolean(props.getProperty("sendMailToAdmin", "false"));
		} catch (Exception e) {
		}
		mailAddress = props.getProperty("mailAddress", "");
		mailServer = props.getProperty("mailServer", "");
	}

	/**
	 * Save the settings to persist the latest settings to the properties.
	 * 
	 * @param props the properties object to save the settings to
	 */
	public void save(Properties props) {
		
		props.setProperty("sendMailToAdmin", String.valueOf(sendMailToAdmin));
		props.setProperty("mailAddress", mailAddress);
		props.setProperty("mailServer", mailServer);
	}

	/**
	 * Validate the mail address to ensure it can be parsed. If the user has
	 * specified to send mail to the administrator, make sure that the mail
	 * address can be parsed and the mail server (if not auto detecting it) is
	 * valid.
	 * 
	 * @throws UnknownHostException The mail server cannot be resolved
	 * @throws AddressException The mail address cannot be parsed
	 * @throws NamingException The mail server of the address domain cannot be found
	 */
	public void checkMailSettings() throws UnknownHostException, AddressException, NamingException {
		
		try {
			if(sendMailToAdmin) {

				// The result is discarded. The call only makes an unparseable address throw
				// AddressException.
				InternetAddress.parse(mailAddress);
				
				// An empty server means auto-detect from the address domain. A successful lookup
				// stores the found host in mailServer, so later calls resolve it directly.
				if (mailServer.length() == 0) {
					// Without an '@', indexOf gives -1 and the whole address is used as the
					// domain.
					lookupMailServer(mailAddress.substring(mailAddress.indexOf('@')+1));
				} else {
					// This throws UnknownHostException if the name cannot be resolved.
					InetAddress.getByName(mailServer);
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}		
		
	/**
	 * Lookup the mail server for the specified domain name. JNDI is used to
	 * search for the mail server. First the MX records are queried for the
	 * server. If they yield no result, the A record for the domain is
	 * searched. If that also fails, then an exception is thrown.
	 * 
	 * @param domainName the domain name to lookup
	 * @throws NamingException Error searching for mail server
	 */
	private void lookupMailServer(String domainName) throws NamingException {
		
		// Use the DnsContextFactory to create an initial directory context for
		// performing DNS lookups.
		Hashtable<String, String> env = new Hashtable<String, String>();
		
		// This is the JDK's own DNS provider. No provider URL is given, so the system's DNS
		// servers are queried.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");

		// Get a Context instance from which to perform lookups.
		DirContext ictx = new InitialDirContext(env);

		try {
			// Get the MX DNS records associated with the domain name.
			Attribute a = ictx.getAttributes(domainName, new String[] { "MX" }).get("MX");
			if((a == null) || (a.size() == 0)) {
				// This server does not have an MX record. Lookup the A record
				// for the same server.
				a = ictx.getAttributes(domainName, new String[] { "A" }).get("A");
				if(a == null) {
					throw new NamingException("No match for name '" + domainName + "'");
				}
			}
			// This is reached when the record set exists but is empty, for either MX or A.
			if(a.size() == 0) {
				throw new NamingException("No mail server was discovered");
			}
			// Only the first returned record is used. An MX value of the form "10 host." keeps the
			// text after the first space and drops the trailing dot, giving "host". An A value has
			// no space, so it is kept whole.
			String mailHostValue = a.get(0).toString();
			String mailHost = mailHostValue.substring(mailHostValue.indexOf(' ') +1);
			if(mailHost.endsWith(".")) {
				mailHost = mailHost.substring(0, mailHost.length()-1);
			}
			mailServer = mailHost;
		} finally {
			// Close directory context...
			ictx.close();
		}
	}
	
	/**
	 * Throws the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
