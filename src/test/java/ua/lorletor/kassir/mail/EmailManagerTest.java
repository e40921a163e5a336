/*
 * Runs the exchange screen's get-mail button against a GreenMail IMAP server and checks which
 * attachments end up in 89Account. Two messages are appended to the inbox first: one dated a day
 * back and one dated now whose file name is encoded in UTF-8. System mail properties point the app
 * at the local server. Whatever the outcome, they are then cleared and the server is stopped.
 */
package ua.lorletor.kassir.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.lorletor.kassir.ExchangeJobsTest;
import ua.lorletor.kassir.R;
import ua.lorletor.kassir.TestDb;

/** The "get mail" job (ExpImpActivity.GetMail): the files attached to today's mail land in /89Account/. */
@RunWith(RobolectricTestRunner.class)
public class EmailManagerTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts with an empty database.
		TestDb.reset();
	}

	@Test
	public void savesTheAttachmentsOfTodaysMailOnly() throws Exception {
		// dynamicPort lets the server take a free port, so the test needs no fixed one; the port
		// it got is read back below.
		GreenMail mailbox = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
		mailbox.start();
		try {
			// EmailAccount's mailbox
			mailbox.setUser("1@gmail.com", "1@gmail.com", "1");
			String port = String.valueOf(mailbox.getImap().getPort());
			Session session = Session.getInstance(new Properties());
			Store store = session.getStore("imap");
			// The test logs in with the mailbox's own user and password to put the messages in the
			// inbox.
			store.connect("127.0.0.1", Integer.parseInt(port), "1@gmail.com", "1");
			// IMAP APPEND stores the sent date as the received date
			store.getFolder("INBOX").appendMessages(new Message[] {
					mail(session, new Date(System.currentTimeMillis() - 86400000L), "old.txt", "вчера"),
					mail(session, new Date(), MimeUtility.encodeText("Приход.txt", "UTF-8", "B"), "1;2;3") });
			store.close();

			// These system properties point the app's mail code at the local server.
			System.setProperty("mail.store.protocol", "imap");
			System.setProperty("mail.imap.host", "127.0.0.1");
			System.setProperty("mail.imap.port", port);
			// the exchange screen's "get mail" button
			ExchangeJobsTest.click(ExchangeJobsTest.expImp(), R.string.get_mail);

			File dir = new File(Environment.getExternalStorageDirectory(), "89Account");
			// The encoded file name is decoded, so today's attachment is saved as Приход.txt with
			// its UTF-8 text, while yesterday's old.txt is skipped.
			assertEquals("1;2;3", new String(Files.readAllBytes(new File(dir, "Приход.txt").toPath()), "UTF-8"));
			assertFalse(new File(dir, "old.txt").exists());
		} finally {
			// Clearing the properties in finally keeps later tests from reaching the local server.
			System.clearProperty("mail.store.protocol");
			System.clearProperty("mail.imap.host");
			System.clearProperty("mail.imap.port");
			mailbox.stop();
		}
	}

	/**
	 * Builds a multipart message whose only part is a text attachment with the given file name and
	 * sent date.
	 */
	private static MimeMessage mail(Session session, Date sent, String fileName, String text) throws Exception {
		MimeBodyPart file = new MimeBodyPart();
		file.setText(text, "UTF-8");
		file.setFileName(fileName);
		MimeMessage message = new MimeMessage(session);
		message.setSentDate(sent);
		message.setSubject("Приход");
		message.setContent(new MimeMultipart(file));
		return message;
	}

}
