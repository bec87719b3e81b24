package com.bellerex.core.KeyPair;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.springframework.stereotype.Component;

/**
 * 替身（stand-in）：平台公共库的密钥对工厂。启动时生成 RSA 密钥对，
 * 客户端用公钥（RSA/ECB/PKCS1Padding）加密后以 Base64 提交。
 */
@Component
public class KeyPairFactory {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private final KeyPair keyPair;

    public KeyPairFactory() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keyPair = generator.generateKeyPair();
    }

    /**
     * 公钥（X.509，Base64）
     */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /**
     * 用私钥解密 Base64 密文，无法解密时返回空串
     */
    public String keyPairDecode(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return "";
        }
    }
}
