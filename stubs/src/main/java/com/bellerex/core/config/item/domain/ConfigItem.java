package com.bellerex.core.config.item.domain;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 替身（stand-in）：平台公共库的配置项，取自 configitem.* 设置。
 */
@Data
@Component
public class ConfigItem {
    /**
     * 验证码开关
     */
    @Value("${configitem.validCodeSwitch:false}")
    private String validCodeSwitch;
    /**
     * 登录错误次数上限，空为不限制
     */
    @Value("${configitem.loginErrorTimes:}")
    private String loginErrorTimes;
    /**
     * 密码有效天数，空为不限制
     */
    @Value("${configitem.timeLimit:}")
    private String timeLimit;
    /**
     * 验证码允许偏差
     */
    @Value("${configitem.allowabledeviation:0}")
    private int allowabledeviation;

    @Value("${configitem.keytool.keystore}")
    private String keytool_keystore;
    @Value("${configitem.keytool.storepass}")
    private String keytool_storepass;
    @Value("${configitem.keytool.alias}")
    private String keytool_alias;
    @Value("${configitem.keytool.keypass}")
    private String keytool_keypass;
}
