/*
 * Serializable holder for an activity's aid and aname, filled through setters or by Gson from the
 * matching keys; values are stored without any checks.
 */
package com.bravilin.data.magazine.classic;

import java.io.Serializable;

/**
 * 杂志参加的活动, Gson keys aid/aname.
 */
public class Activity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String aid;

    private String aname;

    public String getAid() {
        return aid;
    }

    public String getAname() {
        return aname;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setAname(String aname) {
        this.aname = aname;
    }

}
