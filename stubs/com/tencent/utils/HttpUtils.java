// Stand-in for the QQ Connect SDK: holds the request exception types.
package com.tencent.utils;

public class HttpUtils {
    public static class HttpStatusException extends Exception {
    }

    public static class NetworkUnavailableException extends Exception {
    }
}
