/*
 * Returns the device time zone's current UTC offset in hours as text, including daylight saving
 * when it is in effect.
 */
package com.spark.halo.sleepsure.utils;

import java.util.Date;
import java.util.TimeZone;

public class TimeZoneUtil {
    public static String getUtcOffsetHours(){
        String utc = "";
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        boolean inDaylightTime = tz.inDaylightTime(now);//判断当前时间，是否夏时令
        int dstSavings = tz.getDSTSavings();//如果是夏时令，返回偏差值（毫秒）
        int rawOffset = tz.getRawOffset();//获取GMT对应的偏差值
        // The offset is cut to whole minutes first. For +5:30 that is 330 minutes, giving "5.5",
        // and -5:00 gives "-5.0".
        float h = (inDaylightTime ? rawOffset + dstSavings : rawOffset) / 60000;
        if (h < 0) {
            utc += "-";
            h = -h;
        }
        return utc + (h / 60F);
    }
}
