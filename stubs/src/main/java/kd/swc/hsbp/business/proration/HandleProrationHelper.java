// Stand-in for the payroll base library's proration dates.
package kd.swc.hsbp.business.proration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HandleProrationHelper {
    /** The same day at the given time ("HH:mm:ss"). */
    public static Date replaceDateTime(Date date, String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(new SimpleDateFormat("yyyy-MM-dd ").format(date) + time);
        } catch (ParseException e) {
            throw new IllegalArgumentException(time, e);
        }
    }
}
