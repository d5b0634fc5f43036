/*
 * Helpers that turn integer byte values into hexadecimal text, or into numbers rebuilt from hex
 * digits, plus two-digit decimal text. Each method is static and works only on its arguments.
 */
package com.spark.halo.sleepsure.utils;

import java.text.DecimalFormat;

public class ByteUtils {

    /**
     * 将低字节 abyte 与高字节 bbyte 拼成十六进制后解析为整数
     */
    public static int hexPairToInt(int abyte,int bbyte) {

        // Pad the low byte to two digits so that its digits stay in the low positions; for example
        // abyte 0x5 and bbyte 0x1 give "1" + "05" = "105", which parses as 261.
        String ahex=Integer.toHexString(abyte);
        if(ahex.length()==1)
            ahex="0"+ahex;

        // The high byte is not padded, since leading digits do not change the parsed value.
        String big=Integer.toHexString(bbyte);



        String hex = big+ahex;


        int result = Integer.valueOf(hex, 16);

        return result;

    }


    /**
     * Left-pads with zeros up to digits characters; longer results are left as they are, so
     * padHex(10, 4) gives "000a" and padHex(0x12345, 2) gives "12345".
     */
    public static String padHex(int num,int digits){

        String ret=Integer.toHexString(num);

        while(ret.length()<digits){

            ret="0"+ret;

        }
        return ret;
    }
    /**
     * Always at least two digits, so 7 gives "07" and 123 stays "123".
     */
    public static String formatTwoDigits(int num){
        DecimalFormat decimalFormat = new DecimalFormat("00");
        return decimalFormat.format(num);

    }

    /**
     * Each of the six values is padded to two lowercase hex digits and joined with no separator,
     * giving twelve characters when every value fits in one byte.
     */
    public static String toHex6Bytes(int byteA,int byteB,int byteC,int byteD,int byteE,int byteF){
        return ByteUtils.padHex(byteA,2) +
                ByteUtils.padHex(byteB,2) +
                ByteUtils.padHex(byteC,2) +
                ByteUtils.padHex(byteD,2) +
                ByteUtils.padHex(byteE,2) +
                ByteUtils.padHex(byteF,2);
    }


}
