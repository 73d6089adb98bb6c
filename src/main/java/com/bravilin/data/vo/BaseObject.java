package com.bravilin.data.vo;

import com.bravilin.util.LogUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据转换基类
 */
public abstract class BaseObject<T> implements Serializable {

    /**
     * 将Json对象转换成Object
     * 
     * @param obj json对象
     * @return 转换后的对象
     * @throws JSONException json转换异常
     */
    public abstract T JsonToObject(JSONObject obj) throws JSONException;

    /**
     * 将JsonObject转化成int类型的数据
     * 
     * @param obj json对象
     * @param key 键名
     * @param defaultValue 缺省值
     * @return 从json中查出对应的值
     */
    public int optInt(JSONObject obj, String key, int defaultValue) {
        int ret = defaultValue;
        try {
            // defaultValue applies only when obj is null or the key is absent. A present but
            // non-numeric value gives optInt's own fallback of 0, so {"ret":"x"} with default 5
            // returns 0.
            if (obj != null && obj instanceof JSONObject && obj.has(key)) {
                ret = obj.optInt(key);
            }
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return ret;
    }

    /**
     * 将JsonObject转化成String类型的数据
     * 
     * @param obj json对象
     * @param key 键名
     * @param defaultValue 缺省值
     * @return 从Json中查出对应的值
     */
    public String optString(JSONObject obj, String key, String defaultValue) {
        String ret = defaultValue;
        try {
            if (obj != null && obj instanceof JSONObject && obj.has(key)) {
                ret = obj.optString(key);
            }
        } catch (Exception e) {
            // Errors are logged and defaultValue is returned; this method never throws.
            LogUtils.e(e);
        }
        return ret;
    }
}
