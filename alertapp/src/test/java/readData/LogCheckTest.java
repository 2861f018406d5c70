/*
 * Writes a sample log to onder.txt, runs readData.Test.main with System.out captured, and compares
 * the printed report. The expected report shows only the round holding the value 1500. It omits
 * the round with a line no cluster claims, the clean round and the unfinished last round.
 */
package readData;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class LogCheckTest {

    @org.junit.Test
    public void reportsTheFaultsOfEachRound() throws Exception {
        String ten = "";
        // Ten identical lines form the round that is expected to pass.
        for (int i = 0; i < 10; i++)
            ten += "CLUSTERDATA 5 3 400 188\n";
        Files.write(Paths.get("onder.txt"), (
                // two lines for cluster 3 and one that no cluster claims
                "CLUSTERINFO 3 90 1 80 \nCLUSTERDATA 5 3 400 188\nCLUSTERDATA 5 9 400 188\nCLUSTERDATA 5 3 400 188\n"
                // a value over 1200
                + "CLUSTERINFO 3 90 1 80 \nCLUSTERDATA 5 3 1500 188\n"
                // a round with nothing wrong
                + "CLUSTERINFO 3 90 1 80 \n" + ten
                // the last round is not finished
                + "CLUSTERINFO 3 90 1 80 \n").getBytes());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("ERROR!!\ntotal: 2   clusterInfo : 1\n"
                + "CLUSTERINFO 3 90 1 80 \nCLUSTERDATA 5 3 1500 188\n", printed.toString());
    }
}
