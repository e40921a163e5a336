package ua.lorletor.kassir.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class EmailAuthenticator extends Authenticator{
	private EmailAccount account;
	
	public EmailAuthenticator(EmailAccount account){
		this.account = account;
	}

    /**
     * Returns the account's e-mail address and password for authentication.
     * @return A new password authentication instance.
     */
	protected PasswordAuthentication getPasswordAuthentication(){
        // The full address, not the bare username, is the login name; the password is read on each
        // call.
        return new PasswordAuthentication(account.emailAddress, account.password);
    }
}
