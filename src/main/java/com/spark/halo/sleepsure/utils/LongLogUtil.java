/*
 * Writes long text to the error log in pieces of at most 3072 characters; a null or empty tag or
 * content logs nothing.
 */
package com.spark.halo.sleepsure.utils;

import com.spark.halo.sleepsure.log.Logger;

public class LongLogUtil {

    public static void logLong(String tag, String content) {
        if (tag == null || tag.length() == 0
                || content == null || content.length() == 0)
            return;

        int length = content.length();
        int maxLength = 3072;
        if (length <= maxLength) {
            Logger.error(tag, content);
        } else {
            // For 7000 characters this logs 3072, then 3072, then the remaining 856.
            while (content.length() > maxLength) {
                String logContent = content.substring(0, maxLength);
                content = content.substring(maxLength);
                Logger.error(tag, logContent);
            }
            Logger.error(tag, content);
        }
    }
}
