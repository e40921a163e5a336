package ua.lorletor.kassir.mail;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.ReceivedDateTerm;

/**
 * Saves into /89Account/ the attached files of the mail received in the given days, from the inbox of
 * EmailAccount. The mailbox is "imap." + urlServer over IMAPS, unless the javax.mail properties among the
 * system properties say otherwise (mail.store.protocol, mail.imap.host, mail.imap.port...).
 */
public class EmailManager {

	private EmailAccount account = new EmailAccount();

	public void saveAttachments(Date from, Date to) throws MessagingException, IOException {
		Properties props = new Properties();
		props.setProperty("mail.store.protocol", "imaps");
		props.setProperty("mail.imaps.host", "imap." + account.urlServer);
		props.putAll(System.getProperties());
		// the login and password come from EmailAuthenticator
		Store store = Session.getInstance(props, new EmailAuthenticator(account)).getStore();
		store.connect();
		try {
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			// the IMAP server compares the received dates by day: from the day of "from" to the day of "to"
			Calendar next = Calendar.getInstance();
			next.setTime(to);
			next.add(Calendar.DAY_OF_MONTH, 1);
			Message[] messages = inbox.search(new AndTerm(new ReceivedDateTerm(ComparisonTerm.GE, from),
					new ReceivedDateTerm(ComparisonTerm.LT, next.getTime())));
			File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/89Account/");
			dir.mkdirs();
			for (Message message : messages) {
				if (!(message.getContent() instanceof Multipart))
					continue;
				Multipart multipart = (Multipart) message.getContent();
				for (int i = 0; i < multipart.getCount(); i++) {
					MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(i);
					if (part.getFileName() != null)
						part.saveFile(new File(dir, MimeUtility.decodeText(part.getFileName())));
				}
			}
			inbox.close(false);
		} finally {
			store.close();
		}
	}
}
