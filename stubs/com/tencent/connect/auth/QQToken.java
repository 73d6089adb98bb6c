// Stand-in for the QQ Connect SDK: the session handle passed to Albums.
package com.tencent.connect.auth;

public class QQToken {
}
