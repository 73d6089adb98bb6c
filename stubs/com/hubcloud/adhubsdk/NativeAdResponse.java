// Stand-in for the AdHub ad SDK: a loaded native ad (never produced: no ads are served).
package com.hubcloud.adhubsdk;

import java.util.ArrayList;

import com.hubcloud.adhubsdk.internal.network.ServerResponse;

public class NativeAdResponse {
    public ArrayList<String> getImageUrls() {
        return new ArrayList<String>();
    }

    public ArrayList<String> getVedioUrls() {
        return new ArrayList<String>();
    }

    public String getHeadline() {
        return "";
    }

    public String getBody() {
        return "";
    }

    public ServerResponse.AdLogoInfo getlogoUrl() {
        return new ServerResponse.AdLogoInfo();
    }
}
