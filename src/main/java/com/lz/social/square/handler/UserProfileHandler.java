/*
 * Loads a user's profile and parses the whole response into a UserProfile. The three-argument
 * constructor issues the request with its own callback, which on completion opens the guest or
 * business profile screen for that user. The request method instead hands completion to a
 * caller-supplied callback, which can read getUserProfile and getUserId.
 */
package com.lz.social.square.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lz.R;
import com.lz.alvetia.ScreenSize;
import com.lz.social.model.UserProfile;
import com.bravilin.network.HttpUtil;
import com.bravilin.ui.activity.mine.BusinessActivity;
import com.bravilin.ui.activity.mine.GuestActivity;
import com.bravilin.ui.handler.BaseHandler;
import com.bravilin.util.DialogUtils;
import com.bravilin.util.LogUtils;
import com.bravilin.util.StringUtils;

import org.json.JSONObject;

public class UserProfileHandler extends BaseHandler {
    private UserProfile profile;
    private String userId;

    public UserProfileHandler() {
    }

    /**
     * userId is set before the request so that openProfile can read it. The callback field is
     * already assigned here, because Java runs field initializers before the constructor body.
     */
    public UserProfileHandler(Context activity, Bundle bundle, String userId) {
        this.userId = userId;
        super.request(activity, "http://api.app.example:6060/user/profile.json", bundle, callback);
    }

    private BaseHandler.IRequestCallBack callback = new BaseHandler.IRequestCallBack() {
        @Override
        public void doingCallBack() {
            openProfile();
        }
    };

    /**
     * 打开用户信息
     */
    private void openProfile() {
        // An error message takes precedence and is shown as a toast. When HttpUtil reports userId
        // as the login id, nothing opens. Otherwise userType 10 opens GuestActivity and any other
        // type opens BusinessActivity, both passing the id as "attentionUid".
        if (StringUtils.isEmpty(getErrorMsg())) {
            if (!HttpUtil.getInstance().isUserLoginId(userId)) {
                UserProfile profile = getUserProfile();
                if (null == profile) {
                    DialogUtils.showLongToast((Activity) context, "访问用户信息失败!");
                } else {
                    if (profile.userInfo.userType == 10) {
                        Intent intent = new Intent();
                        intent.setClass(context,GuestActivity.class);
                        intent.putExtra("attentionUid",userId);
                        context.startActivity(intent);
                        ScreenSize.setSize(R.anim.in_from_right,R.anim.out_to_left);
                    } else {//商家
                        Intent intent = new Intent();
                        intent.setClass(context, BusinessActivity.class);
                        intent.putExtra("attentionUid",userId);
                        context.startActivity(intent);
                        ScreenSize.setSize(R.anim.in_from_right,R.anim.out_to_left);
                    }
                }
            }
        } else {
            DialogUtils.showLongToast((Activity) context, getErrorMsg());
        }
    }

    public UserProfile getUserProfile() {
        return profile;
    }

    public void request(Context activity, Bundle bundle, IRequestCallBack dialogCallBack, String userId) {
        super.request(activity, "http://api.app.example:6060/user/profile.json", bundle, dialogCallBack);
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public void handleMessage(JSONObject jsonobj) {
        try {
            if (null == jsonobj) {
                LogUtils.e(null, "not expected json data(" + jsonobj);
                return;
            }

            // The whole response object is parsed, not a nested field. A null response or a parse
            // failure leaves profile unassigned (null on a new handler), and openProfile then
            // shows the failure toast.
            profile = new UserProfile().parse(jsonobj);
        } catch (Exception e) {
            LogUtils.e(e);
        }
    }
}
