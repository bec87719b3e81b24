package com.bellerex.util.date;

import java.util.Date;

/**
 * 替身（stand-in）：平台公共库的日期工具。
 */
public class DateUtil {

    /**
     * 按格式输出当前时间
     */
    public static String format(String pattern) {
        return cn.hutool.core.date.DateUtil.format(new Date(), pattern);
    }
}
