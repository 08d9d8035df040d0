/*
 * Builds the hex-string command frames sent to the device and cuts fixed character ranges out of
 * its replies, plus a few decimal access-code generators. Each frame builder joins a command byte,
 * the two-byte field "ffbb" and a payload, then wraps it as "AA55", a length byte and an XOR
 * checksum from calculateChecksum, which relies on hexToBytes and toPaddedHex. Many builders start
 * the payload with validateDeviceId's result, which carries the password only for an
 * eight-character sn. Parsers remove spaces, append substrings to the caller's list and return
 * that list. Dates travel as a 32-bit packed timestamp made by encodeTimestamp or
 * currentTimestampHex and read back by decodeTimestamp. All state is static.
 */
package com.dh.bluelock.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static, so callers use the class without creating instances.
 */
public final class PacketBuilder {

    /**
     * 响应对应返回码的Map
     */
    private static final Map resultCodes = new ResultCodeMap();

    /**
     * AES密钥
     */
    public static final byte[] aesKey = new byte[]{0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    /**
     * 命令编码
     */
    static final Map commandNames = new CommandNameMap();

    /**
     * 获取结果码
     */
    public final static int getResultCode() {
        // Looks up the value stored under "ffbb" in the result-code map and unboxes it. The map
        // must hold an Integer under that key: an absent key unboxes null and throws
        // NullPointerException, and any other type fails the cast.
        return (Integer) resultCodes.get("ffbb");
    }

    /**
     * 日期时间的数据格式化对象
     */
    public static SimpleDateFormat dateTimeFormat;

    /**
     * 日期的数据格式化对象
     */
    public static SimpleDateFormat dateFormat;

    /** 日期时间格式模板 */
    private static String dateTimePattern = "yyyy-MM-dd HH:mm:ss";

    /**日期格式模板*/
    private static String datePattern = "yyyy-MM-dd";

    static {
        // Static initializers run in source order, and the two pattern fields are assigned above
        // this block. Moving them below it would hand null to SimpleDateFormat during class
        // loading.
        dateTimeFormat = new SimpleDateFormat(dateTimePattern, Locale.CHINA);
        dateFormat = new SimpleDateFormat(datePattern, Locale.CHINA);
    }

    /**
     * 取得当前时间的数据包时戳
     */
    private static String currentTimestampHex() {
        // Reads the local clock once and packs it the same way encodeTimestamp does. Year minus
        // 2000 goes in six bits at 26-31, month in four at 22-25, day in five at 17-21, hour in
        // five at 12-16, minute in six at 6-11 and second in six at 0-5. Calendar months start at
        // zero, hence the +1. Each mask clips a field to its width, so a year offset above 63
        // wraps.
        Calendar instance = Calendar.getInstance();
        // Width 8 makes toPaddedHex return exactly eight uppercase hex digits, even when the top
        // bit is set and Integer.toHexString yields a full eight-digit two's-complement string.
        return toPaddedHex(
            (((instance.get(Calendar.YEAR) - 2000) << 26) & 0xFC000000)
                + (((instance.get(Calendar.MONTH) + 1) << 22) & 0x3C00000)
                + ((instance.get(Calendar.DATE) << 17) & 0x3E0000)
                + ((instance.get(Calendar.HOUR_OF_DAY) << 12) & 0x1F000)
                + ((instance.get(Calendar.MINUTE) << 6) & 0xFC0)
                + (instance.get(Calendar.SECOND) & 0x3f), 8);
    }

    /**
     * 将日期时间转换成16进制时间戳.<br>
     * @param paramYear 年（大于2000时减去2000，否则直接使用）
     */
    private final static String encodeTimestamp(int paramYear, int paramMonth,
                                                int paramDay, int paramHour, int paramMinute, int paramSecond) {
        // A year above 2000 becomes an offset. A smaller value is taken to be an offset already,
        // so a full year and its offset from 2000 give the same field.
        int i = 0;
        if (paramYear > 2000) {
            i = paramYear - 2000;
        }else{
            i=paramYear;
        }
        // Month must be one-based here, unlike Calendar. Worked example with fields year 5, month
        // 1, day 2, hour 3, minute 4, second 5: 0x14000000 + 0x400000 + 0x40000 + 0x3000 + 0x100 +
        // 0x5 = 0x14443105, returned as "14443105".
        return toPaddedHex(
            ((i << 26) & 0xFC000000)
                + ((paramMonth << 22) & 0x3C00000)
                + ((paramDay << 17) & 0x3E0000)
                + ((paramHour << 12) & 0x1F000)
                + ((paramMinute << 6) & 0xFC0)
                + (paramSecond & 0x3f),
            8);
    }

    /**
     * 将从设备取回的16进制时间戳还原为时间字符串.<br>
     * @param paramHexTimestamp 16进制时间戳
     * @return 时间字符串（yyyy-MM-dd HH:mm:ss）
     */
    private final static String decodeTimestamp(String paramHexTimestamp) {
        // r stays "" if building or formatting the date throws, because the empty catch below
        // leaves it untouched.
        String r = "";
        // Reverses encodeTimestamp with the same masks and shifts. "14443105" yields a year field
        // of 5, to which 2000 is added, then month 1, day 2, hour 3, minute 4 and second 5.
        int i = Integer.parseInt(paramHexTimestamp, 16);
        int year = 0xFC000000 & i;
        year = (year >> 26) + 2000;
        int month = 0x3C00000 & i;
        month = month >> 22;

        int day = 0x3E0000 & i;
        day = day >> 17;

        int hour = 0x1F000 & i;
        hour = hour >> 12;

        int min = 0xFC0 & i;
        min = min >> 6;
        int sec = 0x3F & i;

        try {
            Calendar instance = Calendar.getInstance();
            // The packed month is one-based but Calendar counts from zero, so one is subtracted
            // before setting.
            instance.set(year, month - 1, day, hour, min, sec);
            Date d = instance.getTime();
            // Uses the shared dateTimeFormat, so the result has the form yyyy-MM-dd HH:mm:ss.
            r = dateTimeFormat.format(d);
        } catch (Exception ex) {

        }
        return r;
    }

    /**
     * 将16进制字符串转换成字节数组
     * @param paramHex 16进制字符串
     * @return 对应的字节数组
     */
    public static byte[] hexToBytes(String paramHex) {
        // Two hex characters make one byte. With an odd-length input the final character is
        // dropped, because both the array size and the loop bound divide by two with integer
        // division.
        byte[] r = new byte[paramHex.length() / 2];
        byte[] arrayOfByte = paramHex.getBytes();
        for (int i = 0; i < arrayOfByte.length / 2; i++) {
            byte b1 = arrayOfByte[(i * 2)];
            byte b2 = arrayOfByte[(i * 2 + 1)];
            // Each character is parsed alone by Byte.decode with a "0x" prefix, so upper and lower
            // case both work. The high nibble is shifted left by four, narrowed to a byte and
            // XORed with the low nibble; for values 0-15 this equals OR. For "A5" it gives 0xA0 ^
            // 0x05, stored as the signed byte -91. A non-hex character throws
            // NumberFormatException.
            r[i] = ((byte) ((byte) (Byte.decode("0x" + new String(new byte[] { b1 })).byteValue() << 4)
                    ^ Byte.decode("0x" + new String(new byte[] { b2 })).byteValue()));
        }
        return r;
    }

    /**
    * 将字节数组转换为16进制字符串
    * @param paramArrayOfByte 字节数组
    * @return 对应的16进制字符串
     */
    public static String bytesToHex(byte[] paramArrayOfByte) {
        String result = "";
        for (int i = 0; i < paramArrayOfByte.length; i++) {
            // Masking with 0xFF stops a negative byte from becoming a sign-extended int such as
            // ffffffa5. A single digit gets a leading zero, so {0x0A, (byte) 0xF3} gives "0AF3".
            // An empty array gives "".
            String str1 = Integer.toHexString(paramArrayOfByte[i] & 0xFF);
            if (str1.length() == 1) {
                str1 = '0' + str1;
            }
            result = result + str1.toUpperCase();
        }
        return result;
    }

    /**
     * 将字节数组前三位转换为16进制字符串
     * @param paramArrayOfByte 字节数组
     * @return 对应的16进制字符串
     */
    public static String headBytesToHex(byte[] paramArrayOfByte) {
        String result = "";
        // 仅取前三个字节
        for (int i = 0; i < 3; i++) {
            // Same conversion as bytesToHex, limited to indexes 0-2. The array must hold at least
            // three bytes or ArrayIndexOutOfBoundsException is thrown.
            String str1 = Integer.toHexString(paramArrayOfByte[i] & 0xFF);
            if (str1.length() == 1) {
                str1 = '0' + str1;
            }
            result = result + str1.toUpperCase();
        }
        return result;
    }

    /**
     * 取数据包中的命令.
     * @return 命令（16进制）
     */
    public static String getCommandCode(String paramHexFrame) {

        String r = "";
        // Spaces are removed first, so "55 AA 08 15" and "55AA0815" are read alike.
        String frame = paramHexFrame.replace(" ", "");
        if (8 <= frame.length()) {
            // The comparison is case-sensitive and accepts only a frame starting with 55AA, the
            // byte order of replies; frames from the builders here start with AA55 and give "".
            // Characters 6-8 follow the head and the length byte, so "55AA0815..." returns "15". A
            // frame shorter than eight characters also gives "".
            if ("55AA".equals(frame.substring(0, 4))) {
                r = frame.substring(6, 8);
            }
        }
        return r;
    }

    /**
     * 取数据包中的数据长度.
     * @return 数据长度
     */
    public static int getDataLength(String paramHexFrame) {
        String r = "00";
        String frame = paramHexFrame.replace(" ", "");
        // The head is not checked here. A frame shorter than eight characters falls back to "00"
        // and gives 0, and "AA5508..." gives 8. Non-hex characters at 4-6 throw
        // NumberFormatException.
        if (8 <= frame.length()) {
            r = frame.substring(4, 6);
        }
        return Integer.parseInt(r, 16);
    }

    /**
     * 取数据包的帧头.
     * @return 帧头
     */
    public static String getFrameHead(String paramHexFrame) {
        String r = "";
        String frame = paramHexFrame.replace(" ", "");
        // Returns the first four characters as written, or "" when fewer than eight remain after
        // removing spaces.
        if (8 <= frame.length()) {
            r = frame.substring(0, 4);
        }
        return r;
    }

    /**
     * 将16进制值解析成整型值
     * @param paramHex 16进制值
     */
    public final static int parseHex(String paramHex) {
        // Accepts values up to the signed int range only, so an eight-digit value of 80000000 or
        // more throws NumberFormatException.
        return Integer.parseInt(paramHex, 16);
    }

    /**
     * 将一个整型转换成16进制字符串.<br>
     * 当指定的位数比结果长时，在前面补0。否则截取最后指定长度的字符。
     * @param paramInt 整型值.
     * @param paramByteCount 位数
     */
    public static String toPaddedHex(int paramInt, int paramByteCount) {
        // The width counts hex characters, two per byte. Worked values: (10, 2) gives "0A",
        // (0x12345, 4) gives "2345" because only the last four digits are kept, and (-1, 2) gives
        // "FF" because "FFFFFFFF" is cut to its last two. So a negative number yields its low
        // bytes in two's complement.
        String str = Integer.toHexString(paramInt).toUpperCase();
        int j = str.length();
        if (j > paramByteCount) {
            return str.substring(j - paramByteCount, j);
        }
        if (j == paramByteCount) {
            return str;
        }
        StringBuffer localStringBuffer = new StringBuffer(str);
        for (int i = 0; i < paramByteCount - j; i++) {
            // Zeros go in at the front one at a time until the requested width is reached, so (5,
            // 4) becomes "0005".
            localStringBuffer.insert(0, '0');
        }

        return localStringBuffer.toString();
    }

    /**
     * 计算校验位.(各字节依次异或，低8位即为校验位)
     * @param paramHex 进行校验的字符串
     * @return 2位的校验码，不足2位则补0
     */
    public static String calculateChecksum(String paramHex) {
        byte[] arrayOfByte = hexToBytes(paramHex);
        int checksum = 0;
        for (int i = 0; i < arrayOfByte.length; i++) {
            // Bytes are signed, so each negative one sign-extends and can leave high bits set in
            // checksum. toPaddedHex(..., 2) then keeps the last two hex digits, which are the low
            // eight bits of the XOR. Each builder passes everything from the length byte on,
            // skipping "AA55"; for the version frame's "087Affbbffffffff" this gives 0x36.
            checksum ^= arrayOfByte[i];
        }

        return toPaddedHex(checksum, 2);
    }

    /**
     * 去除字符串中的空格
     * @param paramStr 字符串
     * @return 去掉空格后的字符串
     */
    private static String removeSpaces(String paramStr) {
        // Only the space character is removed. Tabs or line breaks would remain and shift every
        // fixed offset the parsers rely on.
        return paramStr.replace(" ", "");
    }

    /**
     * 记录DEBUG日志
     * @param paramString 日志内容
     */
    public static void logDebug(String paramString) {
        if (!Constants.DEBUGGABLE) {
            return;
        }
        // Runs only when Constants.DEBUGGABLE is true, and logs at error priority rather than
        // debug, under the tag "Utils".
        Log.e("Utils", paramString);
    }


    /**
     * 构造0x15命令数据包
     *
     * @param paramToken 数据部分
     * @return 数据包(十六进制)
     */
    public static String buildReadDeviceInfoFrame(String paramToken) {

        // Unlike most builders, this one places four 0xff bytes before the token and never uses a
        // password. With an empty token the body "15ffbbffffffff" is seven bytes, so the length
        // byte is 7 + 1 = 8. The frame becomes "AA550815ffbbffffffff" plus the checksum of
        // everything after AA55, which is 0x59.
        String str1 = "ffffffff";
        String str2 = "15ffbb" + str1 + paramToken;
        // The length byte counts the command, the two-byte field and the data in bytes, plus one
        // for the trailing checksum. toPaddedHex keeps only its low byte, so 255 bytes or more
        // wrap.
        String str3 = "AA55" + toPaddedHex(str2.length() / 2 + 1, 2) + str2;
        return str3 + calculateChecksum(str3.substring(4, str3.length()));
    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseDeviceInfoReply(List paramList, String paramHexFrame) {

        String str = removeSpaces(paramHexFrame);
        // Offsets are in characters after removing spaces: 0-4 head, 4-6 length, 6-8 command and
        // 8-12 the two-byte field. So the first value taken is the four bytes at 12-20, then one
        // byte each at 20-22 and 22-24. The frame must reach 24 characters or substring throws
        // StringIndexOutOfBoundsException. The caller's list is changed in place and returned.
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        paramList.add(str.substring(22, 24));
        return paramList;
    }

    /**
     * 构造0x16命令数据包
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildSetConfigFrame(String password, String sn, int configOne, int configTwo, int configThree,
                                             int configFour) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        // Payload order: the password when sn is eight characters, the sn, configOne and configTwo
        // as two bytes each, configThree as one byte and configFour as two bytes. Wider values
        // keep only their low hex digits.
        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "16";
        data = keycode + sn + toPaddedHex(configOne, 4) + toPaddedHex(configTwo, 4) + toPaddedHex(configThree, 2) + toPaddedHex(configFour, 4);
        // With an eight-character password and sn, the body is 2 + 4 + 8 + 8 + 14 = 36 characters,
        // or 18 bytes. With the checksum byte the length is 19, written "13".
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 构造0x16命令数据包
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildSetConfigFrame(String password, String sn, int configOne, int configTwo, int configThree,
                                             int configFour, int configFive) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "16";
        // Same layout as the six-argument overload, with configFive appended as one more byte, so
        // the length byte grows by one.
        data = keycode + sn + toPaddedHex(configOne, 4) + toPaddedHex(configTwo, 4) + toPaddedHex(configThree, 2) + toPaddedHex(configFour, 4) + toPaddedHex(configFive, 2)
        ;
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseSetConfigReply(List paramList, String paramHexFrame) {

        // Reads only the four bytes at 12-20 and the byte at 20-22, so the frame needs at least 22
        // characters.
        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        return paramList;
    }

    /**
     * 构造0x17命令数据包
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildReadConfigFrame(String password, String sn) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "17";
        // With an eight-character password and sn the body is 2 + 4 + 16 = 22 characters, 11
        // bytes, and the length byte is 12, written "0C". With a twelve-character sn the password
        // is left out, the body is 2 + 4 + 12 = 18 characters, and the length byte is "0A".
        data = keycode + sn;
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     *
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseReadConfigReply(List paramList, String paramHexFrame) {

        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        // The four fields from 22 to 36 are two, two, one and two bytes wide, the same widths
        // buildSetConfigFrame writes for its first four config values.
        paramList.add(str.substring(22, 26));
        paramList.add(str.substring(26, 30));
        paramList.add(str.substring(30, 32));
        paramList.add(str.substring(32, 36));
        // The extra byte at 36-38 is read only when the string holds at least 40 characters. A
        // 38-character frame therefore gives six values and a longer one gives seven.
        if (36 <= str.length() - 4) {
            paramList.add(str.substring(36, 38));
        }
        return paramList;
    }

    /**
     * 构造0x18命令数据包
     *
     * @return 数据包(十六进制)
     */
    public static String buildPasswordFrame(String password, String sn, String newPassword) {
        int len;
        String txcode, cmd;
        String data;
        String result;


        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "18";
        // newPassword is appended as given, so it must already be hex with an even number of
        // characters. An odd count makes the length byte round down and hexToBytes drop the last
        // character from the checksum.
        data = keycode + sn + newPassword;
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parsePasswordReply(List paramList, String paramHexFrame) {
        // Needs at least 22 characters. Only the four-byte field and the following single byte are
        // kept.
        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        return paramList;
    }

    /**
     * 构造0x19命令数据包
     *
     * @param sn 门锁序列号
     * @param name 以字节形式写入的数据
     * @return 数据包(十六进制)
     */
    public static String buildNameFrame(String password, String sn, String name) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "19";
        // The name is encoded with the platform default charset, so the count written in front is
        // a byte count. It can differ from name.length() for non-ASCII text, and only its low byte
        // is kept.
        byte[] bArray = name.getBytes();
        data = keycode + sn + toPaddedHex(bArray.length, 2) + bytesToHex(bArray);
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseResultReply(List paramList, String paramHexFrame) {
        // Returns two values, the four bytes at 12-20 and the byte at 20-22.
        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));

        return paramList;
    }

    /**
     * 构造0x1A命令数据包
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildAckFrame(String password, String sn) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "1A";
        // Carries only the optional password and the sn. buildServerFrame uses the same command
        // byte 1A but always sends the password and adds a token.
        data = keycode + sn;
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseStateReply(List paramList, String paramHexFrame) {
        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));

        // A string of 24 characters or fewer gets "00" as its third value instead of reading
        // 22-24, so a 24-character reply never has that byte read. The first two substrings still
        // need at least 22 characters.
        if (24 >= str.length()) {
            paramList.add("00");
        } else {
            paramList.add(str.substring(22, 24));
        }
        return paramList;
    }

    /**
     * 构造0x1B命令数据包(附当前时间)
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildOpenFrame(String password, String sn) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "1B";
        // Appends the current local time as the four-byte packed timestamp from
        // currentTimestampHex, so calls in different seconds produce different frames and
        // checksums.
        data = keycode + sn + currentTimestampHex();
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 构造0x30命令数据包(附当前时间)
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildReadKeyFrame(String password, String sn, int index) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "30";
        // The packed timestamp comes before the two-byte index. An index above 0xFFFF keeps only
        // its low 16 bits.
        data = keycode + sn + currentTimestampHex() + toPaddedHex(index, 4);
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseUserRecord(List paramList, String paramHexFrame) {
        // Reads the same three positions as parseDeviceInfoReply: four bytes at 12-20, then single
        // bytes at 20-22 and 22-24.
        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        paramList.add(str.substring(22, 24));
        return paramList;
    }

    /**
     * 构造0x1C命令数据包(附当前时间)
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildCloseFrame(String password, String sn) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "1C";
        // Same construction as buildOpenFrame, including the current timestamp, with command 1C.
        data = keycode + sn + currentTimestampHex();
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseCloseReply(List paramList, String paramHexFrame) {
        // Needs 24 characters and yields three values.
        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        paramList.add(str.substring(22, 24));
        return paramList;
    }

    /**
     * 构造0x1E命令数据包
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildOpenUserFrame(String password, String sn, String token) {
        int len;
        String txcode;
        String cmd, data, result;
        txcode = "ffbb";
        cmd = "1E";

        // Skips validateDeviceId, so the password is sent whatever the sn length, and it comes
        // after the sn. The token goes last, after the timestamp.
        data = sn + password + currentTimestampHex() + token;
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 构造0x1F命令数据包
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildOpenExtFrame(String password, String sn, String token) {
        int len;
        String txcode;
        String cmd, data, result;
        txcode = "ffbb";
        cmd = "1F";

        // The order here is password, token, sn, timestamp, unlike buildOpenUserFrame. The
        // password is again sent unconditionally.
        data = password + token + sn + currentTimestampHex();
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 构造0x20(mode为2时0x21)命令数据包
     *
     * @param account 取MD5后16位写入数据包
     * @return 数据包(十六进制)
     */
    public static String buildOpenSignFrame(String account, int mode) {
        int len;
        String txcode;
        String cmd, data, result;
        txcode = "ffbb";
        // Any mode other than 2, including 0 and negative values, selects command 20.
        if (2 == mode) {
            cmd = "21";
        } else {
            cmd = "20";
        }
        // The account is passed through Md5Util.digest and Md5Util.toHex. A 32-character result is
        // cut to its last 16 characters, the last eight digest bytes. Any other length is sent
        // whole, which changes the length byte.
        String encryptedMessage = Md5Util.toHex(Md5Util.digest(account));
        if (32 == encryptedMessage.length()) {
            encryptedMessage = encryptedMessage.substring(16, 32);
        }

        data = encryptedMessage + currentTimestampHex();
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseOpenSignReply(List paramList, String paramHexFrame) {

        // Three values: the four-byte field and two single bytes, needing 24 characters.
        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        paramList.add(str.substring(22, 24));

        return paramList;
    }

    /**
     * 构造0x41命令数据包
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildReadUnitsFrame(String password, String sn) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "41";
        // Same minimal payload as buildReadConfigFrame, the optional password plus the sn, under
        // command 41.
        data = keycode + sn;
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 构造0x7F命令数据包
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildDefaultDeviceFrame(String password, String sn) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "7F";
        // Minimal payload again, under command 7F.
        data = keycode + sn;
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseDefaultDeviceReply(List paramList, String paramHexFrame) {

        // Needs 22 characters. Returns the four-byte field and one byte.
        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        return paramList;
    }

    /**
     * 构造0x7E命令数据包
     *
     * @param sn 门锁序列号
     * @param param 配置数据(十六进制)
     * @return 数据包(十六进制)
     */
    public static String buildIbeaconUuidFrame(String password, String sn, String param) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "7E";

        // param is appended without conversion, so it must be hex with an even number of
        // characters for the length byte and checksum to match.
        data = keycode + sn + param;
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));
    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseIbeaconUuidReply(List paramList, String paramHexFrame) {
        String str = removeSpaces(paramHexFrame);
        // Same two positions as the other short replies, 12-20 and 20-22.
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        return paramList;
    }

    /**
     * 构造0x7A命令数据包
     *
     * @return 数据包(十六进制)
     */
    public static String buildVersionFrame() {
        int len;
        String txcode;
        String cmd, data, result;
        txcode = "ffbb";
        cmd = "7A";

        // There is no sn or password: the payload is four 0xff bytes, so the frame is always
        // "AA55087Affbbffffffff36".
        String uid = "ffffffff";

        data = uid;
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));
    }

    /**
     * 解析版本信息响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseVersionReply(List paramList, String paramHexFrame) {

        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));

        // Bytes 22-34 are read as six one-byte fields.
        String major = str.substring(22, 24);
        String minor = str.substring(24, 26);
        String year = str.substring(26, 28);
        String month = str.substring(28, 30);
        String day = str.substring(30, 32);
        String hour = str.substring(32, 34);
        // Major and minor stay as two raw hex characters, while year, month, day and hour are
        // parsed from hex into decimal without zero padding. The year gets the literal prefix
        // "20". A month byte 0A becomes "10" and an hour byte 0E becomes "14", while major 01
        // stays "01".
        StringBuilder sb = new StringBuilder("V").append(major + "." + minor + " " + "20" + Integer.parseInt(year, 16) + "-" + Integer.parseInt(month, 16) + "-" + Integer.parseInt(day, 16) + ":" + Integer.parseInt(hour, 16));
        paramList.add(sb.toString());
        // The byte at 34-36 is appended as raw hex last, so the list gains four entries and the
        // frame needs 36 characters.
        paramList.add(str.substring(34, 36));
        return paramList;
    }

    /**
     * 构造0x22命令数据包
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildOpenModeFrame(String password, String sn, int mode) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "22";

        // The mode is one byte, so values above 255 keep only their low byte.
        data = keycode + sn + toPaddedHex(mode, 2);
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseOpenModeReply(List paramList, String paramHexFrame) {

        // After the two usual values come single bytes at 22-24 and 24-26, a four-byte field at
        // 26-34 and one byte at 34-36. The frame needs 36 characters.
        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        paramList.add(str.substring(22, 24));
        paramList.add(str.substring(24, 26));
        paramList.add(str.substring(26, 34));
        paramList.add(str.substring(34, 36));
        return paramList;
    }

    /**
     * 构造0x23命令数据包(结束时间为指定日期的23:59:59)
     *
     * @param sn 门锁序列号
     * @param idx 用户序号
     * @return 数据包(十六进制)
     */
    public static String buildAddKeyExpireFrame(String password, String sn, int idx, String key, String account, int year,
                                          int month, int day) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        // The year is reduced here and checked again inside encodeTimestamp, so either a full year
        // or an offset works. The month must be one-based, and the time is fixed at 23:59:59.
        if (year > 2000) {
            year = year - 2000;
        }

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "23";

        // key and account are inserted as given hex strings, between the one-byte idx and the
        // four-byte expiry timestamp.
        data = keycode + sn + toPaddedHex(idx, 2) + key + account + encodeTimestamp(year, month, day,
                23, 59, 59);
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }


    /**
     * 构造0x23命令数据包
     *
     * @param sn 门锁序列号
     * @param idx 用户序号
     * @param date 结束时间
     * @return 数据包(十六进制)
     */
    public static String buildAddKeyExpireFrame(String password, String sn, int idx, String key, String account,
                                              Date date) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        Calendar c = Calendar.getInstance();
        // Every field comes from the date in the default time zone, including hour, minute and
        // second. Calendar's zero-based month is raised by one, and the full year is passed so
        // encodeTimestamp subtracts 2000.
        c.setTime(date);

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "23";

        data = keycode + sn + toPaddedHex(idx, 2) + key + account + encodeTimestamp(
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE)
                , c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }


    /**
     * 获取算法名称
     *
     * @return 算法名称
     */
    public static String getAlgorithmName() {
        // Joined with "/", these three values form the standard Java cipher transformation
        // "AES/ECB/NoPadding". With NoPadding, a cipher built that way accepts only input whose
        // length is a multiple of 16 bytes.
        return "AES";
    }

    /**
     * 获取加密模式
     *
     * @return 加密模式
     */
    public static String getCipherMode() {
        return "ECB";
    }

    /**
     * 获取填充方式
     *
     * @return 填充方式
     */
    public static String getPadding() {
        return "NoPadding";
    }

    /**
     * 构造0x24命令数据包
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildDeleteKeyFrame(String password, String sn, int index, String userId) {
        int len;
        String txcode, cmd;
        String data;
        String tmp;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "24";

        // Payload order: the optional password, the sn, idx as one byte, and userId as a given hex
        // string.
        data = keycode + sn + toPaddedHex(index, 2) + userId;
        len = (cmd + txcode + data).length() / 2 + 1;
        tmp = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        String tmp2 = tmp + calculateChecksum(tmp.substring(4, tmp.length()));

        if ("ffd1".equals(txcode)) {
            Date d = new Date();
            tmp2 = buildAddKeyExpireFrame(keycode, sn, index, userId, "FFFFFFFF", d);
        }
        return tmp2;
    }

    /**
     * 构造0x7C命令数据包
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildReadClockFrame(String password, String sn) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "7C";
        // Minimal optional-password-plus-sn payload under command 7C.
        data = keycode + sn;
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseReadClockReply(List paramList, String paramHexFrame) {

        // Bytes 22-34 come back as six separate one-byte values, the same count and widths
        // buildSetClockFrame writes. With the two leading values, the list gains eight entries and
        // the frame needs 34 characters.
        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        paramList.add(str.substring(22, 24));
        paramList.add(str.substring(24, 26));
        paramList.add(str.substring(26, 28));
        paramList.add(str.substring(28, 30));
        paramList.add(str.substring(30, 32));
        paramList.add(str.substring(32, 34));
        return paramList;
    }

    /**
     * 构造0x7D命令数据包
     *
     * @param sn 门锁序列号
     * @param year 年（大于2000时减去2000）
     * @param sec 秒（按60取余）
     * @return 数据包(十六进制)
     */
    public static String buildSetClockFrame(String password, String sn, int year, int month, int day, int hour,
                                         int min, int sec) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        // Unlike the packed four-byte timestamp, the clock travels as six plain bytes. A year
        // above 2000 becomes an offset, and seconds are reduced modulo 60, so 75 becomes 15.
        // Minutes, hours, days and months pass through unchanged.
        if (year > 2000) {
            year = year - 2000;
        }
        int second = sec % 60;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "7D";

        // Each field is one byte, so a value above 255 keeps only its low byte.
        data = keycode + sn + toPaddedHex(year, 2) + toPaddedHex(month, 2) + toPaddedHex(day, 2)
                + toPaddedHex(hour, 2) + toPaddedHex(min, 2) + toPaddedHex(second, 2);
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseSetClockReply(List paramList, String paramHexFrame) {

        // Needs 22 characters and returns two values.
        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        return paramList;
    }

    /**
     * 构造0x0B命令数据包(子类型0000)
     *
     * @param sn 门锁序列号
     * @param text 以字节形式写入的文本
     * @return 数据包(十六进制)
     */
    public static String buildRegisterFrame(String password, String sn, String text) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "0B";

        // The text is encoded with the platform default charset. Its byte count, textHex.length()
        // / 2, is written as one byte after the two-byte subtype 0000, so "ab" adds "0000026162".
        String textHex = bytesToHex(text.getBytes());
        data = keycode + sn + "0000" + toPaddedHex(textHex.length() / 2, 2) + textHex;
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 构造0x0B命令数据包(子类型0001)
     *
     * @param sn 门锁序列号
     * @param text 以字节形式写入的文本
     * @return 数据包(十六进制)
     */
    public static String buildStringFrameB(String password, String sn, String text) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "0B";

        String textHex = bytesToHex(text.getBytes());
        // Identical to buildRegisterFrame except for the subtype 0001.
        data = keycode + sn + "0001" + toPaddedHex(textHex.length() / 2, 2) + textHex;
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseRegisterReply(List paramList, String paramHexFrame) {

        String str = removeSpaces(paramHexFrame);
        // Returns the four-byte field and the following byte.
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        return paramList;
    }

    /**
     * 构造0x02命令数据包
     *
     * @param sn 门锁序列号
     * @param idx 用户序号
     * @param name 以字节形式写入的名称
     * @return 数据包(十六进制)
     */
    public static String buildAddKeyFrame(String password, String sn, String key, int idx, String name) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "02";

        // idx takes two bytes here, compared with one byte in the 0x23 and 0x24 builders. key
        // follows as given hex, then a fixed zero byte.
        data = keycode + sn + toPaddedHex(idx, 4) + key + "00";

        // The name is encoded with the default charset and preceded by its byte count as one byte,
        // so "AB" adds "024142". getBytes runs twice, and both calls use the same charset.
        data = data + toPaddedHex(bytesToHex(name.getBytes()).length() / 2, 2) + bytesToHex(name.getBytes());
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseAddKeyReply(List paramList, String paramHexFrame) {

        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        return paramList;
    }

    /**
     * 构造0x07命令数据包
     *
     * @param sn 门锁序列号
     * @param interval 心跳间隔
     * @return 数据包(十六进制)
     */
    public static String buildWifiHeartBeatFrame(String password, String sn, int interval, int times) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        txcode = "ffbb";
        cmd = "07";

        // Skips validateDeviceId, so the password is always sent. interval is one byte and times
        // is two bytes.
        data = password + sn + toPaddedHex(interval, 2) + toPaddedHex(times, 4);
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseWifiHeartBeatReply(List paramList, String paramHexFrame) {

        String str = removeSpaces(paramHexFrame);
        // Needs 22 characters and returns two values.
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        return paramList;
    }

    /**
     * 生成限时秘钥
     */
    public static String encodeTimeLimitedCode(String password, String sn, int limitedMin) {
        String deviceId;
        String keycode;
        String txcode;
        if (sn.length() <= 8 && "ffff".equals("ffbb")) {
            deviceId = Md5Util.toHex(Md5Util.digest(password + sn)).substring(0, 16);
        } else {
            deviceId = sn;
        }

        // keycode holds the password only when deviceId is exactly eight characters; otherwise it
        // is empty.
        keycode = validateDeviceId(password, deviceId);
        txcode = "ffbb";
        // The clock is read once. Only the date fields and the minutes since midnight are used;
        // seconds are ignored.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR) - 2000;
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        int interval = 0;
        // The end point is counted in minutes since local midnight. At 10:20 with limitedMin 90 it
        // is 620 + 90 = 710.
        int currentMin = hour * 60 + min + limitedMin;
        // Anything past midnight is capped at 1440. At 23:00 plus 120 minutes, 1500 is cut to
        // 1440.
        if (currentMin > 24 * 60) {
            //超过当天则截止到当天结束
            currentMin = 24 * 60;
        }
        //以15分钟为单位四舍五入
        interval = (int) ((currentMin + 7.5) / 15);
        // The interval line above adds 7.5 before dividing by 15 and truncating, which rounds to
        // the nearest quarter hour: 710 gives 717.5 / 15 = 47.8, so 47, and the cap 1440 gives 96.
        // The plain message is txcode, keycode and deviceId, then year offset, month, day and
        // interval as one byte each.
        String unencryptedMessage = txcode + keycode + deviceId + toPaddedHex(year, 2) + toPaddedHex(month, 2) + toPaddedHex(day, 2) + toPaddedHex(interval, 2);
        // The encrypted hex is parsed below with Integer.parseInt in radix 16. It must therefore
        // be at most eight digits and no greater than 7FFFFFFF, or NumberFormatException is
        // thrown.
        String encryptedMessage = AesUtil.encrypt(unencryptedMessage);
        //取十进制值的后4位作为密码，再接上2位时长
        int pwNo = Integer.parseInt(encryptedMessage, 16);
        // pwNo % 10000 keeps the last four decimal digits of the parsed value, and the loop pads
        // them to four, so 5 becomes "0005".
        String v = pwNo % 10000 + "";
        while (v.length() < 4) {
            v = "0" + v;
        }

        // The interval is written in decimal and padded to two digits. For a non-negative
        // limitedMin it stays within 0-96, so it never needs three digits.
        String vv = new StringBuilder().append(interval).toString();
        if (1 == vv.length()) {
            vv = "0" + interval;
        }
        String clipedMessage = new StringBuilder(v).append(vv).toString();

        char[] oldArray = clipedMessage.toCharArray();
        char[] newArray = new char[oldArray.length];
        // The six characters are reordered: positions 0, 2 and 3 keep their characters, position 1
        // takes old 4, position 4 takes old 5 and position 5 takes old 1. For example, "123447"
        // becomes "143472".
        if (oldArray.length >= 6) {
            newArray[0] = oldArray[0];
            newArray[1] = oldArray[4];
            newArray[2] = oldArray[2];
            newArray[3] = oldArray[3];
            newArray[4] = oldArray[5];
            newArray[5] = oldArray[1];
            //混淆完成
        }

        return String.valueOf(newArray);

    }

    /**
     * Builds a six-character decimal code from a digest of idx, credit and the calendar date of
     * dd. One digest byte is interleaved with ten bits of day and the low bit of key1.
     */
    public static String encodeDateCode(Date dd, int idx, int credit, int day, int key1) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(dd);
        int year = instance.get(Calendar.YEAR) - 2000;
        int month = instance.get(Calendar.MONTH) + 1;
        int date = instance.get(Calendar.DATE);

        // The digested text is "ffbb", idx as two bytes, then credit, year offset from 2000, month
        // and day as one byte each. A 32-character digest is cut to its first 16 characters, and
        // only the first byte is used below.
        String unencryptedMessage1 = "ffbb" + toPaddedHex(idx, 4) + toPaddedHex(credit, 2) + toPaddedHex(year, 2) + toPaddedHex(month, 2) + toPaddedHex(date, 2);
        String encryptedMessage = Md5Util.toHex(Md5Util.digest(unencryptedMessage1));
        if (32 == encryptedMessage.length()) {
            encryptedMessage = encryptedMessage.substring(0, 16);
        }

        int h1 = hexToBytes(encryptedMessage)[0] & 0XFF;
        // day is limited to ten bits. The code places day bits 7-9 at 16-19, the digest byte's
        // high nibble at 12-15, day bits 3-6 at 8-11, day bits 0-2 shifted left with key1's low
        // bit at 4-7, and its low nibble at 0-3. With day 100 (0x64), key1 1 and first byte 0xA5,
        // this gives 0xAC95 = 44181.
        int dayBits = day & 0X03FF;
        int code = (((dayBits & 0X0380) >> 7) & 0X0F) << 16
                | ((h1 & 0XF0) >> 4) << 12
                | (((dayBits & 0X78) >> 3) & 0X0F) << 8
                | ((((dayBits & 0X07) << 1) | (key1 & 1)) & 0X0F) << 4
                | (h1 & 0X0F);
        // Values below 100000 get leading zeros to reach six digits, so 44181 becomes "044181". A
        // result longer than six digits is replaced by "-12".
        String results = String.valueOf(code);
        while (results.length() < 6) {
            results = '0' + results;
        }
        if (results.length() > 6) {
            results = "-12";
        }
        return results;

    }

    /**
     * Builds a six-character decimal code from a digest of idx, credit and dd's date, combined
     * with half-hour slots. The start slot comes from dd2's time of day and the end slot from
     * dd3's; only their hours and minutes matter.
     */
    public static String encodeShiftCode(int idx, int credit, Date dd, Date dd2, Date dd3) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(dd);
        int year = instance.get(Calendar.YEAR) - 2000;
        int month = instance.get(Calendar.MONTH) + 1;
        int date = instance.get(Calendar.DATE);

        // The digested text is built as in encodeDateCode. A 32-character digest is cut to its
        // first 16 characters, and only its first byte is used.
        String unencryptedMessage1 = "ffbb" + toPaddedHex(idx, 4) + toPaddedHex(credit, 2) + toPaddedHex(year, 2) + toPaddedHex(month, 2) + toPaddedHex(date, 2);
        String encryptedMessage = Md5Util.toHex(Md5Util.digest(unencryptedMessage1));
        if (32 == encryptedMessage.length()) {
            encryptedMessage = encryptedMessage.substring(0, 16);
        }

        int h = hexToBytes(encryptedMessage)[0];
        int h1 = (h & 0XFF);

        instance.setTime(dd2);
        int hour1 = instance.get(Calendar.HOUR_OF_DAY);
        int min1 = instance.get(Calendar.MINUTE);
        int timeL = hour1 * 60 + min1;
        // Minutes since midnight divided by 30 truncates to a half-hour slot from 0 to 47. For
        // example, 08:00 gives slot 16.
        int startTime = timeL / 30;

        instance.setTime(dd3);
        int hour2 = instance.get(Calendar.HOUR_OF_DAY);
        int min2 = instance.get(Calendar.MINUTE);
        int vimeL = hour2 * 60 + min2;
        // The end time uses the same slot scale, so 17:30 gives 1050 / 30 = 35.
        int endTime = vimeL / 30;

        // A six-bit mask keeps slots 0-47 unchanged.
        int startTime1 = startTime & 0X003F;
        int endTime1 = endTime & 0X003F;

        int vimeStart1 = startTime1 & 0XFC;
        vimeStart1 = vimeStart1 >> 2;
        int vimeStartR = vimeStart1 & 0X0F;
        int hexToByte = h1 & 0X0F;

        // Bit layout: start-slot bits 2-5 at 16-19, the digest's low nibble at 12-15, end-slot
        // bits 0-3 at 8-11 and the digest's high nibble at 4-7. Bits 0-3, set below, hold start
        // bits 0-1 shifted up by two above end bits 4-5.
        int Q = (hexToByte & 0X0F) << 12;
        int Q1 = (endTime1 & 0X0F) << 8;
        int Q2 = Q1 | Q;
        int Q3 = (vimeStartR << 16) | Q2;

        int Q7 = h1 & 0XF0;
        Q7 = Q7 >> 4;
        int QR = (Q7 & 0X0F) << 4;
        int Q8 = QR | Q3;

        int vimeStart = startTime1 & 0X03;
        int vimeStart11 = vimeStart << 2;
        int vimeEnd = endTime1 & 0X30;
        int vimeEnd1 = vimeEnd >> 4;
        int vimeEndR3 = vimeStart11 | vimeEnd1;

        int end = vimeEndR3 & 0X0F;
        // With start 16, end 35 and first byte 0xA5, the parts are 4 << 16, 5 << 12, 3 << 8, 0xA
        // << 4 and 0b0010. Together they make 0x453A2 = 283554.
        int s = end | Q8;

        // Padded with leading zeros to six digits. A longer result is replaced by "-12".
        String results = String.valueOf(s);
        while (results.length() < 6) {
            results = '0' + results;
        }
        if (results.length() > 6) {
            results = "-12";
        }
        return results;

    }

    /**
     * 访问门锁密码生成
     */
    public static String encodeAccessCode(String sn, String account, Date dd, int key1, boolean isAuto) {

        Calendar instance = Calendar.getInstance();
        instance.setTime(dd);
        // The year of dd is counted from 2016, and only the low four bits of that offset are kept
        // below, so offsets 16 apart encode alike.
        int year = instance.get(Calendar.YEAR) - 2016;
        int month = instance.get(Calendar.MONTH) + 1;
        int date = instance.get(Calendar.DATE);

        int autoType = 0;
        // isAuto becomes a single flag bit in the lowest nibble.
        if (isAuto) {
            autoType = 1;
        } else {
            autoType = 0;
        }

        //以系统当前月份替换sn的前两位，再拼接account后取MD5
        instance = Calendar.getInstance();
        // The digested source uses the current system month, not dd's month, as two hex digits in
        // place of sn's first two characters, followed by the rest of sn and account. sn needs at
        // least two characters. For sn "AB1234" in month 3, the source starts "031234".
        int month_sys = instance.get(Calendar.MONTH) + 1;
        String MD5_SRC = toPaddedHex(month_sys, 2) +
            sn.substring(2, sn.length()) + account;

        String encryptedMessage = Md5Util.toHex(Md5Util.digest(MD5_SRC));
        if (32 == encryptedMessage.length()) {
            encryptedMessage = encryptedMessage.substring(0, 16);
        }

        // From the first 16 digest characters, the first byte is split into two nibbles and the
        // second byte contributes only its lowest bit.
        byte buffer[] = hexToBytes(encryptedMessage);
        int numBuff = buffer[0] & 0xff;
        int flagBit = buffer[1] & 0x01;

        // Seven four-bit fields are built. key1 contributes bits 0-4, and the day and month are
        // split across neighbouring nibbles: the day's high bits join key1's low bit, and its low
        // two bits join the month's high bits.
        int yearBits = year & 0xf;
        int keyHigh = (key1 >> 1) & 0xf;
        int keyDate = (((key1 & 1) << 3) | (date >> 2)) & 0xf;
        int dateMonth = (((date & 3) << 2) | (month >> 2)) & 0xf;
        int monthFlags = (((month & 3) << 2) | ((autoType & 1) << 1) | (flagBit & 1)) & 0xf;
        int md5High = ((numBuff & 0xf0) >> 4) & 0xf;
        int md5Low = numBuff & 0xf;

        // With year offset 0, month 3, day 15, key1 5, isAuto true, first byte 0xA5 and flag bit
        // 1, the fields are keyDate 0xB, md5Low 5, keyHigh 2, dateMonth 0xC, md5High 0xA and
        // monthFlags 0xF. Together they make 0xB52CAF = 11873455.
        int value = yearBits << 24 | keyDate << 20 | md5Low << 16 | keyHigh << 12
            | dateMonth << 8 | md5High << 4 | monthFlags;

        // Padded with leading zeros to eight digits. A year field of 6 or more always produces a
        // value above 99999999, and 5 can too; such values return "-12".
        String code = String.valueOf(value);
        while (code.length() < 8) {
            code = '0' + code;
        }
        if (code.length() > 8) {

            code = "-12";
        }
        return code;

    }

    /**
     * 构造0x27命令数据包
     *
     * @param sn 门锁序列号
     * @param idx 用户序号
     * @param keys 各条目的数据(十六进制字符串)
     * @param authDates 各条目对应的时间
     * @return 数据包(十六进制)
     */
    public static String buildFlashAddKeyFrame(String password, String sn, int idx, List keys, List authDates) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        // authDates must hold at least as many Date elements as keys, since element i is read for
        // each key. Extra dates are ignored.
        int list_len = keys.size();
        String list_listCode = "";
        for (int i = 0; i < list_len; i++) {
            Date dd3 = (Date) authDates.get(i);
            Calendar cal = Calendar.getInstance();
            cal.setTime(dd3);

            int et_year = cal.get(Calendar.YEAR);
            int et_month = cal.get(Calendar.MONTH) + 1;
            int et_date = cal.get(Calendar.DATE);
            int et_hour = cal.get(Calendar.HOUR_OF_DAY);
            int et_min = cal.get(Calendar.MINUTE);
            int et_sec = cal.get(Calendar.SECOND);

            // The full year is passed, so encodeTimestamp subtracts 2000; the month was already
            // raised to one-based. Each key is followed directly by its four-byte timestamp.
            String r = encodeTimestamp(et_year, et_month, et_date, et_hour, et_min, et_sec);
            list_listCode += (String) keys.get(i) + r;
        }
        txcode = "ffbb";
        cmd = "27";

        // The password is sent as given, without validateDeviceId. idx and the entry count are one
        // byte each, so more than 255 entries would wrap the count. Two four-byte keys add 2 × (8
        // + 8) = 32 characters.
        data = password + sn + toPaddedHex(idx, 2) + toPaddedHex(list_len, 2) + list_listCode;
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseFlashAddKeyReply(List paramList, String paramHexFrame) {

        String str = removeSpaces(paramHexFrame);
        // Needs 22 characters and returns two values.
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        return paramList;
    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseReadKeyReply(List paramList, String paramHexFrame) {

        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        // After two two-byte fields at 22-30, five four-byte fields follow up to 70, so the frame
        // needs 70 characters and the list gains nine values.
        paramList.add(str.substring(22, 26));
        paramList.add(str.substring(26, 30));
        paramList.add(str.substring(30, 38));
        paramList.add(str.substring(38, 46));
        paramList.add(str.substring(46, 54));
        paramList.add(str.substring(54, 62));
        paramList.add(str.substring(62, 70));
        return paramList;
    }

    /**
     * 构造0x28命令数据包
     *
     * @param sn 门锁序列号
     * @param idx 用户序号
     * @return 数据包(十六进制)
     */
    public static String buildFlashDeleteKeyFrame(String password, String sn, int idx, String key) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        txcode = "ffbb";
        cmd = "28";

        // idx is one byte and key is raw hex. The password is always included.
        data = password + sn + toPaddedHex(idx, 2) + key;
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseFlashDeleteKeyReply(List paramList, String paramHexFrame) {
        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        return paramList;
    }

    /**
     * 构造0x1A命令数据包
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildServerFrame(String password, String sn, String token) {
        int len;
        String txcode;
        String cmd, data, result;
        txcode = "ffbb";
        cmd = "1A";

        // Command 1A again, but with the password always sent and a token appended after the sn.
        data = password + sn + token;
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 构造0x16命令数据包
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildSetIbeaconConfigFrame(String password, String sn, int txPower, int interval, int major,
                                         int minor) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        txcode = "ffbb";
        cmd = "16";

        // Uses command 16 like buildSetConfigFrame, but always includes the password. The fields
        // are txPower as two bytes, interval as one, and major and minor as two each.
        data = password + sn + toPaddedHex(txPower, 4) + toPaddedHex(interval, 2) + toPaddedHex(major, 4) + toPaddedHex(minor, 4);
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 构造0x17命令数据包
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildReadIbeaconConfigFrame(String password, String sn) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        txcode = "ffbb";
        cmd = "17";

        // Command 17 as in buildReadConfigFrame, but the password is sent whatever the sn length.
        data = password + sn;
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 构造0x79命令数据包
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildStatusQueryFrame(String password, String sn) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        txcode = "ffbb";
        cmd = "79";

        // Password and sn only, always both, under command 79.
        data = password + sn;
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseStatusQueryReply(List paramList, String paramHexFrame) {

        String str = removeSpaces(paramHexFrame);
        // Two values, needing 22 characters.
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        return paramList;
    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseWindowRecord(List paramList, String paramHexFrame) {

        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        // A two-byte field at 22-26 and one byte at 26-28, so the frame needs 28 characters.
        paramList.add(str.substring(22, 26));
        paramList.add(str.substring(26, 28));
        return paramList;
    }

    /**
     * 构造0x42命令数据包
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildConfUnitFrame(String password, String sn, int idx, int ext, String token) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "42";

        // token goes between the sn and the two-byte idx, followed by the one-byte ext.
        data = keycode + sn + token + toPaddedHex(idx, 4) + toPaddedHex(ext, 2);
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseConfUnitReply(List paramList, String paramHexFrame) {

        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        return paramList;
    }

    /**
     * 构造0x43命令数据包
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildDeleteUnitFrame(String password, String sn, int idx) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "43";

        // idx is a single byte here.
        data = keycode + sn + toPaddedHex(idx, 2);
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析带列表的响应包(第5个字段为其后的条目数)
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseReadUnitsReply(List paramList, String paramHexFrame) {

        String str = removeSpaces(paramHexFrame);
        // index tracks the read position in characters. After the first two values it reads single
        // bytes at 22, 24 and 26; the last of these is the count of one-byte entries that follow
        // from 28.
        int index = 12;
        paramList.add(str.substring(12, 20));

        index += 8;
        paramList.add(str.substring(index, index + 2));

        index += 2;
        String recordLength = str.substring(index, index + 2);
        paramList.add(recordLength);

        index += 2;
        String recordSize = str.substring(index, index + 2);
        paramList.add(recordSize);

        index += 2;
        // The count is parsed from hex for the loop and also added raw to the list. A count of
        // "03" adds entries from 28-30, 30-32 and 32-34, so the frame needs 28 + 2 × count
        // characters.
        int count = Integer.parseInt(str.substring(index, index + 2), 16);
        paramList.add(str.substring(index, index + 2));

        index += 2;
        for (int i = 0; i < count; i++) {
            String uid = str.substring(index, index + 2);
            paramList.add(uid);

            index += 2;
        }
        return paramList;
    }

    /**
     * 构造0x44命令数据包
     *
     * @param sn 门锁序列号
     * @param uids 整型列表，每项写入1字节
     * @return 数据包(十六进制)
     */
    public static String buildConfUnitsFrame(String password, String sn, List uids) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "44";

        data = keycode + sn;
        // One count byte comes first, then each element as one byte. Elements must be Integer
        // objects or the cast throws ClassCastException, and values above 255 keep only their low
        // byte. The list [3, 10] adds "02030A".
        data += toPaddedHex(uids.size(), 2);
        for (int i = 0; i < uids.size(); i++) {
            data = data + toPaddedHex((Integer) uids.get(i), 2);
        }
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseConfUnitsReply(List paramList, String paramHexFrame) {

        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        return paramList;
    }

    /**
     * 构造0x45命令数据包
     *
     * @param sn 门锁序列号
     * @param pageNo 页码
     * @param pageSize 每页条数
     * @return 数据包(十六进制)
     */
    public static String buildReadRecordsFrame(String password, String sn, int pageNo, int pageSize) {
        int len;
        String txcode, cmd;
        String data1;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "45";

        // pageNo and pageSize are one byte each.
        data1 = keycode + sn + toPaddedHex(pageNo, 2) + toPaddedHex(pageSize, 2);
        len = (cmd + txcode + data1).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data1;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseDeleteUnitReply(List paramList, String paramHexFrame) {

        // Needs 22 characters and returns two values.
        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        return paramList;
    }

    /**
     * 构造0x46命令数据包
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildReadRecordPageFrame(String password, String sn, int idx) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        txcode = "ffbb";
        cmd = "46";

        // idx takes two bytes, and the password is always included.
        data = password + sn + toPaddedHex(idx, 4);
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析带记录的响应包(每条记录28个字符，末字段为时间戳)
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseLockRecordsReply(List paramList, String paramHexFrame) {

        String str = removeSpaces(paramHexFrame);
        // index starts at 12 and advances in step with the fixed substrings. It reaches 30 after
        // the two-byte fields at 22-26 and 26-30.
        int index = 12;
        paramList.add(str.substring(12, 20));
        index += 8;
        paramList.add(str.substring(20, 22));

        index += 2;
        paramList.add(str.substring(22, 26));

        index += 4;
        paramList.add(str.substring(26, 30));

        index += 4;

        // Each record is 28 characters: a one-byte value, an eight-byte value, another byte and a
        // packed four-byte timestamp. The count is the number of whole records after character 30,
        // rounded down, so a two-character tail is ignored; 88 characters give (88 - 30) / 28 = 2
        // records.
        int count = (str.length() - 30) / 28;
        for (int i = 0; i < count; i++) {
            String uid = str.substring(index, index + 2);
            paramList.add(uid);
            index += 2;
            uid = str.substring(index, index + 16);
            paramList.add(uid);
            index += 16;
            uid = str.substring(index, index + 2);
            paramList.add(uid);
            index += 2;
            uid = str.substring(index, index + 8);
            // The timestamp is stored in its yyyy-MM-dd HH:mm:ss form from decodeTimestamp, or ""
            // if that fails. Each record adds four list entries.
            uid = decodeTimestamp(uid);
            paramList.add(uid);

            index += 8;
        }

        return paramList;
    }

    /**
     * 构造0x47命令数据包
     *
     * @param sn 门锁序列号
     * @param count 写入1字节的数值
     * @return 数据包(十六进制)
     */
    public static String buildDeleteRecordsFrame(String password, String sn, int count) {
        int len;
        String txcode, cmd;
        String data1;
        String result;

        txcode = "ffbb";
        cmd = "47";

        // count is written as one byte.
        data1 = password + sn + toPaddedHex(count, 2);
        len = (cmd + txcode + data1).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data1;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseDeleteRecordsReply(List paramList, String paramHexFrame) {

        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        return paramList;
    }

    /**
     * 构造0x52命令数据包
     *
     * @param sn 门锁序列号
     * @return 数据包(十六进制)
     */
    public static String buildReadApnFrame(String password, String sn) {
        int len;
        String txcode, cmd;
        String data;
        String result;

        String keycode = validateDeviceId(password, sn);
        txcode = "ffbb";
        cmd = "52";

        // Minimal optional-password-plus-sn payload under command 52.
        data = keycode + sn;
        len = (cmd + txcode + data).length() / 2 + 1;
        result = "AA55" + toPaddedHex(len, 2) + cmd + txcode + data;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析带文本的响应包(文本按UTF-8解码)
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseReadApnReply(List paramList, String paramHexFrame) {

        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        // The byte at 22-24 gives the text length in bytes and is kept as hex in the list. The
        // text is the next 2 × length characters, decoded as UTF-8.
        String len = str.substring(22, 24);
        paramList.add(len);
        // Any failure, such as a frame shorter than the stated length, is swallowed. The list then
        // ends after the length entry, holding three values.
        try {
            String msg = str.substring(24, 24 + 2 * Integer.parseInt(len, 16));
            paramList.add(new String(hexToBytes(msg), "utf-8"));
        } catch (Exception e) {
        }
        return paramList;
    }

    /**
     * 构造0x53文本信息数据包
     *
     * @param sn 门锁序列号
     * @param data 文本内容
     * @return 数据包(十六进制)
     */
    public static String buildSetApnFrame(String password, String sn, String data) {
        int data1_len;
        String cmd, result;
        String data1_str;


        String keycode = validateDeviceId(password, sn);
        cmd = "53";

        data1_str = keycode + sn;

        // The data is encoded with the platform default charset for both the count and the bytes,
        // so the two agree. Only the low byte of the count is written; "ab" adds "026162".
        data1_len = data.getBytes().length;

        data1_str = data1_str + toPaddedHex(data1_len, 2);

        byte[] data1_byte = data.getBytes();

        data1_str = data1_str + bytesToHex(data1_byte);
        // Here "ffbb" is written inline instead of through a txcode variable, but the length byte
        // and checksum are built exactly as in the other builders.
        int len = (cmd + "ffbb" + data1_str).length() / 2 + 1;

        result = "AA55" + toPaddedHex(len, 2) + cmd + "ffbb" + data1_str;
        return result + calculateChecksum(result.substring(4, result.length()));

    }

    /**
     * 解析响应包
     * @param paramList 输出列表
     * @param paramHexFrame 数据包(十六进制)
     * @return 输出列表
     */
    public static List parseSetApnReply(List paramList, String paramHexFrame) {

        String str = removeSpaces(paramHexFrame);
        paramList.add(str.substring(12, 20));
        paramList.add(str.substring(20, 22));
        return paramList;
    }

    /**
     * 设备号为8位时返回用户秘钥，否则返回空串
     *
     * @param userkey    用户秘钥
     * @param deviceDesc 设备描述
     */
    private static String validateDeviceId(String userkey, String deviceDesc) {

        // Returns userkey only when deviceDesc is exactly eight characters. Otherwise the builders
        // that call it send no password bytes and the frame is shorter. A null deviceDesc throws
        // NullPointerException.
        if (8 == deviceDesc.length()) {
            return userkey;
        } else {
            return "";
        }

    }
}
