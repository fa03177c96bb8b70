package com.privitor.city;

public final class R {
    private R() {}
    public static final class mipmap { private mipmap() {} public static int ic_launcher = 2131492864; }
    public static final class xml { private xml() {} public static int no_backup = 2131755008; }
    public static final class drawable { private drawable() {} public static int splash = 2131165290; }
    public static final class color { private color() {} public static int bg = 2131034145; public static int red = 2131034188; }
    public static final class style { private style() {} public static int Theme_AdaqCity = 2131624180; }
}
