/*
 * Pairs a region id with the moment it was reported, and also serves as a comparator that orders
 * such pairs by ascending region id.
 */
package alertapp;

import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

public class RegionAndTime implements Comparator<RegionAndTime>
    {
        Integer regionId;
        Date time;

        /**
         * Leaves both fields null; it is used only as the comparator instance.
         */
        public RegionAndTime() 
        {
        }
        
        /**
         * Stamps the current time, which LightMailTimer compares with now to expire entries after
         * 65 s.
         */
        public RegionAndTime(Integer regionId) 
        {
            this.regionId = regionId;
            GregorianCalendar gc = new GregorianCalendar();
            time = gc.getTime();
        }

        @Override
        public int compare(RegionAndTime o1, RegionAndTime o2) {
            if (o1.regionId < o2.regionId) {
                return -1;
            } else if (o1.regionId == o2.regionId) {
                return 0;
            } else {
                return 1;
            }

        }
    }
