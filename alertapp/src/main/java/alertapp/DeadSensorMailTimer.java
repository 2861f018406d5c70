/*
 * Polls sensor battery readings once a minute and sends an email and/or SMS alert when a sensor
 * first reports zero. The constructor opens the database wrapper, fills 50 status slots with
 * "Alive" and starts the timer. Each RemindTask run marks newly zeroed sensors "Dead", builds a
 * message listing the new and all dead sensors, and reads the greenhouse recEmail and recSMS flags
 * to pick the channels. No slot is set back to "Alive", so a sensor alerts at most once while this
 * object lives.
 */
package alertapp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeadSensorMailTimer {

    Timer timer;
    ConnectDatabase con;
    String msgText = "The following sensor / sensors are dead : ";
    /**
     * Indexed by sensor id, so database ids must lie in 0–49; a larger id throws inside run, and
     * the catch abandons the rest of that run.
     */
    List <String> sensors = new ArrayList();
    public boolean isMailChecked() throws SQLException 
    {
        Connection c = con.getCon();
        Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("select recEmail from greenhouse where ownerId = 1");
        rs.next();
        boolean recEmail = rs.getBoolean("recEmail");
        st.close();
        return recEmail;
        
    }
    
    public boolean isSMSChecked() throws SQLException 
    {
        Connection c = con.getCon();
        Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("select recSMS from greenhouse where ownerId = 1");
        rs.next();
        boolean recSMS = rs.getBoolean("recSMS");
        st.close();
        return recSMS;
        
    }
    public DeadSensorMailTimer() throws Exception
    {
        timer = new Timer();
        con = new ConnectDatabase();
        for(int i = 0; i < 50; i++)
            sensors.add("Alive");
        // The first run comes after 15 s and then every 60 s, on the timer's own thread.
        timer.scheduleAtFixedRate(new RemindTask(), 15000,60000);
        
    } 
    
    class RemindTask extends TimerTask {
        
        public void run() {
            try
            {
                List <String> thisTurnDeadIds = new ArrayList();
                // if sensor is dead and already sent e-mail before no need to rewrite
                List <String[]> batteryInfo = con.getBatteryInfo();
                msgText = "Following sensors died recently:\n";
                // update sensor states & msgText
                for(int i = 0; i < batteryInfo.size(); i++)
                    if(batteryInfo.get(i)[1].equals("0") && sensors.get(Integer.parseInt(batteryInfo.get(i)[0])).equals("Alive"))
                    {
                        System.out.println(batteryInfo.get(i)[0]);
                        // add to this turn dead list
                        sensors.set(Integer.parseInt(batteryInfo.get(i)[0]), "Dead");
                        thisTurnDeadIds.add(batteryInfo.get(i)[0]);
                        msgText = msgText + batteryInfo.get(i)[0] + " , ";
                    }
                msgText = msgText+"\nIn total, the following sensors are dead:\n";
                for(int i = 0; i < sensors.size(); i++)
                    if(sensors.get(i).equals("Dead"))
                        msgText = msgText + i + ", ";
                sendMail s = new sendMail();
                // if there is a newly dead sensor, send it via mail / SMS
                if(!thisTurnDeadIds.isEmpty())
                {
                    msgText.substring(0, msgText.length()-4);
                    s.setEmailMsgTxt(msgText);
                    if(isMailChecked())
                        s.sendMail(null);
                    if(isSMSChecked())
                        new SendSMS(con.getNo(), msgText);
                        
                }
                thisTurnDeadIds.clear();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
