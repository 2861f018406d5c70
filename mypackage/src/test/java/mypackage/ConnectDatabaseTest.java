/*
 * Tests mypackage.ConnectDatabase against the same MySQL tables. setUp resets them through the
 * object's own connection to one user and two greenhouses, the second with all values and flags at
 * zero. The cases cover current readings per region, 30-minute averages over a date range, battery
 * state and the dead-sensor count, cluster membership, login, greenhouse names, settings and the
 * checkbox mapping.
 */
package mypackage;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;

public class ConnectDatabaseTest {

    ConnectDatabase db;

    @Before
    public void setUp() throws Exception {
        db = new ConnectDatabase();
        for (String s : new String[] {"DELETE FROM user", "DELETE FROM greenhouse", "DELETE FROM clusterdata",
                "DELETE FROM clusterinfo", "INSERT INTO user VALUES (1, 'owner@example.com', '5551234567', 'secret')",
                "INSERT INTO greenhouse VALUES (1, 1, 'North', 10, 25, 500, 2500, 1, 0), (2, 1, 'South', 0, 0, 0, 0, 0, 0)"})
            db.getConnection().createStatement().executeUpdate(s);
    }

    /**
     * Takes the table name and VALUES clause together, e.g. "clusterdata VALUES (...)".
     */
    void insert(String values) throws Exception {
        db.getConnection().createStatement().executeUpdate("INSERT INTO " + values);
    }

    @Test
    public void currentReadingsOneRowPerRegion() throws Exception {
        // node 9 is too bright, node 13 too old, node 2 reported before node 1 in the same region
        insert("clusterdata VALUES (2, NOW() - INTERVAL 5 SECOND, 170, 300), (1, NOW(), 188, 400), "
                + "(6, NOW(), 170, 900), (9, NOW(), 170, 3500), "
                + "(13, NOW() - INTERVAL 1 MINUTE, 170, 900)");
        // One array per region, holding node id, light and raw temperature. Node 1's newer row is
        // expected to win over node 2's, and out-of-range or stale rows are expected to be
        // dropped.
        List<int[]> data = db.getData();
        assertEquals(2, data.size());
        assertArrayEquals(new int[] {1, 400, 188}, data.get(0));
        assertArrayEquals(new int[] {6, 900, 170}, data.get(1));
    }

    @Test
    public void pastReadingsAveragedOver30Minutes() throws Exception {
        String[] day = {"1", "15", "2020"};
        insert("clusterdata VALUES (1, '2020-01-15 10:00:00', 188, 100), (1, '2020-01-15 10:10:00', 188, 200), "
                + "(1, '2020-01-16 10:40:00', 188, 300)");
        // With one group on the 15th and a row on the 16th, the expected result is empty; adding a
        // second group makes both appear.
        assertEquals("", db.averagePast(day, day));

        insert("clusterdata VALUES (1, '2020-01-15 10:40:00', 188, 300), (1, '2020-01-15 10:50:00', 188, 500)");
        // Unlike the alertapp version, averages come back converted, so the expected value is
        // computed rather than written out.
        String temp = String.valueOf(ConnectDatabase.convertTemp(188));
        assertEquals("2020-01-15 10:00:00.0," + temp + ",150.0!2020-01-15 10:40:00.0," + temp + ",400.0!",
                db.averagePast(day, day));
    }

    @Test
    public void sensorWithNoRecentReportIsCountedDead() throws Exception {
        // Sensor 7's only report is 5 minutes old and is expected with battery "0". Sensor 8 is
        // expected with its newest battery, 80.
        insert("clusterinfo VALUES (0, 7, NOW() - INTERVAL 5 MINUTE, 90), (0, 8, NOW() - INTERVAL 1 MINUTE, 95), "
                + "(0, 8, NOW(), 80)");
        List<String[]> batteries = db.getBatteryInfo();
        assertArrayEquals(new String[] {"7", "0"}, batteries.get(0));
        assertArrayEquals(new String[] {"8", "80"}, batteries.get(1));
        assertEquals(1, db.getBozukSensor());
    }

    @Test
    public void membersAreListedUnderTheirHead() throws Exception {
        // Heads have parentId 0; head 12 reported 2 minutes ago and is expected to be missing.
        insert("clusterinfo VALUES (0, 3, NOW(), 90), (10, 1, NOW(), 80), (3, 2, NOW(), 70), (0, 10, NOW(), 90), "
                + "(3, 4, NOW(), 80), (0, 12, NOW() - INTERVAL 2 MINUTE, 90)");
        List<List<String>> clusters = db.getClusterInfo();
        // Member order is not fixed, so members are sorted, and the set comparison ignores cluster
        // order.
        for (List<String> cluster : clusters)
            Collections.sort(cluster.subList(1, cluster.size()));
        assertEquals(Set.of(List.of("3", "2", "4"), List.of("10", "1")), new HashSet<List<String>>(clusters));
        assertEquals(1, db.getMax(clusters));
    }

    @Test
    public void loginNeedsTheRightPassword() throws Exception {
        assertTrue(db.checkUser("owner@example.com", "secret"));
        assertFalse(db.checkUser("owner@example.com", "wrong"));
        // An empty password must be rejected like a wrong one.
        assertFalse(db.checkUser("owner@example.com", ""));
    }

    @Test
    public void greenhousesAndSettings() throws Exception {
        assertEquals(List.of("North", "South"), db.selectAllGH());
        // Mail, phone, the four limits as strings, then the two flags as "true" and "false".
        assertEquals(List.of("owner@example.com", "5551234567", "10", "25", "500", "2500", "true", "false"),
                db.getSettings(1));
        insert("user VALUES (2, 'grower@example.com', '5557654321', 'other')");
        assertEquals(List.of("grower@example.com", "5557654321"), db.getSettings(2).subList(0, 2));
        assertEquals("1", db.castCheckBox("on"));
        assertEquals("0", db.castCheckBox(null));
    }
}
