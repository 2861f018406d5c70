/*
 * Wraps one JDBC connection to a MySQL database and turns sensor, user and greenhouse tables into
 * plain lists and strings. The constructor opens the connection, and every query method after it
 * reads the shared field con. Readings come from clusterdata, and sensor topology and battery
 * levels come from clusterinfo. convertTemp turns raw temperature values into degrees for
 * averagePast, and converter builds the date bounds that averagePast binds. getBatteryInfo also
 * resets and updates the bozukSensor counter, so getBozukSensor reflects only its latest call.
 */
package mypackage;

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

public class ConnectDatabase {

	private Connection con = null;
	private String url = "jdbc:mysql://localhost:3306/";
	private String dbName = "leach";
	private String driver = "com.mysql.jdbc.Driver";
	private String userName = "root";
	/**
	 * Read from the db.password system property, with a fixed fallback when the property is unset.
	 */
	private String password = System.getProperty("db.password", "CHANGE_ME");

	/**
	 * Set to zero and then counted up by getBatteryInfo; no other method changes it.
	 */
	private int bozukSensor = 0;

	public Connection getConnection() {
		return this.con;
	}

	public int getBozukSensor() {
		return this.bozukSensor;
	}
	
	
	/**
	 * The raw value is rescaled, turned into a quotient, then passed through 1/(a + b ln x + c
	 * ln³x), and 273.15 is subtracted. For example, 200 rescales to 640, giving a quotient of
	 * 5984.375 and a result of about 38.2. A rescaled value of 0 divides by zero, and one of 1023
	 * or more takes the log of a non-positive number.
	 */
	public static double convertTemp(double reading) {

		reading = 6.4*reading-640;

		double rthr = (10000*(1023-reading)/reading);
		double t = (0.001010024+0.000242127*Math.log(rthr)+0.000000146*Math.pow(Math.log(rthr),3));

		return Math.pow(t, -1) - 273.15;
	}
	

	public ConnectDatabase() throws Exception {
		Class.forName(driver).newInstance();
		this.con = DriverManager.getConnection(url + dbName, userName,
				password);
	}

	public Timestamp getNow() {
		// Gives a timestamp five seconds before the current clock time.
		return new Timestamp(new GregorianCalendar().getTimeInMillis() - 5000);

	}

	/**
	 * Each array is {nodeId, lightAvg, (int) tempAvg}, which is not the SELECT order, and the
	 * temperature is left raw. Nodes are grouped four to a region, so nodes 1 to 4 form region 0
	 * and 5 to 8 form region 1. Each region contributes its newest row with lightAvg below 3000,
	 * and only if that row is under 20 seconds old. On any exception the rows gathered so far are
	 * returned.
	 */
	public List<int[]> getData() {
		List<int[]> retVal = new ArrayList<int[]>();
		int[] d;

		try {
			if (con == null)
			{
				System.out.println("COnnection NULL");
			}

			PreparedStatement st = con
					.prepareStatement("SELECT nodeId,tempAvg,lightAvg,MAX(dataTime)"
							+ " FROM clusterdata JOIN (SELECT (nodeId-1) DIV 4 region, MAX(dataTime) newest FROM clusterdata "
							+ "WHERE lightAvg < 3000 GROUP BY region) m ON (nodeId-1) DIV 4 = m.region AND dataTime = m.newest "
							+ "WHERE TIMESTAMPDIFF(SECOND, dataTime, NOW()) < 20 && lightAvg < 3000 "
							+ "GROUP BY (nodeId-1) DIV 4 ORDER BY nodeId ASC ");

			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				
					d = new int[] { rs.getInt("nodeId"), rs.getInt("lightAvg"),
							(int) rs.getDouble("tempAvg") };

				
					retVal.add(d);
				

			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return retVal;
	}
	
	
	
	/**
	 * Maps a null parameter to "0" and any other value, including an empty string, to "1".
	 */
	public String castCheckBox(String s) throws Exception{
		
		if(s == null)
			return "0";
		else 
			return "1";

		
	}
	/**
	 * Reorders the parts as input[2]-input[0]-input[1], so {"a","b","c"} with type 1 gives 'c-a-b
	 * 0:0:0'. Type 2 gives the end of that day instead, and any other type returns null.
	 */
	public String converter (String[] input, int type){
		
		String retVal = null;
		if(type==1)
			retVal = "'"+input[2]+ "-"+input[0]+"-"+input[1]+" 0:0:0'";
		else if(type==2)
			retVal = "'"+input[2]+ "-"+input[0]+"-"+input[1]+" 23:59:59'";
		
		return retVal;
		
	}



	/**
	 * Returns mail and phone for each matching user, then six values for greenhouse 1 in column
	 * order. With one row each, that makes eight entries. Both queries run on the same Statement,
	 * so the first result set is closed before the second runs.
	 */
	public ArrayList<String> getSettings(int uId) throws SQLException{
		ArrayList<String> s = new ArrayList<String>();

		if (con == null) {
			System.out.println("COnnection NULL");
		}
		Statement st = con.createStatement();
		
		ResultSet rs = st.executeQuery("SELECT mail,phone FROM user WHERE userid = " + uId);
		while (rs.next()) {

			s.add(rs.getString("mail"));
			s.add(rs.getString("phone"));
		}
		rs.close();
		
		ResultSet rs2 = st.executeQuery("SELECT minTemp,maxTemp,minLight,maxLight,recEmail,recSMS FROM greenhouse WHERE grenhouseId = 1 ");
		while (rs2.next()) {

			s.add(Integer.toString(rs2.getInt("minTemp")));
			s.add(Integer.toString(rs2.getInt("maxTemp")));
			s.add(Integer.toString(rs2.getInt("minLight")));
			s.add(Integer.toString(rs2.getInt("maxLight")));

			s.add(Boolean.toString(rs2.getBoolean("recEmail")));
			s.add(Boolean.toString(rs2.getBoolean("recSMS")));

		}
		rs2.close();
		System.out.println(s.size());

		return s;
	}

	/**
	 * Returns "" unless the range holds more than two rows.
	 */
	public String averagePast(String[] fromDate, String[] toDate) {
		String retString = "";
		ArrayList<String[]> retVal = new ArrayList<String[]>();
		String[] d;

		try {
			if (con == null) {
				System.out.println("COnnection NULL");
			}
			PreparedStatement st = con.prepareStatement(
					"SELECT nodeId,tempAvg,lightAvg,dataTime"
					+ " FROM clusterdata"
					+" where dataTime > ? and lightAvg < 3000 "
					+" and dataTime < ? ORDER BY dataTime ASC ");

			// converter wraps the value in quotes; bind it without them
			String from = converter(fromDate,1);
			String to = converter(toDate,2);
			st.setString(1, from.substring(1, from.length()-1));
			st.setString(2, to.substring(1, to.length()-1));
					
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
					// Each row becomes {timestamp text, light, converted temperature}, and the
					// averaging below parses that timestamp text back into a Date.
					d = new String[] { rs.getTimestamp("dataTime").toString(),
							String.valueOf(rs.getInt("lightAvg")),
							String.valueOf(convertTemp(rs.getDouble("tempAvg"))) };
					retVal.add(d);	
			}
			

			//////AVERAGE HERE 
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

			// Rows are grouped while each next row lies within 30 minutes of the group's first
			// row, and each group emits "start,avgTemp,avgLight!". With rows at 0, 10, 25 and 40
			// minutes, the first three form one group. The outer loop then stops before the last
			// index, so the 40-minute row is not emitted.
			if(retVal.size() > 2){
				int periodInMillis = 30*60*1000;
				double avgTemp = 0;
				double avgLight = 0;
				int count = 0;

				for(int i = 0; i < retVal.size()-1;i++){
					
					Date date1 = df.parse(retVal.get(i)[0]);
					retString += retVal.get(i)[0]; 
					avgTemp += Double.valueOf(retVal.get(i)[2]);
					avgLight += Double.valueOf(retVal.get(i)[1]);
					count++;
					
					// Compares against date1, the group's first row, not the previous row, so a
					// group never spans more than 30 minutes.
					while( i<retVal.size()-1 && Math.abs((date1.getTime()-df.parse( retVal.get(i+1)[0]).getTime()) ) < periodInMillis){
						avgTemp += Double.valueOf(retVal.get(i+1)[2]);
						avgLight += Double.valueOf(retVal.get(i+1)[1]);
						i++;
						count++;
						
					}
					
					retString += ","+String.valueOf(avgTemp/count)+","+String.valueOf(avgLight/count)+"!";
					avgTemp = 0;
					avgLight = 0;
					count=0;
					
				}


				return retString;
			}
		
			
		} catch (java.sql.SQLException ex){
			ex.printStackTrace();
			return retString;
		}catch (Throwable e) {
			e.printStackTrace();
			return retString;
		}


		return retString;
	}

	/**
	 * The first query takes each sensor's newest battery value. The second lists sensors heard
	 * within the last 130 seconds. When the two counts differ, each sensor missing from the second
	 * list gets battery "0" and increments bozukSensor. When the counts are equal, no sensor is
	 * checked.
	 */
	public List<String[]> getBatteryInfo() {
		bozukSensor = 0;
		List<String[]> retVal = new ArrayList<String[]>();

		List<String[]> retVal2 = new ArrayList<String[]>();
		try {
			if (con == null) { 
				System.out.println("COnnection NULL");
			}
			Statement st = con.createStatement();

			ResultSet rs = st
					.executeQuery("SELECT sensorId,battery,MAX(dataTime) "
							+ "FROM clusterinfo JOIN (SELECT sensorId id, MAX(dataTime) newest FROM clusterinfo GROUP BY sensorId) m "
							+ "ON sensorId = m.id AND dataTime = m.newest " + "GROUP BY sensorId ORDER BY sensorId ASC"); 

			while (rs.next()) {
				String[] d = new String[2];
				d[0] = Integer.toString((rs.getInt("sensorId")));
				d[1] = Integer.toString((rs.getInt("battery")));
				retVal.add(d);
			}
			rs.close();

			ResultSet rs2 = st
					.executeQuery("SELECT sensorId,battery,MAX(dataTime) "
							+ "FROM clusterinfo "
							+ "WHERE TIMESTAMPDIFF(SECOND, dataTime, NOW()) < 130 "
							+ "GROUP BY sensorId ORDER BY sensorId ASC");
			while (rs2.next()) {
				String[] d = new String[2];
				d[0] = Integer.toString((rs2.getInt("sensorId")));
				d[1] = Integer.toString((rs2.getInt("battery")));

				retVal2.add(d);
			}

			boolean flag = false;

			if (retVal.size() != retVal2.size()) {
				for (int i = 0; i < retVal.size(); i++) {
					for (int j = 0; j < retVal2.size(); j++)
						if (retVal.get(i)[0].equals(retVal2.get(j)[0]))
							flag = true;
					if (!flag) { 
						retVal.get(i)[1] = "0";
						bozukSensor++;
					}
					flag = false;

				}

			}

			return retVal;
		} catch (Exception ex) {
			ex.printStackTrace();
			return retVal;
		} catch (Throwable e) {

			return retVal;
		}

	}

	/**
	 * Returns the largest list size divided by three with integer division, so sizes 7 and 4 give
	 * 2. An empty argument gives 0.
	 */
	public int getMax(List<List<String>> cluster) {
		int maxRow = 0;
		for (int i = 0; i < cluster.size(); i++) {
			if (maxRow < (cluster.get(i).size() / 3))
				maxRow = cluster.get(i).size() / 3;

		}

		return maxRow;
	}

	/**
	 * True when any user row with this mail has a password column equal to pass.
	 */
	public boolean checkUser(String uName, String pass) throws Exception {

		boolean isUser = false;

		if (con == null) {
			System.out.println("Connection NULL");
		}
		PreparedStatement st = con
				.prepareStatement("SELECT * FROM user WHERE mail = ?");
		st.setString(1, uName);

		ResultSet rs = st.executeQuery();
		while (rs.next()) {

			if (rs.getString("password").equals(pass))
				isUser = true;

		}

		if (isUser == false)
			return false;
		else
			return true;

	}

	/**
	 * Returns ghName from every greenhouse row, in the order the database returns them.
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

	/**
	 * Sensors heard within 70 seconds are paired with the parentId stored at their newest
	 * timestamp. Entries with parent "0" start a list, and each other entry is appended to the
	 * list whose first element equals its parent. Sensors whose parent is not a list head are left
	 * out.
	 */
	public List<List<String>> getClusterInfo() throws java.sql.SQLException {

		List<List<String>> retVal = new ArrayList<List<String>>();

		ArrayList<List<String>> retValTemp = new ArrayList<List<String>>();

		Timestamp timeRead = null;

		String idRead = null;

		String parentId = null;
		try {
			try {

				if (con == null) {
					System.out.println("COnnection NULL");
				}
				Statement st = con.createStatement();

				Statement st2 = con.createStatement();

				ResultSet rs = st
						.executeQuery("SELECT sensorId, MAX(dataTime)  "
								+ "FROM clusterinfo  "
								+ "WHERE TIMESTAMPDIFF(SECOND, dataTime, NOW()) < 70 "
								+ "GROUP BY sensorId ORDER BY parentId ASC");

				while (rs.next()) {

					timeRead = rs.getTimestamp("MAX(dataTime)");
					idRead = Integer.toString((rs.getInt("sensorId")));

					ResultSet inner = st2
							.executeQuery("SELECT parentId from clusterinfo  where sensorid = "
									+ idRead
									+ " and dataTime = '"
									+ timeRead
									+ "'");
					// If no row matches, getInt throws SQLException, which the catch blocks below
					// rethrow.
					inner.next(); 
					parentId = Integer.toString(inner.getInt("parentId"));

					List<String> d = new ArrayList<String>(); 
					d.add(parentId);															
					d.add(idRead);

					retValTemp.add(d);

				}

				for (int i = 0; i < retValTemp.size(); i++) {
					if (retValTemp.get(i).get(0).equals("0")) {
						List<String> d = new ArrayList<String>();
						d.add(retValTemp.get(i).get(1));
						retVal.add(d);

					}
				}

				for (int k = 0; k < retValTemp.size(); k++) {

					if (!retValTemp.get(k).get(0).equals("0")) {

						for (List<String> s : retVal) {
							if (s.get(0).equals(retValTemp.get(k).get(0))) {
								s.add(retValTemp.get(k).get(1));
							}

						}

					}
				}

				return retVal;
			}

			catch (SQLException ex) {
				throw ex;
			}
			catch (Exception ex) {
				ex.printStackTrace();

				
				
				return retVal;
			}
		} catch (SQLException ex) {
			throw ex;
		} catch (Throwable e) {

			return retVal;
		}

	}

}
