package com.bellerex.core.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替身（stand-in）：平台公共库的日志盒，各类日志写到同名的 slf4j 日志。
 */
public class LoggerBox {
    /**
     * 登录登出日志
     */
    public static final LoggerBox SIGNINOUT_LOGGER = new LoggerBox("SIGNINOUT");
    /**
     * 异常日志
     */
    public static final LoggerBox EXCEPTION_LOGGER = new LoggerBox("EXCEPTION");

    private final Logger logger;

    private LoggerBox(String name) {
        this.logger = LoggerFactory.getLogger(name);
    }

    public void record(Object message) {
        logger.info("{}", message);
    }

    public void record(String message, Throwable e) {
        logger.error(message, e);
    }
}
