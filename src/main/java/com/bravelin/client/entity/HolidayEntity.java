/*
 * One calendar entry made of two strings kept as received. The class neither parses the date nor
 * checks that type is "1" or "2".
 */
package com.bravelin.client.entity;

/**
 * A day of the holiday calendar: date is yyyy-MM-dd, type "1" is a day off and "2" a working day.
 */
public class HolidayEntity {

    private String date;
    private String type;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
