/*
 * Configures the security chain for the Spring Authorization Server endpoints. It applies the
 * library's default authorization-server security, plugs in a Redis-backed client repository and
 * signs tokens with the injected RSA key pair. It also puts MyTokenEndPointFilter ahead of client
 * authentication, giving the filter the same ClientDetailService instance that the server
 * configurer uses. After a token is issued, sendAccessTokenResponse writes the JSON body and
 * merges in the loginMap request attribute. @Order(1) places this chain ahead of higher-ordered
 * adapters, and applyDefaultSecurity limits it to the server's own endpoints.
 */
package com.bellerex.auth.config;

import com.bellerex.auth.filter.MyTokenEndPointFilter;
import com.bellerex.auth.service.ClientDetailService;
import com.bellerex.auth.service.LoginExtenderService;
import com.bellerex.auth.service.PasswordEncoderImpl;
import com.bellerex.auth.service.UserService;
import com.bellerex.core.KeyPair.KeyPairFactory;
import com.bellerex.core.config.item.domain.ConfigItem;
import com.dvp.dubbo.ClientDubboService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.jwk.source.JWKSource;

import java.io.IOException;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.Authentication;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AccessTokenAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configuration.OAuth2AuthorizationServerConfiguration;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configurers.OAuth2AuthorizationServerConfigurer;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;

/**
 * /oauth2/token 端点（Spring Authorization Server），请求先经 MyTokenEndPointFilter 校验
 */
@Configuration("com.bellerex.auth.config.TokenEndPointSecurityConfig")
@Order(1)
public class TokenEndPointSecurityConfig extends WebSecurityConfigurerAdapter {
	@Autowired
	private LoginExtenderService loginExtenderService;
	@Autowired
	private RedisTemplate<String, Object> redisTemplate;
	@Autowired
	private UserService userService;
	@Autowired
	private KeyPairFactory keyPairFactory;
	@Autowired
	private ConfigItem config;
	@Autowired
	private ClientDubboService clientDubboService;
	@Autowired
	private KeyPair keyPair;

	/**
	 * Created with new rather than injected, so a single instance is shared by the configurer and
	 * the filter. This works because it fetches the Redis template per call through
	 * SpringContextHolder.
	 */
	private final ClientDetailService registeredClientRepository = new ClientDetailService();

	/**
	 * 客户端密码校验（MD5）
	 */
	@Bean
	public PasswordEncoder passwordEncoder() {
		// The authorization server's client authentication uses this PasswordEncoder bean.
		// Submitted client secrets are therefore hashed and compared with the MD5 stored in
		// AUTH:CLIENT.
		return new PasswordEncoderImpl();
	}

	@Override
	protected void configure(HttpSecurity http) throws Exception {
		// Must run before getConfigurer, because this is what registers
		// OAuth2AuthorizationServerConfigurer; without it getConfigurer returns null.
		OAuth2AuthorizationServerConfiguration.applyDefaultSecurity(http);
		// Default AuthorizationServerSettings keeps the standard endpoint paths such as
		// /oauth2/token and /oauth2/jwks. The custom handler replaces the library's default token
		// response.
		http.getConfigurer(OAuth2AuthorizationServerConfigurer.class)
				.registeredClientRepository(registeredClientRepository)
				.authorizationServerSettings(AuthorizationServerSettings.builder().build())
				.tokenEndpoint(tokenEndpoint -> tokenEndpoint.accessTokenResponseHandler(this::sendAccessTokenResponse));
		// 令牌用密钥库的密钥对签名
		RSAKey rsaKey = new RSAKey.Builder((RSAPublicKey) keyPair.getPublic()).privateKey(keyPair.getPrivate()).build();
		// Sharing this JWK source lets the configurer build its JWT encoder and serve /oauth2/jwks
		// from this single key.
		http.setSharedObject(JWKSource.class, new ImmutableJWKSet<>(new JWKSet(rsaKey)));
		// 在客户端认证（OAuth2ClientAuthenticationFilter）之前校验客户端、验证码和用户
		http.addFilterBefore(new MyTokenEndPointFilter(loginExtenderService, registeredClientRepository, redisTemplate,
				userService, keyPairFactory, config, clientDubboService), AbstractPreAuthenticatedProcessingFilter.class);
	}

	/**
	 * 令牌响应，带上过滤器放在请求属性 loginMap 中的用户信息
	 */
	private void sendAccessTokenResponse(HttpServletRequest request, HttpServletResponse response,
			Authentication authentication) throws IOException {
		// This handler runs after a successful token request, where the authentication is an
		// OAuth2AccessTokenAuthenticationToken, so the cast holds.
		OAuth2AccessToken accessToken = ((OAuth2AccessTokenAuthenticationToken) authentication).getAccessToken();
		Map<String, Object> body = new LinkedHashMap<>();
		// When this attribute is null, only the token fields are written.
		Map loginMap = (Map) request.getAttribute("loginMap");
		if (loginMap != null) {
			body.putAll(loginMap);
		}
		// Token fields are put after the login map, so a loginMap entry named access_token,
		// token_type or expires_in is overwritten. The LinkedHashMap keeps the user fields first
		// in the JSON.
		body.put("access_token", accessToken.getTokenValue());
		body.put("token_type", accessToken.getTokenType().getValue());
		// Lifetime in seconds. Example: issued at 10:00:00 and expiring at 10:05:00 gives 300.
		body.put("expires_in", ChronoUnit.SECONDS.between(accessToken.getIssuedAt(), accessToken.getExpiresAt()));
		response.setContentType(MediaType.APPLICATION_JSON_VALUE);
		new ObjectMapper().writeValue(response.getOutputStream(), body);
	}
}
