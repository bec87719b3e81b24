/*
 * Verifies a login password. The submitted value is decoded by LoginExtenderService or, failing
 * that, decrypted by KeyPairFactory. The plain text is then checked by UserDetailServiceImpl, and
 * its UsernameNotFoundException is recorded in Redis as a failure.
 */
package com.bellerex.auth.service;

import com.bellerex.core.KeyPair.KeyPairFactory;
import com.bellerex.util.lang.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * 用户账号密码校验
 */
@Service
public class UserService {
    @Autowired
    private UserDetailServiceImpl userDetailServiceImpl;
    @Autowired
    private LoginExtenderService loginExtenderService;
    @Autowired
    private KeyPairFactory keyPairFactory;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * 校验用户名和密码，错误时记录用户登录错误记录（一天内的错误日期，逗号分隔）
     */
    public boolean checkPassword(String username, String password) {
        // 先由前端登录拓展器进行处理，未处理时用密钥对解密。
        String plainPassword = loginExtenderService.decodePassword(password);
        // An empty result, not only null, sends the value to key pair decryption.
        if (StringUtil.isEmpty(plainPassword)) {
            plainPassword = keyPairFactory.keyPairDecode(password);
        }
        try {
            // The returned user is not used; only whether the lookup throws decides the result.
            // Exceptions other than UsernameNotFoundException reach the caller.
            userDetailServiceImpl.loadUserByUsernameAndPassword(username, plainPassword);
            return true;
        } catch (UsernameNotFoundException e) {
            String key = "LOGINERRORCOUNT:" + username;
            // Checked before the append, which creates the key, so the one-day expiry is set once
            // at the first failure and later failures do not extend it. Two failures leave two
            // comma-terminated timestamps under one key.
            boolean firstError = !redisTemplate.hasKey(key);
            redisTemplate.opsForValue().append(key, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ",");
            if (firstError) {
                redisTemplate.expire(key, 1, TimeUnit.DAYS);
            }
            return false;
        }
    }

    public RedisTemplate<String, Object> getRedisTemplate() {
        return redisTemplate;
    }
}
