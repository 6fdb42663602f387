package net.cylabex;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f0200aa;
    }
    public static final class id {
        public static final int btnChoose=0x7f060038;
    }
    public static final class layout {
        public static final int chooser_list=0x7f030017;
        public static final int list_item=0x7f03001c;
    }
    public static final class string {
        public static final int app_name=0x7f0b0018;
    }
}
