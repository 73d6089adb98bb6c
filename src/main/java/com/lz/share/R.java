package com.lz.share;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020219;
    }
    public static final class layout {
        public static final int main=0x7f0400d0;
    }
    public static final class string {
        public static final int app_name=0x7f0800d6;
    }
}
