package com.UpdateTime;

/**
 * A calendar date as text (year, month, date, e.g. "2024", "03", "09") plus number, the length
 * of that month in days, which TimeUtils' date arithmetic needs.
 */
public class UpdateBean {
    private String year;
    private String month;
    private String date;
    private int number;

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return year + "-" + month + "-" + date;
    }
}
