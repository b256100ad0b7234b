/*
 * Date and time helpers built on SimpleDateFormat, which uses the default locale and time zone,
 * plus calendar arithmetic on UpdateBean values that hold year, month and day as strings and the
 * month's day count as Number. getCurrentDateInfo builds today's bean, and getToday,
 * getLastDateWith and getNextDateWith shift it by whole days, crossing month and year bounds with
 * getMonthDateNumber. getNextDateWith and the bean form of getLastDateWith recurse one month per
 * call until the remaining days fit. DateCaculate splits a millisecond duration into days, hours
 * and minutes.
 */
package com.telveza;

import com.UpdateTime.UpdateBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

    public static String mill2Date(Long milliSecond){
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm E");
        // DateFormat.format accepts a Number and treats it as epoch milliseconds; the E field adds
        // the abbreviated weekday name.
        return f.format(milliSecond);
    }

    public static String mill2Date2(Long milliSecond,String regex){
        SimpleDateFormat f = new SimpleDateFormat(regex);
        return f.format(milliSecond);
    }

    /**
     * 得到任意一个给定外部时间戳的毫秒数
     * @param date 外部给定的时间
     * @param regex 时间格式
     * @return 返回时间戳
     * @throws ParseException
     */
    public static long getTimeStampWith(String date, String regex) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat(regex);
        // Throws ParseException when the start of date does not match regex.
        Date d = f.parse(date);
        return d.getTime();
    }


    public static long currentTimeStamp(){
        Date date = new Date();
        return date.getTime();
    }

    /**
     *格式： yyyy-MM-dd HH:mm:ss
     * @description:date转时间戳
     * @throws ParseException
     */
    public static String dateToStamp(String time) throws ParseException {

        return dateToStamp(time,"yyyy-MM-dd HH:mm:ss");
    }
    /**
     * @description:date转时间戳
     * @throws ParseException
     */
    public static String dateToStamp(String time,String regex) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(regex);
        Date date = simpleDateFormat.parse(time);
        long ts = date.getTime();
        String res = String.valueOf(ts);
        return res;
    }


    /**
     *年-月-日 时-分-秒
     * @param addTaskDate 时间
     * @return
     */
    public static String stampToDate(String addTaskDate){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The string must be a decimal long; otherwise NumberFormatException is thrown.
        long lt = new Long(addTaskDate);
        Date date = new Date(lt);
        String res = simpleDateFormat.format(date);
        return res;
    }

    public static String stampToDate(String addTaskDate,String pattern){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        long lt = new Long(addTaskDate);
        Date date = new Date(lt);
        String res = simpleDateFormat.format(date);
        return res;
    }

    /**
     * Gregorian leap rule: year 2000 gives 29, 1900 gives 28, 2024 gives 29. Months outside 1 to
     * 12 fall into the default branch and get February's length.
     */
    public static int getMonthDateNumber(int year,int month){
        switch (month) {
            case 1: case 3: case 5: case 7: case 8: case 10: case 12:
                return 31;
            case 4: case 6: case 9: case 11:
                return 30;
            default:
                if ((year % 400 == 0) || year % 100 != 0 && year % 4==0)
                    return 29;
                else return 28;
        }
    }

    public static UpdateBean getCurrentDateInfo(){
        UpdateBean dateBean = null;
        // Month and day keep the pattern's leading zero, such as "03", which Integer.parseInt
        // accepts.
        String date = stampToDate(currentTimeStamp()+"","yyyy-MM-dd");
        if (date!=null) {
            String[] split = date.split("-");
            // Returns null only when the formatted text does not split into exactly three parts.
            if (3 != split.length) return null;
            dateBean=new UpdateBean();
            dateBean.setYear(split[0]);
            dateBean.setMonth(split[1]);
            dateBean.setDate(split[2]);
            // Number holds the length of the current month, which getToday compares against the
            // day to detect a month's last day.
            dateBean.setNumber(getMonthDateNumber(Integer.parseInt(split[0]),Integer.parseInt(split[1])));
        }
        return dateBean;
    }

    /**
     * Returns the day after the current date. On a month's last day it moves to day 1 of the next
     * month, and after the 31st of December to day 1 of January in the next year. The month and
     * day it writes have no leading zero, and Number is not recomputed for the new month.
     */
    public static UpdateBean getToday(){

        UpdateBean currentDateInfo = getCurrentDateInfo();
        if (currentDateInfo.getNumber() == Integer.parseInt(currentDateInfo.getDate())){
            if (12 == Integer.parseInt(currentDateInfo.getMonth())){
                currentDateInfo.setMonth(1+"");
                currentDateInfo.setYear((Integer.parseInt(currentDateInfo.getYear())+1)+"");
                currentDateInfo.setDate(1+"");
            }else {
                currentDateInfo.setMonth((Integer.parseInt(currentDateInfo.getMonth())+1)+"");
                currentDateInfo.setDate(1+"");
            }
        }else {
            currentDateInfo.setDate((Integer.parseInt(currentDateInfo.getDate())+1)+"");
        }
        return  currentDateInfo;
    }

    /**
     * Returns the first day of a window of lastDateNeed days that ends today, inclusive. On day 10
     * with 3, the result is day 8 (8, 9, 10). On day 2 of a month whose previous month has 28
     * days, with 5, subtracting 2 leaves 3, so the result is 28 - 3 + 1 = day 26 of the previous
     * month.
     */
    public static UpdateBean getLastDateWith(int lastDateNeed){
        UpdateBean currentDateInfo = getCurrentDateInfo();

        int year = Integer.parseInt(currentDateInfo.getYear());
        int month = Integer.parseInt(currentDateInfo.getMonth());
        int date = Integer.parseInt(currentDateInfo.getDate());
        if (date>=lastDateNeed){
            currentDateInfo.setDate((date-lastDateNeed+1)+"");
        }else {
            lastDateNeed -=date;
            // Stepping back from January wraps to December of the previous year.
            if(--month==0){
                --year;
                month=12;
            }
            int monthDateNumber = getMonthDateNumber(year, month);
            if ( monthDateNumber>=lastDateNeed){
                currentDateInfo.setYear(year+"");
                currentDateInfo.setMonth(month+"");
                currentDateInfo.setDate((monthDateNumber-lastDateNeed+1)+"");
                currentDateInfo.setNumber(getMonthDateNumber(year, month));
            }else {
                currentDateInfo.setYear(year+"");
                currentDateInfo.setMonth(month+"");
                currentDateInfo.setDate(monthDateNumber+"");
                // When the remaining days exceed the previous month, the bean is set to that
                // month's last day and the overload repeats the step from there.
                currentDateInfo = getLastDateWith(currentDateInfo,lastDateNeed);
            }
        }


        return currentDateInfo;
    }

    /**
     * Adds lastDateNeed days to the bean, mutating and returning it, and relies on Number being
     * the length of the bean's month. From day 30 of a 31-day month adding 5: 1 day is left in the
     * month and 4 remain after it, so the result is day 4 of the next month.
     */
    public static UpdateBean getNextDateWith(UpdateBean updateBean,int lastDateNeed){
        int year = Integer.parseInt(updateBean.getYear());
        int month = Integer.parseInt(updateBean.getMonth());
        int date = Integer.parseInt(updateBean.getDate());
        int number = updateBean.getNumber();
        int needIncreaseNumber = number-date;
        if (needIncreaseNumber>=lastDateNeed) {
            updateBean.setDate(date+lastDateNeed+"");
        } else {
            lastDateNeed-=needIncreaseNumber;
            if (++month>12) {
                ++year;
                month=1;
            }
            int monthDateNumber = getMonthDateNumber(year, month);
            if (monthDateNumber>=lastDateNeed) {
                updateBean.setYear(year+"");
                updateBean.setMonth(month+"");
                updateBean.setDate((lastDateNeed)+"");
                updateBean.setNumber(getMonthDateNumber(year, month));
            } else {
                updateBean.setYear(year+"");
                updateBean.setMonth(month+"");
                // Day 0 with Number set to the month length makes the recursive call treat the
                // whole month as available, so each level consumes one full month.
                updateBean.setDate(0+"");
                updateBean.setNumber(monthDateNumber);
                updateBean = getNextDateWith(updateBean,lastDateNeed);
            }
        }
        return updateBean;
    }

    /**
     * Same steps as the int overload, starting from the given bean instead of today; it mutates
     * and returns that bean. In the recursive path the bean's day equals the month length, which
     * is below lastDateNeed, so the next call always steps into the earlier month.
     */
    public static UpdateBean getLastDateWith(UpdateBean updateBean,int lastDateNeed){
        int year = Integer.parseInt(updateBean.getYear());
        int month = Integer.parseInt(updateBean.getMonth());
        int date = Integer.parseInt(updateBean.getDate());
        if (date>=lastDateNeed) {
            updateBean.setDate((date-lastDateNeed+1)+"");
        }else {
            lastDateNeed -=date;
            if(--month==0){
                --year;
                month=12;
            }
            int monthDateNumber = getMonthDateNumber(year, month);
            if ( monthDateNumber>=lastDateNeed){
                updateBean.setYear(year+"");
                updateBean.setMonth(month+"");
                updateBean.setDate((monthDateNumber-lastDateNeed+1)+"");
                updateBean.setNumber(getMonthDateNumber(year, month));
            }else{
                updateBean.setYear(year+"");
                updateBean.setMonth(month+"");
                updateBean.setDate(monthDateNumber+"");
                updateBean = getLastDateWith(updateBean,lastDateNeed);
            }
        }
        return updateBean;
    }


    public static DateCaculate getDateCountWith(int milliSecond) {

        return new DateCaculate(milliSecond);
    }

    /**
     * Whole days, hours and minutes of a duration; leftover seconds and milliseconds are dropped.
     */
    public static class DateCaculate{
        private int date=0;
        private int hour=0;
        private int min=0;

        public DateCaculate(int milliSecond) {
            // The comparisons are strict, so exactly one day (86,400,000 ms) gives 0 days and 24
            // hours, and exactly one hour gives 60 minutes. Because the input is an int, durations
            // stop at about 24.8 days.
            if (milliSecond>TimeConstant.Day){
                this.date=milliSecond/TimeConstant.Day;
                milliSecond = milliSecond%TimeConstant.Day;
            }

            if (milliSecond>TimeConstant.Hour) {
                this.hour = milliSecond/TimeConstant.Hour;
                milliSecond = milliSecond%TimeConstant.Hour;
            }

            if (milliSecond>TimeConstant.Minute ) {
                this.min = milliSecond/TimeConstant.Minute;
                milliSecond = milliSecond%TimeConstant.Minute;
            }
        }

        public int getDate() {
            return date;
        }

        public void setDate(int date) {
            this.date = date;
        }

        public int getHour() {
            return hour;
        }

        public void setHour(int hour) {
            this.hour = hour;
        }

        public int getMin() {
            return min;
        }

        public void setMin(int min) {
            this.min = min;
        }

    }


    /**
     * dayId is a Calendar day of the week: 2 (MONDAY) maps to Monday through 7 (SATURDAY), and 1
     * (SUNDAY) or 8 to Sunday. Every other value returns an empty string.
     */
    public static String getChinaWeekday(int dayId){
        switch (dayId - 1) {
            case 1:
                return "星期一";
            case 2:
                return "星期二";
            case 3:
                return "星期三";
            case 4:
                return "星期四";
            case 5:
                return "星期五";
            case 6:
                return "星期六";
            case 0:
            case 7:
                return "星期日";
        }
        return "";
    }


}
