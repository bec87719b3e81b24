/*
 * Encodes passwords with MD5Util.getCrypt, and matches by re-encoding the raw value and comparing
 * it with the stored string.
 */
package com.bellerex.auth.service;

import com.bellerex.util.security.MD5Util;

import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * 客户端密码以 MD5（小写十六进制）保存
 */
public class PasswordEncoderImpl implements PasswordEncoder {

    @Override
    public String encode(CharSequence rawPassword) {
        return MD5Util.getCrypt(rawPassword.toString());
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        // A null stored value never matches. The comparison is case-sensitive, so stored hashes
        // must have the same case as getCrypt output.
        return encodedPassword != null && encodedPassword.equals(encode(rawPassword));
    }
}
