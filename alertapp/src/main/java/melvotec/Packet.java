package melvotec;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes '%'-separated hex byte strings from the serial link, appends a text log to "datas.txt"
 * and stores the values through Database.
 */
public class Packet {

	private int destAddr;
	private int handlerId;
	private int groupType;
	private int msgLen;
	private int groupId;
	StringBuffer allData= new StringBuffer();
	DecimalFormat df = new DecimalFormat("#.##");
	/**
	 * The initializers of bufwr and database run at construction time, so creating a Packet opens
	 * "datas.txt" for writing and opens a database connection.
	 */
	private static List<String> halfPackets= new ArrayList<String>();
	BufferedWriter bufwr  = new BufferedWriter(new FileWriter ("datas.txt"));

        private Database database = new Database();


	Packet() throws IOException{
         
	}

	/**
	 * Normalises each byte to two hex digits. An 8-character form such as "ffffff9c" comes from a
	 * negative byte widened to int and keeps its last 2 digits, giving "9c". A single digit such
	 * as "a" becomes "0a".
	 */
	public String[] trimBytes(String[] bytes)
	{
		String[] bytesTrimmed= new String[bytes.length];


		for(int i=0; i<bytes.length; i++)
		{
			if(bytes[i].length()==8)
				bytesTrimmed[i]= bytes[i].substring(6);
			else if(bytes[i].length()==1)
				bytesTrimmed[i]= "0"+bytes[i];
			else
				bytesTrimmed[i]=bytes[i];

		}
		return bytesTrimmed;

	}


  
        public String findPacketType(String data) throws IOException
        {

            // Throws NumberFormatException on non-hex input. The packet type sits at bytes 8–9,
            // little-endian.
            int type = Integer.parseInt(data,16);
            if(type==5)
            {
                
                return "CLUSTERDATA";
            }
            else if(type==4)
            {

                return "CLUSTERINFO";
            }
            else
            {

                bufwr.append("WRONGPACKET "+data+"\n"); // the sender sent a wrong packet
                return "WRONG PACKET";
            }



        }


        
	
	
        /**
         * Multi-byte fields are little-endian, so the higher index is placed first. For example,
         * bytes "05","00" at 8 and 9 give "0005", which is type 5.
         */
        public synchronized String  processPacket(String s) throws IOException
	{
            System.out.println(s);
		String[] bytes= s.split("%");
		String[] bytesTrimmed= trimBytes(bytes);
		String[] data= new String[10];
                data[0]=bytesTrimmed[9]+bytesTrimmed[8];
                String typeOfPacket = findPacketType(data[0]);
                System.out.println(typeOfPacket);
                if(typeOfPacket.equals("CLUSTERINFO"))
                {
                    // size is in bytes. The first 2 bytes are excluded, and every 4 remaining
                    // bytes form one (id, battery) pair, so size 10 gives 2 pairs.
                    int size=Integer.parseInt(bytesTrimmed[11]+bytesTrimmed[10],16);
                    List<Integer> sensors= new ArrayList<Integer> ();
                    bufwr.append("CLUSTERINFO ");
                    for(int i=0; i< (size-2)/4; i++)
                    {
                        //parse in reverse order
                        bufwr.append(Integer.parseInt(bytesTrimmed[15+4*i]+bytesTrimmed[14+4*i],16) + " ");
                        bufwr.append(Integer.parseInt(bytesTrimmed[13+4*i]+bytesTrimmed[12+4*i],16) + " ");
                        sensors.add(Integer.parseInt(bytesTrimmed[15+4*i]+bytesTrimmed[14+4*i],16));
                        sensors.add(Integer.parseInt(bytesTrimmed[13+4*i]+bytesTrimmed[12+4*i],16));
                       
                    }
                    
                      //put to database

                    database.insertClusterInfo(sensors);
                    
                    bufwr.append("\n");

                }
                else if(typeOfPacket.equals("CLUSTERDATA"))
                {

                        bufwr.append("CLUSTERDATA ");

                        data[1]=bytesTrimmed[11]+bytesTrimmed[10]; // parentid
                        data[2]=bytesTrimmed[13]+bytesTrimmed[12]; // light
                        data[3]=bytesTrimmed[15]+bytesTrimmed[14]; //temperature
                        int CHId=Integer.parseInt(data[1], 16);
                        // The temperature is parsed as an integer and then widened to double.
                        double avgTemp=Integer.parseInt(data[3], 16);
                        int avgLight=Integer.parseInt(data[2], 16);
                        bufwr.append(Integer.parseInt(data[0],16)+" "+ Integer.parseInt(data[1],16)+" "+ Integer.parseInt(data[2],16) + " "+ Integer.parseInt(data[3],16)+"\n");
                        //put to database
                        database.insertClusterData(CHId, avgTemp, avgLight);



                }

                bufwr.flush();
                // Callers ignore the return value.
                return "asd";

	}

        //expects properly split packets
	public synchronized void bridge() throws IOException
	{

                String data = new String(allData);
                int index = data.indexOf("%7e%7e%");
                //if index of  %7e%7e% is -1 , means there is no chance for that packet to
                //to be split therefore it should end with %7e%
                if(index==-1)
                {
                    
                    if(data.endsWith("%7e%"))
                    {
                        allData=new StringBuffer();
                        processPacket(data);

                    }
                }
                else
                {
                    //from first index untill last index in the data, processPackets iteratively
                    while(index!=-1)
                    {
                        // index+4 keeps the first "%7e%", cutting between the two frame bytes.
                        // allData keeps only what follows, so a packet that throws is not read again.
                        allData= new StringBuffer(data.substring(index+4));
                        processPacket(data.substring(0,index+4));
                        data=data.substring(index+4);
                        index=data.indexOf("%7e%7e%");
                    }
                    if(data.endsWith("%7e%"))
                    {
                        allData=new StringBuffer();
                        processPacket(data);
                        data="";
                    }
                    // Any unfinished tail stays buffered until more bytes arrive.
                    allData= new StringBuffer(data);

                }

	}
	
}
