package alertapp;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Mails the alert text to the user's address (user 1). The SMTP server comes from the JavaMail
 * system properties, for example -Dmail.smtp.host and -Dmail.smtp.port.
 */
public class sendMail {

    String emailMsgTxt = "";

    public void setEmailMsgTxt(String emailMsgTxt)
    {
        this.emailMsgTxt = emailMsgTxt;
    }

    /**
     * args is ignored. Each call opens a database connection to fetch user 1's address and closes
     * it before sending.
     */
    public void sendMail(String[] args) throws Exception
    {
        ConnectDatabase con = new ConnectDatabase();
        String to = con.getMail();
        con.getCon().close();

        Message msg = new MimeMessage(Session.getInstance(System.getProperties()));
        // With no argument, the sender comes from the session's mail.from property or the local
        // user and host.
        msg.setFrom();
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        msg.setSubject("Greenhouse alert");
        msg.setText(emailMsgTxt);
        Transport.send(msg);
    }
}
