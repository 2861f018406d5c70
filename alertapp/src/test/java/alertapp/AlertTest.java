/*
 * Exercises the alert timers and the alertapp data layer against a local MySQL database "leach"
 * and an in-process GreenMail SMTP server on port 3025. setUp points JavaMail at that server,
 * deletes sms.txt and resets the tables to one user and one greenhouse with mail and SMS both
 * enabled. Each test inserts readings, stops the timer's own schedule through runOnce and runs one
 * RemindTask by hand. It then checks the mail GreenMail received and the text written to sms.txt.
 * Running a second task of the same timer object checks that an alert already sent is not sent
 * again.
 */
package alertapp;

import static org.junit.Assert.*;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.TimerTask;
import javax.mail.internet.MimeMessage;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class AlertTest {

    /**
     * The rule starts a fresh server around each test, so the received-message counts only see the
     * current test's mail.
     */
    @Rule
    public GreenMailRule mail = new GreenMailRule(new ServerSetup(3025, "127.0.0.1", "smtp"));

    File sms = new File("sms.txt");

    /**
     * Each call opens a new connection that the caller must close; the password comes from the
     * db.password property, which PacketTest briefly changes.
     */
    public static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/leach", "root",
                System.getProperty("db.password", ""));
    }

    /**
     * Runs the statements in order on one connection and closes it even when one throws, which
     * also releases the statements.
     */
    public static void sql(String... statements) throws Exception {
        try (Connection c = connect()) {
            for (String s : statements)
                c.createStatement().executeUpdate(s);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Must be set before any task runs, because sendMail builds its session from
        // System.getProperties().
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", "3025");
        // Removes the previous test's output, so the assertFalse(sms.exists()) checks only see
        // this test's writes.
        sms.delete();
        sql("DELETE FROM user", "DELETE FROM greenhouse", "DELETE FROM clusterdata", "DELETE FROM clusterinfo",
                "INSERT INTO user VALUES (1, 'owner@example.com', '5551234567', 'secret')",
                "INSERT INTO greenhouse VALUES (1, 1, 'North', 10, 25, 500, 3000, 1, 1)");
    }

    /** Runs one check of a timer built as Main builds it, with its own schedule stopped. */
    static void runOnce(java.util.Timer timer, TimerTask task) {
        // Cancelling first keeps the background schedule from running the task concurrently and
        // sending extra alerts while the test counts messages; run then executes on the test
        // thread.
        timer.cancel();
        task.run();
    }

    String mailText() throws Exception {
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("owner@example.com", GreenMailUtil.getAddressList(received[0].getAllRecipients()));
        // SMTP delivers line breaks as CRLF, which is why mail assertions use \r\n where the SMS
        // assertions use \n.
        return GreenMailUtil.getBody(received[0]);
    }

    String smsText() throws Exception {
        String text = new String(Files.readAllBytes(sms.toPath()));
        assertTrue(text, text.startsWith("To: +95551234567\n"));
        return text;
    }

    @Test
    public void deadSensorIsReportedOnceByMailAndSms() throws Exception {
        // Sensor 7 last reported 5 minutes ago and sensor 8 just now, so only 7 is expected in the
        // list.
        sql("INSERT INTO clusterinfo VALUES (0, 7, NOW() - INTERVAL 5 MINUTE, 90), (0, 8, NOW(), 80)");
        DeadSensorMailTimer t = new DeadSensorMailTimer();
        runOnce(t.timer, t.new RemindTask());
        assertTrue(mailText().startsWith("Following sensors died recently:\r\n7 , "));
        assertTrue(smsText().contains("Following sensors died recently:\n7 , "));

        // Inner tasks of the same timer share its fields, so the count staying at 1 shows the
        // reported sensor is remembered.
        t.new RemindTask().run();
        assertEquals(1, mail.getReceivedMessages().length);
    }

    @Test
    public void hotRegionIsReportedOnceWithin65Seconds() throws Exception {
        // node 6 is in region 2; raw 188 is about 30.09 degrees, above maxTemp 25
        sql("INSERT INTO clusterdata VALUES (6, NOW(), 188, 1000), (1, NOW(), 160, 1000)");
        TemperatureMailTimer t = new TemperatureMailTimer();
        runOnce(t.timer, t.new RemindTask());
        // The mail shows the region id, three tabs, then the converted temperature to two
        // decimals.
        assertTrue(mailText().contains("Region Id\t\tTemperature\r\n2\t\t\t30.09\r\n\r\n"));
        assertTrue(smsText().contains("2\t\t\t30.09\n\n"));

        t.new RemindTask().run();
        assertEquals(1, mail.getReceivedMessages().length);
    }

    @Test
    public void darkRegionIsReported() throws Exception {
        // Node 9's light of 100 is expected to be reported under region 3, while node 2's 900 is
        // not.
        sql("INSERT INTO clusterdata VALUES (9, NOW(), 170, 100), (2, NOW(), 170, 900)");
        LightMailTimer t = new LightMailTimer();
        runOnce(t.timer, t.new RemindTask());
        assertTrue(mailText().contains("Light\r\n3\t\t\t\t100\r\n\r\n"));
        assertTrue(smsText().contains("Light\n3\t\t\t\t100\n\n"));
    }

    @Test
    public void readingsWithinRangeSendNothing() throws Exception {
        // Temperature 160 and light 1000 are both expected to stay inside the greenhouse limits.
        sql("INSERT INTO clusterdata VALUES (6, NOW(), 160, 1000)");
        TemperatureMailTimer t = new TemperatureMailTimer();
        runOnce(t.timer, t.new RemindTask());
        LightMailTimer l = new LightMailTimer();
        runOnce(l.timer, l.new RemindTask());
        assertEquals(0, mail.getReceivedMessages().length);
        assertFalse(sms.exists());
    }

    @Test
    public void aFlagSetToZeroSendsNothingThatWay() throws Exception {
        // With recEmail 0 the alert is expected only in sms.txt; the second half swaps the two
        // flags.
        sql("INSERT INTO clusterdata VALUES (9, NOW(), 170, 100)", "UPDATE greenhouse SET recEmail = 0");
        LightMailTimer t = new LightMailTimer();
        runOnce(t.timer, t.new RemindTask());
        assertEquals(0, mail.getReceivedMessages().length);
        assertTrue(smsText().contains("3\t\t\t\t100"));

        sms.delete();
        sql("UPDATE greenhouse SET recEmail = 1, recSMS = 0");
        // A new timer is needed, because the first one has already reported region 3 and would
        // stay silent.
        t = new LightMailTimer();
        runOnce(t.timer, t.new RemindTask());
        assertTrue(mailText().contains("3\t\t\t\t100"));
        assertFalse(sms.exists());
    }

    @Test
    public void checksReadTheNewestRowsAndCloseTheirStatements() throws Exception {
        // node 9 was dark and hot, then bright; sensor 7 reported, then reported an empty battery
        sql("INSERT INTO clusterdata VALUES (9, NOW() - INTERVAL 5 SECOND, 188, 100), (9, NOW(), 188, 900)",
                "INSERT INTO clusterinfo VALUES (0, 7, NOW() - INTERVAL 1 MINUTE, 90), (0, 7, NOW(), 0)");
        // Node 9's newest row is bright, so no light mail is expected. The same row is still hot,
        // so the temperature check sends one. Sensor 7's newest row has an empty battery, so it is
        // reported dead.
        LightMailTimer l = new LightMailTimer();
        runOnce(l.timer, l.new RemindTask());
        TemperatureMailTimer t = new TemperatureMailTimer();
        runOnce(t.timer, t.new RemindTask());
        DeadSensorMailTimer d = new DeadSensorMailTimer();
        runOnce(d.timer, d.new RemindTask());
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(2, received.length);
        assertTrue(GreenMailUtil.getBody(received[0]).contains("3\t\t\t30.09"));
        assertTrue(GreenMailUtil.getBody(received[1]).startsWith("Following sensors died recently:\r\n7 , "));
        // The driver-specific cast reads each timer connection's count of open statements, which
        // must be zero after a run.
        for (ConnectDatabase c : new ConnectDatabase[] {l.con, t.con, d.con})
            assertEquals(0, ((com.mysql.jdbc.MySQLConnection) c.getCon()).getActiveStatementCount());
    }

    @Test
    public void pastReadingsAveragedOver30Minutes() throws Exception {
        // Rows pair into two 30-minute groups with plain averages, e.g. (160+170)/2 = 165 and
        // (100+200)/2 = 150; this version keeps the raw temperature.
        sql("INSERT INTO clusterdata VALUES (1, '2020-01-15 10:00:00', 160, 100), (1, '2020-01-15 10:10:00', 170, 200), "
                + "(1, '2020-01-15 10:40:00', 180, 300), (1, '2020-01-15 10:50:00', 190, 500)");
        // Month, day and year, used as both the start and the end of the range.
        String[] day = {"1", "15", "2020"};
        assertEquals("2020-01-15 10:00:00.0,165.0,150.0!2020-01-15 10:40:00.0,185.0,400.0!",
                new ConnectDatabase().averagePast(day, day));
    }

    @Test
    public void sampleConversion() {
        assertEquals(30.09, Main.calculate(188), 0.01);
    }
}
