/*
 * Stand-in for the replication host's DateTimeHelper: only getDate.
 */
package oracle.goldengate.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

public class DateTimeHelper {
    /**
     * A date in UTC from "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd:HH:mm:ss", each with an optional
     * fraction of a second, or from "yyyy-MM-dd" alone.
     */
    public static Date getDate(String value) {
        LocalDateTime dateTime = value.length() <= 10
                ? LocalDate.parse(value).atStartOfDay()
                : LocalDateTime.parse(value.substring(0, 10) + "T" + value.substring(11));
        return Date.from(dateTime.toInstant(ZoneOffset.UTC));
    }
}
