/*
 * Fills uid, nick and avatar from a JSON object through optString, then returns this same
 * instance.
 */
package com.bravilin.data.vo;

import org.json.JSONObject;

public class User extends BaseObject<User> {
    public String uid;
    public String nick;
    public String avatar;

    @Override
    public User JsonToObject(JSONObject obj) {
        uid=optString(obj,"uid","");
        nick=optString(obj,"nick","");
        avatar=optString(obj,"avatar","");
        return this;
    }
}
