/*
 * Both public methods pass their value to one strict decoder that goes from Base64 to UTF-8.
 */
package com.bellerex.auth.service;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.stereotype.Service;

/**
 * 前端登录拓展器：解析前端以 Base64 提交的明文（如标准 Basic 认证头）。
 * 无法解析时返回 null，由调用方改用密钥对解密。
 */
@Service
public class LoginExtenderService {

    /**
     * UserService tries this first and falls back to key pair decryption when the result is null
     * or empty.
     */
    public String decodePassword(String password) {
        return decodeBase64Text(password);
    }

    /**
     * 解析 client_id:client_secret
     */
    public String decodeClient(String client) {
        return decodeBase64Text(client);
    }

    /**
     * Base64 解码且结果为合法 UTF-8 文本时返回文本（密钥对的密文解码后不是文本）
     */
    private String decodeBase64Text(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(value);
            // A fresh CharsetDecoder reports malformed bytes as an exception instead of replacing
            // them, so binary ciphertext usually comes back as null rather than as garbled text.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (IllegalArgumentException | CharacterCodingException e) {
            return null;
        }
    }
}
