package jp.torberia.flip.image;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int black=0x7f050023;
        public static final int main_accent=0x7f0502e0;
        public static final int main_back=0x7f0502e1;
        public static final int purple_200=0x7f0503c7;
        public static final int purple_500=0x7f0503c8;
        public static final int purple_700=0x7f0503c9;
        public static final int status_color=0x7f0503d0;
        public static final int teal_200=0x7f0503d7;
        public static final int teal_700=0x7f0503d8;
        public static final int white=0x7f0503db;
    }
    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher=0x7f0700aa;
        public static final int ic_launcher_background=0x7f0700ab;
        public static final int leftright=0x7f0700b5;
        public static final int load=0x7f0700b8;
        public static final int save=0x7f070140;
        public static final int settings=0x7f070141;
        public static final int updown=0x7f0701ad;
    }
    public static final class id {
        private id() {}

        public static final int adViewContainer=0x7f080047;
        public static final int footer=0x7f0800d7;
        public static final int gdprBtn=0x7f0800dc;
        public static final int image=0x7f0800f7;
        public static final int jouge=0x7f080101;
        public static final int load=0x7f08010f;
        public static final int save=0x7f0801a1;
        public static final int sayuu=0x7f0801a5;
    }
    public static final class layout {
        private layout() {}

        public static final int activity_main=0x7f0b001c;
    }
    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher=0x7f0d0000;
        public static final int ic_launcher_round=0x7f0d0001;
    }
    public static final class string {
        private string() {}

        public static final int app_name=0x7f10001c;
        public static final int footerAd=0x7f100050;
        public static final int initAd=0x7f100053;
        public static final int lift_appid=0x7f100057;
        public static final int pangle_appid=0x7f1000de;
    }
    public static final class style {
        private style() {}

        public static final int Theme_FlipImage=0x7f1102ad;
    }
}
