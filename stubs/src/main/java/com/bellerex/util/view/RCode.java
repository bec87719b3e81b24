package com.bellerex.util.view;

/**
 * 替身（stand-in）：平台公共库的返回码。
 */
public enum RCode {
    SUCCESS(200, "操作成功"),
    AUTH_EXCEPTION(401, "认证失败");

    private final int code;
    private final String msg;

    RCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
