package com.bellerex.util.security;

import cn.hutool.crypto.SecureUtil;

/**
 * 替身（stand-in）：平台公共库的 MD5 工具，结果为小写十六进制，与 hutool SecureUtil.md5 相同。
 */
public class MD5Util {

    public static String getCrypt(String str) {
        return SecureUtil.md5(str);
    }
}
