package kr.co.sysavan.sspush;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f0200c0;
    }
    public static final class layout {
        public static final int main=0x7f030019;
    }
}
