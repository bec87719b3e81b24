package com.bellerex.core.dto;

import lombok.Data;

/**
 * 替身（stand-in）：平台验证码服务写入 redis 的验证码记录。
 */
@Data
public class CaptchaDTO {
    private String client_id;
    private String validCode;
    /**
     * 生成时间（毫秒）
     */
    private long time;
}
