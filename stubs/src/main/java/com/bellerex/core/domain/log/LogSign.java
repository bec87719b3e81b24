package com.bellerex.core.domain.log;

import lombok.Data;

/**
 * 替身（stand-in）：平台公共库的登录日志记录。
 */
@Data
public class LogSign {
    private String authUserName;
    private String authUserId;
    private String grant_type;
    private String clientName;
    private String authType;
}
