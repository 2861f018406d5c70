/*
 * Starts the three alert timers and prints one sample temperature conversion; the non-daemon timer
 * threads keep the process alive after main returns.
 */
package alertapp;

public class Main {
    
    public static void main(String[] args) throws Exception
    {
        new DeadSensorMailTimer();
        new TemperatureMailTimer();
        new LightMailTimer();
       
        System.out.println(calculate(188));
    }
    
    // converts a raw thermistor reading to degrees Celsius (Steinhart-Hart)
    public static double calculate(double reading)
    {
         reading = reading*(6.4) - 640;
           double rthr = (10000.0 * ((1023.0) - reading) / (reading));
            double a = 1.010024E-03;

            double b = 2.42127E-04;

            double c = 1.46E-07;
            
         double t = a + (b * Math.log(rthr)) + (c * Math.pow(Math.log(rthr),3));
        return Math.pow(t,-1) - 273.15; 
    
    }
    
        
}
