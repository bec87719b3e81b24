/*
 * Starts the authorization service as a Spring Boot application, scanning components under all
 * three listed base packages rather than only this class's package.
 */
package com.bellerex.auth;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 认证授权服务启动类
 */
@SpringBootApplication(scanBasePackages = {"com.bellerex", "com.dvp", "org.ladsn"})
public class AuthApplication {

	public static void main(String[] args) {
		SpringApplication.run(AuthApplication.class, args);
	}
}
