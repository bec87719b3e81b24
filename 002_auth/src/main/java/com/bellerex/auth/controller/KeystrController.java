/*
 * Exposes the server's public key as the string returned by KeyPairFactory. The tests decode it as
 * Base64 X.509 and RSA-encrypt client credentials and passwords with it.
 */
package com.bellerex.auth.controller;

import com.bellerex.core.KeyPair.KeyPairFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class KeystrController {
	@Autowired
	private KeyPairFactory keyPairFactory;

	/**
	 * 公钥，客户端用它加密客户端凭据和用户密码
	 */
	@GetMapping("/oauth/getKeystr")
	public String getKeystr() {
		return keyPairFactory.getPublicKey();
	}
}
