/*
 * Reads the text log onder.txt, whose lines follow the form Packet writes, and checks it round by
 * round. A CLUSTERINFO line carries id and battery pairs, and a CLUSTERDATA line carries type,
 * parent, light and temperature. A round is a run of CLUSTERINFO lines followed by CLUSTERDATA
 * lines. checkOneRound pairs each report with the data lines naming its head as parent. It prints
 * the round if any value exceeds 1200, and prints the counts if the matched data lines differ from
 * ten per report that lists members.
 */
package readData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Test {

    BufferedReader br;
    Scanner sc;

    /**
     * If the file cannot be opened, the error is only logged and br stays null, so processFile
     * then fails on its first readLine.
     */
    public Test() {
        try {
            br = new BufferedReader(new FileReader("onder.txt"));
        } catch (Exception ex) {
            Logger.getLogger(Test.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void main(String args[]) throws IOException {
        Test t = new Test();
        t.processFile();

    }

    void processFile() throws IOException {
        
        ArrayList<String> oneData = new ArrayList<String>();
        String s;

        boolean roundEnded = false;

        boolean work = true;
        while (work) {

            s = br.readLine();
            if (s == null) {
                work = false;
            } else if (s.startsWith("CLUSTERINFO")) {

                // A CLUSTERINFO after any data starts a new round. Only this branch calls
                // checkOneRound, so the lines still held when the file ends are not checked.
                if (!roundEnded) {
                    oneData.add(s);
                } else {
                    checkOneRound(oneData);
                    roundEnded = false;
                    oneData.clear();
                    oneData.add(s);
                }
            } else if (s.startsWith("CLUSTERDATA")) {
                oneData.add(s);
                roundEnded = true;
            }
        }
    }

    /**
     * Consumes oneData by blanking entries to "" instead of removing them, so indices stay stable;
     * temp keeps an untouched copy for printing.
     */
    public void checkOneRound(ArrayList<String> oneData) {
        int totalRemoved = 0;
        String processedCluster = "";
        int gotData = 0;
        int clusterInfo=0;
        int total = 0;
        String line = "";
        ArrayList<Integer> toBeRemoved = new ArrayList<Integer>();
        ArrayList<String> temp = new ArrayList<String>(oneData);
        
        boolean cont = true;
        while(cont){
            // take the first line that has not been consumed yet
            line = "";
            for(int i=0; i<oneData.size();i++){
                if(!oneData.get(i).equals("")){
                    line = oneData.get(i);
                    oneData.set(i, "");
                    i = oneData.size();
                }
            }
            
            if(line.startsWith("CLUSTERINFO")){
                
                
                // Field 1 is the head id, the first id Packet writes: "CLUSTERINFO 7 90 12 80"
                // gives processedCluster "7", and its five fields count as a report with members.
                processedCluster = line.split(" ")[1];

                if(line.split(" ").length>3){
                    clusterInfo++;
                }

                for(int i=0; i<oneData.size(); i++){
                    if(oneData.get(i).startsWith("CLUSTERDATA")){
                        String[] ar = oneData.get(i).split(" ");
                        // Field 2 of a data line is its parent id, so "CLUSTERDATA 5 7 300 25"
                        // matches head 7.
                        if(oneData.get(i).split(" ")[2].equals(processedCluster)){
                            total++;
                            toBeRemoved.add(i);
                            totalRemoved++;
                        }
                                
                        // Checks every numeric field after the tag; a single value over 1200
                        // prints the round and returns, skipping the count check.
                        for(int j=1; j<ar.length; j++)
                            if(Integer.parseInt(ar[j])>1200){
                                for(int k=0; k<temp.size(); k++)
                                    System.out.println(temp.get(k));
                                
                                return;
                            }
                    }
                }

                for(int i=0;i<toBeRemoved.size();i++){
                    oneData.set( toBeRemoved.get(i) , "");
                }
                toBeRemoved.clear();
            }else if(line.startsWith("CLUSTERDATA")){
                System.out.println("ERROR!!");
            }
            // The loop ends once every entry is blank; an empty round ends after one pass.
            if(calculateSize(oneData) == oneData.size()){
                cont=false;
            }
                
        }
        if(calculateSize(oneData) != oneData.size())  System.out.println("PROBLEM WWAR");

       
        if(total!=10*clusterInfo)
            System.out.println("total: "+total+"   clusterInfo : "+clusterInfo);
    }

    // counts the entries that have already been consumed (emptied)
    int calculateSize(ArrayList<String> ar){
        int ret = 0;
        for (int i=0; i<ar.size(); i++){
            if(ar.get(i).equals("")) ret++;
        }
        return ret;
    }
    

}
