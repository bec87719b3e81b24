package com.bellerex.util.view;

import lombok.Data;

/**
 * 替身（stand-in）：平台公共库的统一返回体 {code, msg, data}。
 */
@Data
public class R<T> {
    private int code;
    private String msg;
    private T data;

    public static R ERROR(RCode rCode) {
        R r = new R();
        r.setCode(rCode.getCode());
        r.setMsg(rCode.getMsg());
        return r;
    }

    public static R SUCCESS(Object data) {
        R r = ERROR(RCode.SUCCESS);
        r.setData(data);
        return r;
    }
}
