/*
 * Listens on the serial port named COM5 and turns each batch of received bytes into hex text with
 * a '%' after every byte. That text is appended to the shared Packet's allData buffer, and
 * bridge() is then called to cut out complete frames and process them. main must create the Packet
 * before opening the port, because event callbacks use it. If no serial port has that name, no
 * listener is ever created.
 */
package melvotec;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.TooManyListenersException;

public class SimpleRead implements SerialPortEventListener {
	
		/**
		 * main sets this to the matching port just before calling the constructor, and the
		 * constructor opens whatever port this holds.
		 */
		static CommPortIdentifier portId;
		static Enumeration portList;

		
		static final Object lock = new Object();
		BufferedInputStream inputStream;
		SerialPort serialPort;
		Thread readThread;		
		static Packet p1;
		static int mark= 0;
		static String sendToProcess= new String();
		static int x=0;

	
		public static void main(String[] args) throws IOException, NoSuchPortException {
			p1= new Packet();
                        portList = CommPortIdentifier.getPortIdentifiers();
	                while (portList.hasMoreElements()) {
			portId = (CommPortIdentifier) portList.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				if (portId.getName().equals("COM5")) {
				new SimpleRead();
				}
		}
	}

}
		
		public SimpleRead() {
                    

		try {
			// If the port is in use, the reader prints why and listens to nothing.
			serialPort = (SerialPort) portId.open("SimpleReadApp", 5000);
		} catch (PortInUseException e) {System.out.println(e); return;}
		
			try {
				serialPort.addEventListener(this);
			} catch (TooManyListenersException e) {System.out.println(e);}
                        
			serialPort.notifyOnDataAvailable(true);

			try {
                            System.out.println("df");
				// 57600 baud, 8 data bits, 1 stop bit, no parity.
				serialPort.setSerialPortParams(57600,
			SerialPort.DATABITS_8,
			SerialPort.STOPBITS_1,
			SerialPort.PARITY_NONE);
				} catch (UnsupportedCommOperationException e) {System.out.println(e);}

			}
		
		
		/**
		 * Only DATA_AVAILABLE does any work; every other event type falls through to the break.
		 */
		public void serialEvent(SerialPortEvent event) {	
			int j=0;
			switch (event.getEventType()) {
			case SerialPortEvent.BI:
			case SerialPortEvent.OE:
			case SerialPortEvent.FE:
			case SerialPortEvent.PE:
			case SerialPortEvent.CD:
			case SerialPortEvent.CTS:
			case SerialPortEvent.DSR:
			case SerialPortEvent.RI:
			case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
				break;
			case SerialPortEvent.DATA_AVAILABLE:

			// Any exception is printed and swallowed here, so a packet that fails to parse does
			// not stop later events from being handled.
			try {
                                StringBuffer temp= new StringBuffer();
								
								inputStream = new BufferedInputStream(serialPort.getInputStream());
								
                                // each received byte is appended as hex followed by '%'
                                while(inputStream.available()>0){
                                byte[] readBuffer = new byte[1000];
                                j= inputStream.read(readBuffer);
								for(int p=0; p<j; p++){
								
								// toHexString works on the sign-extended int, so byte 0x05 gives
								// "5" and byte 0xff gives "ffffffff"; Packet.trimBytes later pads
								// the first to "05" and cuts the second to "ff".
								temp=temp.append(Integer.toHexString(readBuffer[p])+"%");
								
							
								}
                                            
                                p1.allData.append(temp);
								
								temp=new StringBuffer();
                                }

								inputStream.close();
                                                                // bridge runs only after all currently available
                                                                // bytes are buffered; a frame that is still
                                                                // incomplete stays in allData until a later event
                                                                // adds the rest.
                                                                p1.bridge();
				
			} catch (Exception e) {System.out.println(e);}

			break;
			}
		}

		
}
