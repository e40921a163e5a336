/*
 * Holds the login, password and server used for mail, and builds emailAddress as
 * username@urlServer once in each constructor, so changing the fields later leaves emailAddress
 * unchanged.
 */
package ua.lorletor.kassir.mail;

/**
 * This class encapsulates all the mailing account details.
 *
 */
public class EmailAccount {

    public String urlServer = "gmail.com";
    public String username = "1";
    public String password = "1";
    public String emailAddress;


    public EmailAccount() {
        this.emailAddress = this.username + "@" + this.urlServer;
    }

    public EmailAccount(String username, String password, String urlServer) {
        this.username = username;
        this.password = password;
        this.urlServer = urlServer;
        this.emailAddress = this.username + "@" + this.urlServer;
    }
}
