// Stand-in for the AdHub ad SDK: a loaded native ad, an image ad with one picture (see NativeAd.placeholder).
package com.hubcloud.adhubsdk;

import java.util.ArrayList;

import com.hubcloud.adhubsdk.internal.network.ServerResponse;

public class NativeAdResponse {
    private final String picture;

    NativeAdResponse(String picture) {
        this.picture = picture;
    }

    public ArrayList<String> getImageUrls() {
        ArrayList<String> urls = new ArrayList<String>();
        urls.add(picture);
        return urls;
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
