// Stand-in for the QQ Connect SDK: an error given to IUiListener.
package com.tencent.tauth;

public class UiError {
    public int errorCode;
}
