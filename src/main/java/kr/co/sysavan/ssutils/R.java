package kr.co.sysavan.ssutils;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0200bb;
    }
    public static final class layout {
        public static final int main=0x7f030019;
    }
    public static final class string {
        public static final int hello=0x7f060025;
        public static final int ssutils_app_name=0x7f060027;
    }
}
