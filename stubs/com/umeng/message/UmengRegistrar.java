// Stand-in for the Umeng push SDK: a device token made up once on this device and kept.
package com.umeng.message;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

public class UmengRegistrar {
    public static synchronized String getRegistrationId(Context context) {
        SharedPreferences p = context.getSharedPreferences("push_registration", Context.MODE_PRIVATE);
        String token = p.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            p.edit().putString("device_token", token).commit();
        }
        return token;
    }
}
