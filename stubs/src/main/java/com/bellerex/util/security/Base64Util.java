package com.bellerex.util.security;

import cn.hutool.core.codec.Base64;

/**
 * 替身（stand-in）：平台公共库的 Base64 工具（UTF-8）。
 */
public class Base64Util {

    public static String encode(String str) {
        return Base64.encode(str);
    }
}
