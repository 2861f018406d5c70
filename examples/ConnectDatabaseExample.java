import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import mypackage.ConnectDatabase;

/**
 * Prints what each call of the greenhouse data layer returns for today's rows in "leach".
 * Arguments: a user's mail and password, for the login check.
 */
public class ConnectDatabaseExample {

	public static void main(String[] args) throws Exception {
		ConnectDatabase db = new ConnectDatabase();
		LocalDate now = LocalDate.now();
		// {month, day, year}, the order converter expects, covering today's full day.
		String[] today = { "" + now.getMonthValue(), "" + now.getDayOfMonth(), "" + now.getYear() };

		for (int[] region : db.getData())
			System.out.println("getData: " + Arrays.toString(region));
		System.out.println("averagePast: " + db.averagePast(today, today));
		for (String[] sensor : db.getBatteryInfo())
			System.out.println("getBatteryInfo: " + Arrays.toString(sensor));
		// Read after getBatteryInfo, which sets this count.
		System.out.println("getBozukSensor: " + db.getBozukSensor());
		List<List<String>> clusters = db.getClusterInfo();
		System.out.println("getClusterInfo: " + clusters + ", getMax: " + db.getMax(clusters));
		// args[0] is the mail and args[1] the password. Without both, this line throws after
		// everything above has printed.
		System.out.println("checkUser: " + db.checkUser(args[0], args[1]));
		System.out.println("selectAllGH: " + db.selectAllGH());
		System.out.println("getSettings: " + db.getSettings(1));
		System.out.println("castCheckBox: " + db.castCheckBox("on") + " " + db.castCheckBox(null));
	}
}
