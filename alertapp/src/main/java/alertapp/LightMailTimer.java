/*
 * Checks light readings every 5 seconds and sends an email and/or SMS alert when a sensor reads
 * below the greenhouse minLight. Sensor ids are grouped four to a region. Each reported region is
 * kept with its report time in sentRegionIdList, so it is not reported again until 65 seconds have
 * passed. Each run prunes expired entries, adds new low-light regions, sorts the list by region
 * id, and builds a message with both the new regions and every region still in the window; mail or
 * SMS go out only when at least one region is new.
 */
package alertapp;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LightMailTimer {

    Timer timer;
    ConnectDatabase con;
    String msgText = "";
    /**
     * Shared across runs; holds one entry per region reported within the last 65 s.
     */
    List<RegionAndTime> sentRegionIdList = new ArrayList();
    int counter = 0;
    // returns min light value
    public int getMinLight() throws SQLException 
    {
        Connection c = con.getCon();
        Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("select minLight from greenhouse where ownerId = 1");
        rs.next();
        int minLight = rs.getInt("minLight");
        st.close();
        return minLight;
        
    }
    public LightMailTimer() throws Exception
    {
        timer = new Timer();
        con = new ConnectDatabase();
        // The first run comes after 15 s and then every 5 s, so a region that stays dark is
        // reported again on the first run after its entry passes 65 s, which is roughly every 70
        // s.
        timer.scheduleAtFixedRate(new RemindTask(), 15000,5000);
    } 
    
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
    
    class RemindTask extends TimerTask {
        public void run() {
            try {
                try {
                    List<String> lowLightIds = new ArrayList();
                    // if region sent low light and was already reported recently no need to rewrite
                    List<int[]> lightInfo = con.getData();
                    // gets minimum light
                    int minLight = getMinLight();
                    msgText = "The following regions sent following light values. Check webpage for the current status\n";
                    msgText = msgText + "Region Id\t\t\t"+"Light\n";
                    // drop regions reported more than 65 seconds ago
                    GregorianCalendar gc = new GregorianCalendar();
                    Iterator<RegionAndTime> iter = sentRegionIdList.iterator();
                    while (iter.hasNext()) {
                        RegionAndTime r = iter.next();
                        // Pruning has to come before the scan below; otherwise an expired entry
                        // would still block a fresh report for that region.
                        if(gc.getTime().getTime()-r.time.getTime() > 65000)
                            iter.remove();
                    }
                    for (int i = 0; i < lightInfo.size(); i++) {
                        // every 4 consecutive sensor ids form one region
                        if (lightInfo.get(i)[1] < minLight) {
                            // Example: sensor 6 gives (6-1)/4+1 = 2 and sensor 4 gives (4-1)/4+1 =
                            // 1, so sensors 1–4 form region 1 and 5–8 region 2. Several dark
                            // sensors in one region produce a single line, which shows the first
                            // one's value.
                            if(!isSentBefore(((lightInfo.get(i)[0]-1 )/ 4) + 1))
                            {
                                sentRegionIdList.add(new RegionAndTime(((lightInfo.get(i)[0] - 1) / 4) + 1));
                                lowLightIds.add(Integer.toString(((lightInfo.get(i)[0]-1) / 4) + 1));
                                msgText = msgText + (((lightInfo.get(i)[0]-1) / 4) + 1) + "\t\t\t\t" + lightInfo.get(i)[1] + "\n";
                            }
                        }
                    }

                    // Sorting only sets the order of the total list in the message; the no-arg
                    // instance acts purely as the comparator.
                    Collections.sort(sentRegionIdList, new RegionAndTime());

                    msgText = msgText + "\n" + "In total, the following sensors measured wrong values recently:\n";
                    for (int i = 0; i < sentRegionIdList.size(); i++) {

                        msgText = msgText + sentRegionIdList.get(i).regionId + " , ";

                    }

                    sendMail s = new sendMail();
                    // if any region reported low light, send it via mail / SMS
                    if (!lowLightIds.isEmpty()) {
                        msgText.substring(0, msgText.length());
                        s.setEmailMsgTxt(msgText);
                        if (isMailChecked()) 
                            s.sendMail(null);
                        if (isSMSChecked()) 
                            new SendSMS(con.getNo(), msgText);
                    }
                    lowLightIds.clear();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                // Not reached: the inner catch already handles every Exception.
                Logger.getLogger(LightMailTimer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        /**
         * Linear scan; because pruning runs first, a match means the region was reported within
         * the last 65 s.
         */
        private boolean isSentBefore(int groupId) {
            for (int i = 0; i < sentRegionIdList.size(); i++) {
                if (sentRegionIdList.get(i).regionId == groupId) {
                    return true;
                }
            }

            return false;
        }
    }
    
    
}
