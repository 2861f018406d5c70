/*
 * Holds one MySQL JDBC connection, opened in the constructor, and reads sensor readings, battery
 * state, cluster membership and user fields through it. getData returns each node's newest recent
 * reading. averagePast uses converter to build day bounds, then averages a date range into periods
 * written as one delimited string. getBatteryInfo sets battery "0" for sensors with no report in
 * the last 130 seconds and counts them in bozukSensor, so getBozukSensor only gives a current
 * value after getBatteryInfo has run. getClusterInfo groups recent sensors under their cluster
 * heads, and getMax sizes those groups.
 */
package alertapp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectDatabase {

    private Connection con = null;
    private String url = "jdbc:mysql://localhost:3306/";
    private String dbName = "leach";
    private String driver = "com.mysql.jdbc.Driver";
    private String userName = "root";
    /**
     * Taken from the db.password system property, with a fixed default used when that property is
     * unset.
     */
    private String password = System.getProperty("db.password", "DB_PASSWORD");
    /**
     * Count of sensors found without a recent report by the latest getBatteryInfo call; that call
     * resets it to zero before counting.
     */
    private int bozukSensor = 0;

    public int getBozukSensor() {
        return bozukSensor;
    }

    /**
     * Loads the driver class by name before DriverManager connects to url plus dbName; a load or
     * connect failure is thrown, so no instance is built without a connection attempt.
     */
    public ConnectDatabase() throws Exception {
        Class.forName(driver).newInstance();
        this.con = DriverManager.getConnection(url + dbName, userName, password);
    }

    public Connection getCon() {
        return con;
    }

    public Timestamp getNow() {
        // Current time minus 5000 ms, so five seconds in the past.
        return new Timestamp(new GregorianCalendar().getTimeInMillis() - 5000);
    }

    //get current data (last 20 seconds, latest row per node)
    public List<int[]> getData() {
        List<int[]> retVal = new ArrayList<int[]>();

        try {
            if (con == null) {
                System.out.println("COnnection NULL");
            }
//Get current data
            PreparedStatement st = con.prepareStatement("SELECT nodeId,tempAvg,lightAvg,MAX(dataTime) FROM clusterdata"
                    + " JOIN (SELECT nodeId node, MAX(dataTime) newest FROM clusterdata WHERE lightAvg < 3000 GROUP BY nodeId) m"
                    + " ON nodeId = m.node AND dataTime = m.newest"
                    + " WHERE TIMESTAMPDIFF(SECOND, dataTime, NOW()) < 20"
                    + " && lightAvg < 3000 "
                    + "GROUP BY nodeId "
                    + "ORDER BY nodeId ASC ");

            // The inner join keeps each node's newest row with lightAvg below 3000; the outer
            // filter then drops that row if it is 20 seconds old or more, so a stale node yields
            // no entry at all.
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                // The array order is nodeId, lightAvg, tempAvg, which is not the SELECT order;
                // tempAvg is cast to int, so 23.7 becomes 23.
                int[] d = new int[]{rs.getInt("nodeId"), rs.getInt("lightAvg"), (int) rs.getDouble("tempAvg")};
                retVal.add(d);
            }
            st.close();
        } catch (Exception e) {
            // On any error the rows gathered so far are returned, which may be an empty list.
            e.printStackTrace();
        }
        return retVal;
    }

    public String converter(String[] input, int type) {
//fix date format for db
        String retVal = null;
        // Input is in month, day, year order: {"MM","DD","YYYY"} with type 1 gives 'YYYY-MM-DD
        // 0:0:0', and type 2 gives the same day ending 23:59:59; any other type returns null.
        if (type == 1) {
            retVal = "'" + input[2] + "-" + input[0] + "-" + input[1] + " 0:0:0'";
        } else if (type == 2) {
            retVal = "'" + input[2] + "-" + input[0] + "-" + input[1] + " 23:59:59'";
        }
        return retVal;
    }

    public String averagePast(String[] fromDate, String[] toDate) {

        String retString = "";
        List<String[]> retVal = new ArrayList<String[]>();
        try {
//Get data from given dates

            if (con == null) {
                System.out.println("COnnection NULL");
            }
            PreparedStatement st = con.prepareStatement("SELECT nodeId,tempAvg,lightAvg,dataTime FROM clusterdata"
                    + " where dataTime > ? and lightAvg < 3000"
                    + " and dataTime < ? ORDER BY dataTime ASC ");
            // Quotes are stripped because the value is bound as a parameter; both bounds are
            // exclusive, from the start of fromDate to the end of toDate.
            st.setString(1, converter(fromDate, 1).replace("'", ""));
            st.setString(2, converter(toDate, 2).replace("'", ""));
            ResultSet rs = st.executeQuery();
            while (rs.next()) {

                // Each row is stored as text {timestamp, lightAvg, tempAvg}; the timestamp text is
                // parsed back below with the matching pattern.
                String[] d = new String[]{rs.getTimestamp("dataTime").toString(), String.valueOf(rs.getInt("lightAvg")), String.valueOf(rs.getDouble("tempAvg"))};
                retVal.add(d);
            }
//Process Data: average readings over 30 minute periods
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            // Two rows or fewer are not processed and the empty string is returned.
            if (retVal.size() > 2) {
                int periodInMillis = 1000 * 60 * 30;
                double avgTemp = 0;
                double avgLight = 0;
                int count = 0;
                // Each pass starts a period at row i and appends "start,avgTemp,avgLight!". Rows
                // at 10:00, 10:10 and 10:40 give one period starting at 10:00 that averages the
                // first two rows; the for loop then ends because i has reached the last index.
                for (int i = 0; i < retVal.size() - 1; i++) {
                    Date date1 = df.parse(retVal.get(i)[0]);
                    Date date2 = df.parse(retVal.get(i + 1)[0]);
                    retString += retVal.get(i)[0];
                    avgTemp += Double.valueOf(retVal.get(i)[2]);
                    avgLight += Double.valueOf(retVal.get(i)[1]);
                    count++;
                    // date1 stays fixed at the period's first row, so later rows join only while
                    // they fall within 30 minutes of that start, not of the previous row.
                    while ((Math.abs(date1.getTime() - date2.getTime()) < periodInMillis) && (i < retVal.size() - 1)) {
                        avgTemp += Double.valueOf(retVal.get(i + 1)[2]);
                        avgLight += Double.valueOf(retVal.get(i + 1)[1]);
                        count++;
                        i++;
                        // Keeps date2 from reading past the list end; once i is the last index,
                        // the i check in the while condition ends the loop.
                        if (i < retVal.size() - 1) {
                            date2 = df.parse(retVal.get(i + 1)[0]);
                        }
                    }
                    retString += "," + String.valueOf(avgTemp / count) + "," + String.valueOf(avgLight / count) + "!";
                    // Accumulators are reset so each period averages only its own rows.
                    count = 0;
                    avgTemp = 0;
                    avgLight = 0;
                }
                return retString;

            } else {
                return retString;
            }

        } catch (SQLException ex) {
            // On failure the periods already appended are still returned.
            Logger.getLogger(ConnectDatabase.class.getName()).log(Level.SEVERE, null, ex);
            return retString;
        } catch (Throwable e) {
            e.printStackTrace();
            return retString;
        }
    }

    public List<String[]> getBatteryInfo() {
        // Reset so the count reflects only this call.
        bozukSensor = 0;
        List<String[]> retVal = new ArrayList<String[]>();
        List<String[]> retVal2 = new ArrayList<String[]>();
        try {

            if (con == null) {
                System.out.println("COnnection NULL");
            }
            Statement st = con.createStatement();
            // First query: the newest row per sensor at any time, in sensorId order.
            ResultSet rs = st.executeQuery("SELECT sensorId,battery,MAX(dataTime) FROM clusterinfo JOIN (SELECT sensorId id, MAX(dataTime) newest FROM clusterinfo GROUP BY sensorId) m"
                    + " ON sensorId = m.id AND dataTime = m.newest GROUP BY sensorId ORDER BY sensorId ASC");

            while (rs.next()) {
                String[] d = new String[2];
                d[0] = Integer.toString(rs.getInt("sensorId"));
                d[1] = Integer.toString(rs.getInt("battery"));
                retVal.add(d);
            }
            rs.close();
            // Second query: sensors with at least one row in the last 130 seconds.
            ResultSet rs2 = st.executeQuery("SELECT sensorId,battery,MAX(dataTime) FROM clusterinfo"
                    + " WHERE TIMESTAMPDIFF(SECOND, dataTime, NOW()) < 130 GROUP BY sensorId ORDER BY sensorId ASC");
            boolean flag = false;
            while (rs2.next()) {
                String[] d = new String[2];
                d[0] = Integer.toString(rs2.getInt("sensorId"));
                d[1] = Integer.toString(rs2.getInt("battery"));
                retVal2.add(d);
            }
            st.close();
            // sensors with no recent report get battery "0" and are counted as broken
            if (retVal.size() != retVal2.size()) {
                for (int i = 0; i < retVal.size(); i++) {
                    for (int j = 0; j < retVal2.size(); j++) {
                        if (retVal.get(i)[0].equals(retVal2.get(j)[0])) {
                            flag = true;
                        }
                    }
                    if (!flag) {
                        retVal.get(i)[1] = "0";
                        bozukSensor++;
                    }
                    flag = false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable e) {
        }

        return retVal;
    }

    /**
     * Returns the phone of the user with userid 1, or an empty string when no such row exists; SQL
     * errors go to the caller.
     */
    public String getNo() throws SQLException {
        String ret = "";
        if (con == null) {
            System.out.println("COnnection NULL");
        }
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery("SELECT phone from user where userid=1");

        if (rs.next()) {
            ret = rs.getString("phone");
        }
        rs.close();
        st.close();
        return ret;
    }

    /**
     * Same lookup as getNo but for the mail column.
     */
    public String getMail() throws SQLException {
        String ret = "";
        if (con == null) {
            System.out.println("COnnection NULL");
        }
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery("SELECT mail from user where userid=1");

        if (rs.next()) {
            ret = rs.getString("mail");
        }
        rs.close();
        st.close();
        return ret;
    }

    /**
     * Returns the largest list size divided by three with integer division; sizes 4 and 7 give 1
     * and 2, so 2; an empty list returns 0.
     */
    public int getMax(List<List<String>> cluster) {
        int maxRow = 0;

        for (int i = 0; i < cluster.size(); i++) {
            if (maxRow < ((cluster.get(i).size()) / 3)) {
                maxRow = ((cluster.get(i).size()) / 3);
            }
        }
        return maxRow;
    }

    /**
     * True when any user row with this mail has a password exactly equal to pass; no matching row
     * gives false.
     */
    public boolean checkUser(String uName, String pass) throws Exception {
        boolean isUser = false;
        if (con == null) {
            System.out.println("Connection NULL");
        }
        PreparedStatement st = con.prepareStatement("SELECT * FROM user WHERE mail = ?");
        st.setString(1, uName);
        ResultSet rs = st.executeQuery();

        while (rs.next()) {
            if (rs.getString("password").equals(pass)) {
                isUser = true;
            }
        }
        return isUser;
    }

    /**
     * Collects ghName from every greenhouse row, in result order.
     */
    public List<String> selectAllGH() throws Exception {
        List<String> GHs = new ArrayList<String>();
        if (con == null) {
            System.out.println("Connection NULL");
        }
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery("SELECT * FROM greenhouse");
        while (rs.next()) {
            GHs.add(rs.getString("ghName").toString());
        }
        return GHs;
    }

    public List<List<String>> getClusterInfo() throws SQLException {
        List<List<String>> retVal = new ArrayList<List<String>>();
        List<List<String>> retValTemp = new ArrayList<List<String>>();
        Timestamp timeRead = null;
        String idRead = null;
        String parentId = null;

        try {

            if (con == null) {
                System.out.println("COnnection NULL");
            }

            Statement st = con.createStatement();
            Statement st2 = con.createStatement();

            // Sensors that reported within the last 70 seconds, each paired with its newest
            // timestamp.
            ResultSet rs = st.executeQuery("SELECT sensorId, MAX(dataTime) "
                    + " FROM clusterinfo "
                    + " WHERE TIMESTAMPDIFF(SECOND, dataTime, NOW()) < 70 "
                    + " GROUP BY sensorId ORDER BY parentId ASC");

            while (rs.next()) {
                timeRead = rs.getTimestamp("MAX(dataTime)");
                idRead = Integer.toString(rs.getInt("sensorId"));
                // A second Statement is used because running a new query on st would close rs
                // while it is still being read. Each sensor's parentId is taken from the row at
                // that exact newest timestamp.
                ResultSet inner = st2.executeQuery("SELECT parentId from clusterinfo "
                        + " where sensorid = " + idRead + " and dataTime = '" + timeRead + "'");
                inner.next();
                parentId = Integer.toString(inner.getInt("parentId"));

                List<String> d = new ArrayList<String>();
                d.add(parentId);
                d.add(idRead);
                retValTemp.add(d);
            }

            // cluster heads (parentId 0) start a cluster list
            for (int i = 0; i < retValTemp.size(); i++) {
                if (retValTemp.get(i).get(0).equals("0")) {
                    List<String> d = new ArrayList<String>();
                    d.add(retValTemp.get(i).get(1));
                    retVal.add(d);

                }
            }
            // members are appended to their head's list
            for (int k = 0; k < retValTemp.size(); k++) {

                // Rows (0,5), (5,7), (0,8) give [[5,7],[8]]: the head id comes first, then its
                // members.
                if (!retValTemp.get(k).get(0).equals("0")) {
                    for (List<String> s : retVal) {
                        if (s.get(0).equals(retValTemp.get(k).get(0))) {
                            s.add(retValTemp.get(k).get(1));
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            // SQL errors are rethrown; other errors are printed, and the clusters built so far are
            // returned.
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable e) {
        }

        return retVal;
    }
}
