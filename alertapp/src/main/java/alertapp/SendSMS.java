/*
 * Sends an SMS by running an external gateway program whose path comes from the sms.gateway system
 * property, with a default install path as fallback.
 */
package alertapp;

public class SendSMS {
    
    public SendSMS(String no,String message) throws Exception
    {

            Runtime rt = Runtime.getRuntime();
 
            Process p=rt.exec(new String[] {
                    System.getProperty("sms.gateway", "C:\\Program Files (x86)\\Ozeki\\OzekiNG - SMS Gateway\\SendSMS.exe"),
                    "-h", "127.0.0.1:9500",
                    "-u", "admin",
                    "-p", "PASSWORD",
                    "-r", "+9"+no,
                    "-m", " "+message });
                   
            // Blocks the calling timer thread until the program exits, so that timer's later runs
            // wait.
            p.waitFor();
    }
    
}
