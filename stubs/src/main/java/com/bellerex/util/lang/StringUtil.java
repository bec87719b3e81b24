package com.bellerex.util.lang;

import cn.hutool.core.util.StrUtil;

/**
 * 替身（stand-in）：平台公共库的字符串工具，只含本项目调用的成员。
 */
public class StringUtil {

    public static boolean isEmpty(CharSequence str) {
        return StrUtil.isEmpty(str);
    }

    public static boolean isNotEmpty(CharSequence str) {
        return StrUtil.isNotEmpty(str);
    }
}
