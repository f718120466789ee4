/*
 * Plain holder for one cashier price row, with no logic.
 */
package com.bravelin.client.beans;

/**
 * One price row of the cashier: price and allPrice are in fen, num is how many of it.
 */
public class DIYMoney {

    private int id;
    private int num;
    private double price;
    /**
     * Stored as given: nothing here keeps allPrice equal to price times num. For example, price
     * 500 and num 2 leave allPrice unchanged, not set to 1000.
     */
    private double allPrice;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getAllPrice() {
        return allPrice;
    }

    public void setAllPrice(double allPrice) {
        this.allPrice = allPrice;
    }

}
