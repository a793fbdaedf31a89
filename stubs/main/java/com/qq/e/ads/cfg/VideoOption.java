// A stand-in for the Tencent ads SDK (GDT / Youlianghui); not the real SDK.
package com.qq.e.ads.cfg;

public class VideoOption {

    private VideoOption() {
    }

    public static class Builder {
        public VideoOption build() {
            return new VideoOption();
        }
    }
}
