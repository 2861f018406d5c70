/*
 * Feeds hand-built base-station frames to melvotec.Packet the way the serial reader does. It then
 * checks the rows written to clusterdata and clusterinfo and the lines logged to datas.txt. setUp
 * empties both tables and creates a Packet, whose constructor is expected to throw
 * IllegalStateException when the database refuses the login. frame builds the bytes, read turns
 * them into the "%"-separated hex text that allData accumulates and calls bridge, and rows and
 * lines read the results back.
 */
package melvotec;

import static org.junit.Assert.*;

import alertapp.AlertTest;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class PacketTest {

    Packet p;

    @Before
    public void setUp() throws Exception {
        AlertTest.sql("DELETE FROM clusterdata", "DELETE FROM clusterinfo");
        p = new Packet();
    }

    /** A base-station frame: 0x7e, seven bytes, the type and the fields, low byte first, 0x7e. */
    static List<Integer> frame(int type, int... fields) {
        // The type takes two bytes, low byte first, like the fields, which is why a zero follows
        // it.
        List<Integer> bytes = new ArrayList<Integer>(List.of(0x7e, 0, 0, 0, 0, 0, 0, 0, type, 0));
        for (int f : fields) {
            // Splits a 16-bit value, e.g. 400 becomes 144 then 1.
            bytes.add(f & 0xff);
            bytes.add(f >> 8);
        }
        bytes.add(0x7e);
        return bytes;
    }

    /** Hands bytes to the packet as one read of SimpleRead.serialEvent does. */
    void read(List<Integer> bytes) throws Exception {
        StringBuffer temp = new StringBuffer();
        for (int b : bytes)
            temp.append(Integer.toHexString((byte) b) + "%");
        // Appending before bridge mirrors one serial read, and an incomplete frame stays in
        // allData for the next call.
        p.allData.append(temp);
        p.bridge();
    }

    static String rows(String query) throws Exception {
        String out = "";
        try (Connection c = AlertTest.connect()) {
            ResultSet rs = c.createStatement().executeQuery(query);
            while (rs.next())
                out += rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + ";";
        }
        return out;
    }

    static List<String> lines() throws Exception {
        return Files.readAllLines(Paths.get("datas.txt"));
    }

    @Test
    public void clusterInfoStoresHeadAndMembers() throws Exception {
        // size 14 bytes: head 3 with battery 90, members 1 and 2 with batteries 200 and 70
        read(frame(4, 14, 90, 3, 200, 1, 70, 2));
        // The head is stored under parentId 0 and each member under the head's id 3.
        assertEquals("0 3 90;3 1 200;3 2 70;",
                rows("SELECT parentId, sensorId, battery FROM clusterinfo ORDER BY parentId, sensorId"));
        assertEquals(List.of("CLUSTERINFO 3 90 1 200 2 70 "), lines());
    }

    @Test
    public void clusterDataStoresOneRow() throws Exception {
        // light 400 and temperature 188 hold bytes above 0x7f
        read(frame(5, 3, 400, 188));
        assertEquals("3 188 400;", rows("SELECT nodeId, tempAvg, lightAvg FROM clusterdata"));
        // The log keeps frame order (type, node, light, temperature), while the query lists
        // temperature before light.
        assertEquals(List.of("CLUSTERDATA 5 3 400 188"), lines());
    }

    @Test
    public void twoFramesInOneRead() throws Exception {
        List<Integer> bytes = frame(5, 3, 400, 188);
        bytes.addAll(frame(5, 10, 500, 170));
        read(bytes);
        assertEquals(List.of("CLUSTERDATA 5 3 400 188", "CLUSTERDATA 5 10 500 170"), lines());
        assertEquals("3 188 400;10 170 500;", rows("SELECT nodeId, tempAvg, lightAvg FROM clusterdata ORDER BY nodeId"));
    }

    @Test
    public void frameInTwoPartsWaitsForTheRest() throws Exception {
        List<Integer> bytes = frame(5, 3, 400, 188);
        // The first nine bytes stop before the type, so nothing may be stored until the second
        // read completes the frame.
        read(bytes.subList(0, 9));
        assertEquals("", rows("SELECT nodeId, tempAvg, lightAvg FROM clusterdata"));
        read(bytes.subList(9, bytes.size()));
        assertEquals("3 188 400;", rows("SELECT nodeId, tempAvg, lightAvg FROM clusterdata"));
    }

    @Test
    public void aPacketThatThrowsIsNotReadAgain() throws Exception {
        List<Integer> bytes = frame(5, 3, 400, 188);
        // A type-5 frame with no fields makes bridge throw. The frame before it is still expected
        // to be stored once, and nothing is replayed on the next read.
        bytes.addAll(frame(5));
        for (List<Integer> read : List.of(bytes, frame(5)))
            try {
                read(read);
                fail();
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        read(frame(5, 10, 500, 170));
        assertEquals("3 188 400;10 170 500;", rows("SELECT nodeId, tempAvg, lightAvg FROM clusterdata ORDER BY nodeId"));
    }

    @Test(expected = IllegalStateException.class)
    public void noDatabaseStopsTheReader() throws Exception {
        String password = System.getProperty("db.password", "");
        // A wrong password makes the connection fail; finally restores it so later tests can
        // connect.
        System.setProperty("db.password", "wrong");
        try {
            new Packet();
        } finally {
            System.setProperty("db.password", password);
        }
    }

    @Test
    public void wrongTypeStoresNothing() throws Exception {
        // An unknown type is logged as WRONGPACKET with four hex digits and stores nothing, and
        // the next frame is still handled.
        read(frame(6, 3, 400, 188));
        read(frame(5, 3, 400, 188));
        assertEquals(List.of("WRONGPACKET 0006", "CLUSTERDATA 5 3 400 188"), lines());
        assertEquals("3 188 400;", rows("SELECT nodeId, tempAvg, lightAvg FROM clusterdata"));
        assertEquals("", rows("SELECT parentId, sensorId, battery FROM clusterinfo"));
    }
}
