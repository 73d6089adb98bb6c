// Stand-in for the AdHub ad SDK: holds the ad logo type.
package com.hubcloud.adhubsdk.internal.network;

public class ServerResponse {
    public static class AdLogoInfo {
        public String getAdurl() {
            return null;
        }
    }
}
