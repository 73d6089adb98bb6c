// Stand-in for the Umeng social SDK: a friend of the signed-in account.
package com.umeng.socialize.bean;

public class UMFriend {
    private final String fid, name, icon;

    public UMFriend(String fid, String name, String icon) {
        this.fid = fid;
        this.name = name;
        this.icon = icon;
    }

    public String getFid() {
        return fid;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }
}
