/*
 * Opens one MySQL connection when constructed and writes cluster reports into two tables:
 * clusterinfo gets one row per (sensor id, battery) pair, and clusterdata gets one row of averaged
 * readings per cluster head. Each insert method stamps its rows with the current time and logs any
 * SQLException instead of throwing it, so the caller keeps running after a failed write.
 */
package melvotec;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Database {
    private Connection con = null;
    private String url = "jdbc:mysql://localhost:3306/";
    private String dbName = "leach";
    private String driver = "com.mysql.jdbc.Driver";
    private String userName = "root";
    private String password = System.getProperty("db.password", "changeme");

    /**
     * A failed driver load or connection is rethrown as IllegalStateException, so no Database
     * object exists without an open connection.
     */
    public Database(){

        //Connect to DB
        try{                
            // If the connection fails, the reader stops here with the cause.
            Class.forName(driver).newInstance();
            con = DriverManager.getConnection(url+dbName,userName,password);
        }catch(Exception ex){
            throw new IllegalStateException(ex);
        }

    }

    /**
     * sensors is a flat list of (id, battery) pairs whose first pair is the cluster head; the head
     * is stored with parentid 0 and every later pair with the head's id as parent, so [7, 90, 12,
     * 80] gives rows (0, 7, 90) and (7, 12, 80), all with one shared timestamp.
     */
    public void insertClusterInfo(List<Integer> sensors){

        try{
            // Fewer than two entries means there is no head pair, so nothing is written.
            if(sensors.size()<2) return;


            Statement st = con.createStatement();

             Timestamp timestamp = new Timestamp(0);
             timestamp.setTime(new GregorianCalendar().getTimeInMillis());

            st.executeUpdate("INSERT INTO clusterinfo(parentid, sensorid, dataTime, battery) "
                    + "VALUES('0', '"+sensors.get(0)+"', '"+timestamp+"', '"+sensors.get(1)+"')");

            for(int i=2; i<sensors.size(); i+=2){

                st.executeUpdate("INSERT INTO clusterinfo(parentid, sensorid, dataTime, battery) "
                    + "VALUES('"+sensors.get(0)+"', '"+sensors.get(i)+"', '"+timestamp+"', '"+sensors.get(i+1)+"')");
            }

        }catch(SQLException ex){
            Logger.getLogger(Database.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void insertClusterData(int CHId, double avgTemp, int avgLight){

        try{
            Statement st = con.createStatement();

             Timestamp timestamp = new Timestamp(0);
             timestamp.setTime(new GregorianCalendar().getTimeInMillis());

            st.executeUpdate("INSERT INTO clusterdata(nodeId, dataTime, tempAvg, lightAvg) "
                    + "VALUES('"+CHId+"','"+timestamp+"','"+avgTemp+"','"+avgLight+"')");

        }catch(SQLException ex){
            Logger.getLogger(Database.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
