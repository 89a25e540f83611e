/*
 * Date and time helpers plus week-mask encoding for repeating schedules. A week mask is a byte
 * whose bits 0..6 mark days and whose bit 7 marks the cross-day flag. encodeWeekMask builds that
 * byte from seven booleans, and shiftWeekMask and toTimeSetting move set days by a day offset.
 * That offset comes from getTargetTimeInfo, which shifts an hour and minute by the zone and DST
 * offset and reports how the weekday changed. The remaining methods format and parse "yyyy-MM-dd
 * HH:mm" style strings in the device's default time zone.
 */
package com.velvinix.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TimeUtils {

    /**
     * 周掩码是否任一天启用
     */
    public static boolean hasAnyDayOn(byte mask) {
        // Checks only bits 0..6, so a mask with just the cross-day bit 7 set returns false.
        return BitUtil.isBitSet(mask, 0) || BitUtil.isBitSet(mask, 1) || BitUtil.isBitSet(mask, 2) || BitUtil.isBitSet(mask, 3) || BitUtil.isBitSet(mask, 4) || BitUtil.isBitSet(mask, 5) || BitUtil.isBitSet(mask, 6);
    }

    /**
     * 格式化日期
     *
     * @param format 例:yyyy-MM-dd hh:mm:ss
     */
    public static String formatDate(Date date, String format) {
        // A new formatter is built on each call, so no formatter instance is shared between
        // threads; it uses the default locale and time zone.
        return new SimpleDateFormat(format).format(date);
    }
    @SuppressLint("SimpleDateFormat")
    public static long parseDateToMillis(String str){
        // "yyyy-MM-dd HH:mm" is 16 characters, so shorter input returns 0 without parsing; parse
        // failures also return 0. parse reads only the leading match, so trailing text such as
        // seconds is ignored.
        if(str == null || str.length() < 16)return 0;
        SimpleDateFormat sformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = null;
        try {
            date = sformat.parse(str);
        }catch (ParseException e){

        }
        if(date == null)return 0;
        return date.getTime();
    }
    /**
     * Each value is zero-padded to two digits and printed as given; the month is not adjusted, so
     * the caller chooses its base.
     */
    public static String formatDateTime(int year, int month, int day, int hour, int minute) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(AppUtils.formatTwoDigits(year))
                .append("-")
                .append(AppUtils.formatTwoDigits(month))
                .append("-")
                .append(AppUtils.formatTwoDigits(day))
                .append(" ")
                .append(AppUtils.formatTwoDigits(hour))
                .append(":")
                .append(AppUtils.formatTwoDigits(minute));
        return stringBuilder.toString();
    }

    /**
     * 平移星期掩码
     *
     * @param weekMask 周掩码
     * @param dayDiff 天数差
     * @return 平移后的周掩码
     */
    public static byte shiftWeekMask(boolean[] weekMask, int dayDiff, boolean isAcross) {
        // Index i stands for day number i+1; each set day moves by dayDiff. Only a single step
        // past either end wraps (8 becomes 1, 0 becomes 7), which matches the -1..1 offsets from
        // getTargetTimeInfo.
        boolean[] shifted = new boolean[]{false, false, false, false, false, false, false};
        for (int i = 0; i < weekMask.length; i++) {
            if (weekMask[i]) {
                int today = i + 1 + dayDiff;
                if (today > 7) {
                    today = 1;
                } else if (today < 1) {
                    today = 7;
                }
                shifted[today - 1] = true;
            }
        }
        return encodeWeekMask(shifted, isAcross);
    }

    /**
     * 周掩码编码
     *
     * @param weekMask 7个布尔值的数组
     * @param isAcross 是否跨天
     * @return 8比特的周掩码  前7比特分别对应周日~周六;后1比特为是否跨天,为1时表示在重复功能的基础上该日程跨天
     */
    public static byte encodeWeekMask(boolean[] weekMask, boolean isAcross) {
        // Any array not of length 7 encodes to 0, with the cross-day bit cleared as well.
        if (weekMask.length != 7) return 0b0;
        StringBuilder stringBuilder = new StringBuilder();
        //追加是否跨天对应bit的值
        stringBuilder.append(isAcross ? "1" : "0");
        //从左开始追加周7~周日星期对应bit的值,即从右往左是周日到周六,最高位是是否跨天,因为数组下标是周日在左、周一在右,因此需要反向遍历
        for (int i = weekMask.length - 1; i >= 0; i--) {
            stringBuilder.append(weekMask[i] ? "1" : "0");
        }
        // The string starts with the cross-day flag and ends with weekMask[0]; cross-day on with
        // weekMask[0] and weekMask[1] set gives "10000011" before conversion.
        return BitUtil.binaryStringToByte(stringBuilder.toString());
    }
    /**
     * Result of toTimeSetting: the shifted hour and minute, and repeat as the encoded week mask.
     */
    public static class TimeSetting{
        public int hour;
        public int minute;
        public byte repeat;
    }
    /**
     * @return targetHour 目标小时,targetMinute 目标分钟, distance 天数差
     */
    public static Map<String, Integer> getTargetTimeInfo(int hour, int minute) {
        // Returns the hour and minute moved forward by the zone and DST offset, plus distance, the
        // weekday change this caused. In UTC+8, 20:30 on day 1 becomes 04:30 on day 2, so distance
        // is 1. Zone offsets are under a day, so distance is always -1, 0 or 1.
        Map<String, Integer> map = new HashMap<>();
        Calendar calendar = Calendar.getInstance();
        //手机虚拟时间
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        //设备本地时间今天的星期 1-7
        int today = calendar.get(Calendar.DAY_OF_WEEK);
        //将周日的1改为7,方便计算出与周日相差的星期
        int todayWeekDay = today - 1;
        // Calendar numbers Sunday as 1; after subtracting 1, Sunday's 0 is mapped to 7, so the
        // week runs 1..7 from Monday to Sunday.
        int localWeekDay = todayWeekDay == 0 ? 7 : todayWeekDay;
        //转到真机后获取今天与周日的差
        calendar.add(Calendar.MILLISECOND, calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
        // The calendar has now been moved by the offset, so this is the weekday after the shift.
        int realWeekday = calendar.get(Calendar.DAY_OF_WEEK);
        //将周日的1改为7,方便计算出与周日相差的星期
        int realTodayWeekDay = realWeekday - 1;
        int realLocalWeekDay = realTodayWeekDay == 0 ? 7 : realTodayWeekDay;
        int time = realLocalWeekDay - localWeekDay;
        // Crossing from day 7 to day 1 gives 1 - 7 = -6, and the reverse gives 6; both are folded
        // back to a one-day step.
        if (time == 6) {
            time = -1;
        }
        if (time == -6) {
            time = 1;
        }
        int targetHour = calendar.get(Calendar.HOUR_OF_DAY);
        int targetMinute = calendar.get(Calendar.MINUTE);
        map.put("targetHour", targetHour);
        map.put("targetMinute", targetMinute);
        map.put("distance", time);
        return map;
    }

    /**
     * Converts a mask and time with getTargetTimeInfo: every set day bit 0..6 moves by distance
     * and wraps within 1..7, while bit 7 is copied unchanged, then the result is re-encoded with
     * the shifted hour and minute.
     */
    public static TimeSetting toTimeSetting(byte weekMask, int hour, int minute) {
        boolean[] days = new boolean[]{false, false, false, false, false, false, false};
        Map<String, Integer> targetTimeInfo = getTargetTimeInfo(hour, minute);
        int targetHour = targetTimeInfo.get("targetHour");
        int targetMinute = targetTimeInfo.get("targetMinute");
        int distance = targetTimeInfo.get("distance");
        for (int i = 6; i >= 0; i--) {
            if (BitUtil.isBitSet(weekMask, i)) {
                // Bit i is day i+1, the same numbering shiftWeekMask uses, so days[today - 1]
                // lines up with bit today - 1 after encoding.
                int today = i + 1 + distance;
                if (today < 1) {
                    today = 7;
                } else if (today > 7) {
                    today = 1;
                }
                days[today - 1] = true;
            }
        }
        boolean isAcross = BitUtil.isBitSet(weekMask, 7);
        TimeSetting timeSetting = new TimeSetting();
        timeSetting.repeat = TimeUtils.encodeWeekMask(days, isAcross);
        timeSetting.hour = targetHour;
        timeSetting.minute = targetMinute;
        return timeSetting;
    }
    /**
     * Joins arrWeek[i] for each set bit 0..6 with ", "; bits 1 and 3 give arrWeek[1] + ", " +
     * arrWeek[3]. No set day gives "". arrWeek needs an entry for every set bit.
     */
    public static String joinWeekNames(byte mask, String[] arrWeek)
    {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (BitUtil.isBitSet(mask, i)) {
                stringBuilder.append(arrWeek[i]);
                stringBuilder.append(", ");
            }
        }
        if(stringBuilder.length()>0) {
            // Removes the ", " left after the last name.
            stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
            return stringBuilder.toString();
        }
        return "";
    }
    @SuppressLint("SimpleDateFormat")
    public static long parseDateTime(String str){
        if(str == null || str.length() < 16)return 0;
        SimpleDateFormat sformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = null;
        try {
            date = sformat.parse(str);
        }catch (ParseException e){

        }
        if(date == null)return 0;
        return date.getTime();
    }
    public static String formatTime(int h,int m)
    {
        // Pads each part to two digits: (9, 5) gives "09:05".
        return padTwoDigits(h)+":"+padTwoDigits(m);
    }
    private static String padTwoDigits(int num)
    {
        return num<10?"0"+String.valueOf(num):String.valueOf(num);
    }
    /**
     * 获取目标时间与手机中虚拟时间的差
     * @return targetHour 目标小时,targetMinute 目标分钟, distance 天数差
     */
    public static Map<String, Integer> getPreviousTargetTimeInfo(int hour, int minute) {
        // Reverse of getTargetTimeInfo: the offset is subtracted. In UTC+8, 03:00 on day 1 becomes
        // 19:00 on day 7, so 7 - 1 = 6 is folded to distance -1.
        Map<String, Integer> map = new HashMap<>();
        Calendar calendar = Calendar.getInstance();
        //手机虚拟时间
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        //设备本地时间今天的星期 1-7
        int today = calendar.get(Calendar.DAY_OF_WEEK);
        //将周日的1改为7,方便计算出与周日相差的星期
        int todayWeekDay = today - 1;
        int localWeekDay = todayWeekDay == 0 ? 7 : todayWeekDay;
        //转到真机后获取今天与周日的差
        calendar.add(Calendar.MILLISECOND, -(calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)));
        // Weekday after moving back by the offset, compared with the weekday before the move
        // below.
        int realWeekday = calendar.get(Calendar.DAY_OF_WEEK);
        //将周日的1改为7,方便计算出与周日相差的星期
        int realTodayWeekDay = realWeekday - 1;
        int realLocalWeekDay = realTodayWeekDay == 0 ? 7 : realTodayWeekDay;
        int time = realLocalWeekDay - localWeekDay;
        if (time == 6) {
            time = -1;
        }
        if (time == -6) {
            time = 1;
        }
        int targetHour = calendar.get(Calendar.HOUR_OF_DAY);
        int targetMinute = calendar.get(Calendar.MINUTE);
        map.put("targetHour", targetHour);
        map.put("targetMinute", targetMinute);
        map.put("distance", time);
        return map;
    }

    public static String formatShortTimestamp(long timestamp) {
        // The timestamp is in seconds and is multiplied by 1000 for Date; the result has no
        // seconds field, unlike formatTimestamp below.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(timestamp * 1000));
    }
    public static String formatTimestamp(long timestamp)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp * 1000));
    }
}
