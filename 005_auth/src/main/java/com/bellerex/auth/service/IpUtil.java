/*
 * Chooses the address reported as the client's IP for a request.
 */
package com.bellerex.auth.service;

import com.bellerex.util.lang.StringUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * 客户端IP获取
 */
public class IpUtil {

    /**
     * 经代理时取 X-Forwarded-For 的第一个地址，否则取连接地址
     */
    public static String getClientIp(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtil.isNotEmpty(forwarded)) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
