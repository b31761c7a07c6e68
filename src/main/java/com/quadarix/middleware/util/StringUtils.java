/*
 * Pulls the first run of digits out of a string as an int, long or double, with -1 meaning none
 * was found or parsing failed. It also hands out ids from a shared, wrapping counter.
 */
package com.quadarix.middleware.util;

public class StringUtils {
    private static int BORN_UNIQ_VALUE = 131415926;
    private static int MAX_UNIQ_VALUE = BORN_UNIQ_VALUE * 2;
    private static int cur_uniq = BORN_UNIQ_VALUE;

    public static int StringToInt(String str)
    {
        int ret = -1;
        int size = str.length();
        StringBuffer sb =new StringBuffer();
        char c;
        boolean bFindFirstNum = false;
        // Leading non-digits are skipped and the scan stops at the first non-digit after a digit,
        // so "ab12c34" gives 12. A minus sign is never kept, so the only negative result is -1.
        for(int i=0;i<size;i++){
            c = str.charAt(i);
            if (c >= '0' && c <= '9') {
                bFindFirstNum = true;
                sb.append(c);
            }
            else if(bFindFirstNum)
                break;
        }
        if(sb.length() >0 ){
            try {
                // A run too long for int, e.g. "9999999999", throws here and yields -1.
                ret = Integer.parseInt(sb.toString());
            } catch(NumberFormatException e) {
                ret = -1;
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static long StringToLong(String str)
    {
        long ret = -1;
        int size = str.length();
        StringBuffer sb =new StringBuffer();
        char c;
        boolean bFindFirstNum = false;
        for(int i=0;i<size;i++){
            c = str.charAt(i);
            if (c >= '0' && c <= '9') {
                bFindFirstNum = true;
                sb.append(c);
            }
            else if(bFindFirstNum)
                break;
        }
        if(sb.length() >0 ){
            try {
                ret = Long.parseLong(sb.toString());
            } catch(NumberFormatException e) {
                ret = -1;
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static double StringToDouble(String str)
    {
        double ret = -1.0;
        int size = str.length();
        StringBuffer sb =new StringBuffer();
        char c;
        boolean bFindFirstNum = false;
        for(int i=0;i<size;i++){
            c = str.charAt(i);
            if (c >= '0' && c <= '9') {
                bFindFirstNum = true;
                sb.append(c);
            } else if (  c=='.') {
                if(bFindFirstNum)
                    sb.append(c);
            } else if(bFindFirstNum)
                break;
        }
        if(sb.length() >0 ){
            String strTmp = sb.toString();
            try {
                if(!strTmp.endsWith("."))
                    ret = Double.parseDouble(strTmp);
                else
                    ret = Double.parseDouble(strTmp.substring(0, strTmp.length() - 1));
            } catch(NumberFormatException e) {
                ret = -1.0;
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static int newUniqueId()
    {
        // Ids go from 131415927 up to 262831852, then wrap to 131415926. The counter is static and
        // shared by all callers.
        cur_uniq++;
        if (cur_uniq > MAX_UNIQ_VALUE)
            cur_uniq = BORN_UNIQ_VALUE;

        return cur_uniq;
    }

}
