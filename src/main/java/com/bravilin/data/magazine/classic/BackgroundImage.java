/*
 * Serializable holder for a classic magazine's falling background settings; setters store values
 * without checks, and unset numeric fields stay 0 while strings stay null. The fixed
 * serialVersionUID keeps stored instances readable while the fields stay the same.
 */
package com.bravilin.data.magazine.classic;

import java.io.Serializable;

/**
 * 经典杂志的飘落背景: 顶图, 飘落单元图及飘落参数.
 */
public class BackgroundImage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String topImg;

    private String fallImg;

    /**
     * Kept as a float, unlike the int fields below, so fractional values survive.
     */
    private float speed;

    private int size;

    private int number;

    private int degree;

    /**
     * Stored as given; no set of allowed values is checked here.
     */
    private String direction;

    public int getDegree() {
        return degree;
    }

    public String getDirection() {
        return direction;
    }

    public String getFallImg() {
        return fallImg;
    }

    public int getNumber() {
        return number;
    }

    public int getSize() {
        return size;
    }

    public float getSpeed() {
        return speed;
    }

    public String getTopImg() {
        return topImg;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setFallImg(String fallImg) {
        this.fallImg = fallImg;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setTopImg(String topImg) {
        this.topImg = topImg;
    }

}
