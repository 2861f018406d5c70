/*
 * Periodically compares the latest per-region temperatures with the greenhouse limits and sends a
 * mail and/or SMS alert when a region is out of range. The constructor opens the database wrapper
 * and starts a Timer that runs RemindTask every five seconds. Each run reads the limits and the
 * two alert switches from the greenhouse row with ownerId 1, converts each raw reading to Celsius
 * and builds msgText. sentRegionIdList is shared across runs and keeps a region from being alerted
 * again for about a minute.
 */
package alertapp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TemperatureMailTimer {
   
    Timer timer;
    ConnectDatabase con;
    String msgText = "";
    
    /**
     * Regions already alerted, each stamped with its alert time; a region appears at most once
     * because additions go through isSentBefore.
     */
    List<RegionAndTime> sentRegionIdList = new ArrayList<RegionAndTime>();    
    int counter = 0;
    
    
    /**
     * Needs a greenhouse row with ownerId 1, since the result of next() is not checked; the three
     * readers below follow the same pattern.
     */
    public int getMinTemp() throws SQLException{
        Connection c=con.getCon();
        Statement st = c.createStatement();
          ResultSet rs = st.executeQuery("select minTemp from greenhouse where ownerId = 1");
            rs.next();
            int minTemp = rs.getInt("minTemp");
            st.close();
            return minTemp;
    }
     
     public int getMaxTemp() throws SQLException{
         Connection c=con.getCon();
         Statement st = c.createStatement();
          ResultSet rs = st.executeQuery("select maxTemp from greenhouse where ownerId = 1");
            rs.next();
            int maxTemp = rs.getInt("maxTemp");
            st.close();
            return maxTemp;
    }
    
    public TemperatureMailTimer() throws Exception {
        timer = new Timer();
        con = new ConnectDatabase();
        // First run after 15 s, then every 5 s at a fixed rate.
        timer.scheduleAtFixedRate(new RemindTask(), 15000, 5000);
    }
    
    public boolean isMailChecked() throws SQLException{
        Connection c=con.getCon();
        Statement st = c.createStatement();
          ResultSet rs = st.executeQuery("select recEmail from greenhouse where ownerId = 1");
            rs.next();
            boolean recEmail = rs.getBoolean("recEmail");
            st.close();
            return recEmail;
        
    }
    
    public boolean isSMSChecked() throws SQLException{
        Connection c=con.getCon();
        Statement st = c.createStatement();
          ResultSet rs = st.executeQuery("select recSMS from greenhouse where ownerId = 1");
            rs.next();
            boolean recSMS = rs.getBoolean("recSMS");
            st.close();
            return recSMS;
        
    }
    
    /**
     * Rescales the raw value, forms rthr against a 1023 full scale, evaluates t = a + b ln(rthr) +
     * c ln(rthr)^3 and returns 1/t minus 273.15. Example: a raw 180 scales to 512, so rthr = 10000
     * * 511 / 512, about 9980.
     */
    public static double convertTemp(double reading) {
        reading = reading * 6.4 - 640.0;
        double rthr = (10000 * (1023.0 - reading)) / reading;

        double t = (0.001010024 + (0.000242127 * Math.log(rthr)) + (0.000000146 * (Math.pow(Math.log(rthr), 3))));
        double celsius = (Math.pow(t, -1) - 273.15);

        return celsius;
    }
    
    class RemindTask extends TimerTask {

        public void run() {
            
            // Exceptions are kept inside run because one escaping a TimerTask ends the Timer
            // thread and cancels all later runs.
            try {

                try {

                    int minTemp = getMinTemp();
                    int maxTemp = getMaxTemp();
                    List<String> overTempIds = new ArrayList<String>();                    
                    List<int[]> temperatureInfo = con.getData();                   
                    msgText = "The following regions sent following temperature values. Check webpage for the current status.\n\n";
                    msgText = msgText + "Region Id\t\tTemperature\n";
                    GregorianCalendar gc = new GregorianCalendar();
                    // Drops regions alerted more than 65000 ms ago (one minute plus one timer
                    // period) so they can alert again; removal goes through the iterator to avoid
                    // a ConcurrentModificationException.
                    Iterator<RegionAndTime> it = sentRegionIdList.iterator();                  
                    while (it.hasNext()) {
                        RegionAndTime r = it.next();
                        if ((gc.getTime().getTime() - r.time.getTime()) > (60000 + 5000)) {
                            it.remove();
                        }
                    }                   
                    DecimalFormat df = new DecimalFormat("#.##");
                    for (int i = 0; i < temperatureInfo.size(); i++) {
                        // Index 2 is the raw tempAvg from getData; a converted value equal to a
                        // limit counts as in range.
                        if (convertTemp(temperatureInfo.get(i)[2]) < minTemp
                                || convertTemp(temperatureInfo.get(i)[2]) > maxTemp) {
                            // every four sensors form one region
                            if(!isSentBefore((temperatureInfo.get(i)[0] - 1) / 4 + 1)){
                                // Region is (nodeId - 1) / 4 + 1 in integer arithmetic: nodes 1 to
                                // 4 give region 1, and node 7 gives 6 / 4 + 1 = 2. Only regions
                                // new to the list get a message line.
                                sentRegionIdList.add(new RegionAndTime(
                                        ((temperatureInfo.get(i)[0] - 1) / 4 + 1)                                        
                                        ));                              
                            
                            overTempIds.add(Integer.toString((temperatureInfo.get(i)[0] - 1) / 4 + 1));                            
                            msgText = msgText + ((temperatureInfo.get(i)[0] - 1) / 4 + 1) + "\t\t\t" + 
                                    df.format(convertTemp(temperatureInfo.get(i)[2])) + "\n";
                            }
                        } 
                    }
                    
                    msgText = msgText + "\n\n" + "In total, the following sensors measured wrong values recently:\n";
                    // The no-argument RegionAndTime acts as the Comparator; the summary also lists
                    // unexpired regions from earlier runs.
                    Collections.sort(sentRegionIdList, new RegionAndTime());
                    for(int i=0; i<sentRegionIdList.size(); i++){
                        msgText = msgText + sentRegionIdList.get(i).regionId + " , ";
                    }
                    
                    sendMail s = new sendMail();
                    // Sends only if this run added a new region; regions still inside their
                    // one-minute window never trigger a message by themselves.
                    if (!overTempIds.isEmpty()) {
                        // send the alert
                        msgText.substring(0, msgText.length());
                        s.setEmailMsgTxt(msgText);
                        if (isMailChecked()) {
                            
                            s.sendMail(null);
                        }                        if (isSMSChecked()) {
                            new SendSMS(con.getNo(), msgText);
                        }
                    }
                    overTempIds.clear();
                  

                } catch (Exception e) {
                    e.printStackTrace();
                } 
            } catch (Exception ex) {
                Logger.getLogger(TemperatureMailTimer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        private boolean isSentBefore(int regionId) {
            for (int i=0; i<sentRegionIdList.size(); i++){
                if (sentRegionIdList.get(i).regionId == regionId)
                    return true;
            }
            return false;
        }
    }
}
