/*
 * Configures the OAuth2 authorization server. Client lookup goes through ClientDetailService,
 * users are authenticated by a CustomUserAuthenticationProvider that serves as the
 * AuthenticationManager, and each issued token passes through CusTomTokenEnhancer before it is
 * encoded and signed as a JWT. The signing key pair comes from a classpath keystore whose file
 * name, store password, alias and key password are read from the injected ConfigItem. Requests to
 * the token endpoint first pass through the injected BootBasicAuthenticationFilter, and client
 * secrets are checked with PasswordEncoderImpl.
 */
package com.bellerex.auth.config;

import com.bellerex.auth.filter.BootBasicAuthenticationFilter;
import com.bellerex.auth.component.CusTomTokenEnhancer;
import com.bellerex.auth.service.ClientDetailService;
import com.bellerex.auth.service.CustomUserAuthenticationProvider;
import com.bellerex.auth.service.PasswordEncoderImpl;
import com.bellerex.auth.service.UserDetailService;
import com.bellerex.core.config.item.domain.ConfigItem;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.token.TokenEnhancer;
import org.springframework.security.oauth2.provider.token.TokenEnhancerChain;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.store.KeyStoreKeyFactory;

@Configuration("com.bellerex.auth.config.AuthorizationServerConfig")
@EnableAuthorizationServer
public class AuthorizationServerConfig extends AuthorizationServerConfigurerAdapter {
	@Autowired
	private BootBasicAuthenticationFilter filter;

	/**
	 * Supplies the keystore file, store password, alias and key password. keyPair() calls
	 * toCharArray on both passwords, so those two values must be set or bean creation fails.
	 */
	@Autowired
	private ConfigItem config;
	/**
	 * Registered on the endpoints so flows that reload a user by name, such as the refresh token
	 * grant, resolve users through sys_staff.
	 */
	@Autowired
	private UserDetailService userDetailsService;
	
	/**
	 * 配置AuthenticationManager对象
	 * @return
	 */
	@Bean(name="customUserAuthenticationProvider")
	public AuthenticationManager getOauthAuthenticationManager(){
		// Calls from the configure methods go through the configuration class proxy, so they get
		// this singleton bean and not a fresh provider.
		return new CustomUserAuthenticationProvider();
	}

	// 自定义token转换器
	@Bean
	public JwtAccessTokenConverter accessTokenConverter() {
		JwtAccessTokenConverter converter = new JwtAccessTokenConverter();
		// keyPair() also resolves to the singleton bean, so the keystore is opened once. The
		// converter signs tokens with the private key and checks them with the public key.
		converter.setKeyPair(keyPair());
		return converter;
	}
	// 密钥库由keytool工具生成
	@Bean
	public KeyPair keyPair() {
		//从classpath下的证书中获取秘钥对
		return new KeyStoreKeyFactory(
				new ClassPathResource(config.getKeytool_keystore()),
				config.getKeytool_storepass().toCharArray())
				.getKeyPair(
				config.getKeytool_alias(), 
				config.getKeytool_keypass().toCharArray());
	}

	/**
	 * Governs the /oauth/token and /oauth/check_token endpoints, not the token contents.
	 */
	@Override
	public void configure(AuthorizationServerSecurityConfigurer security) throws Exception {
		//配置security的校验规则
		security.passwordEncoder(new PasswordEncoderImpl());
		//addTokenEndpointAuthenticationFilter 加在校验url端点之前的过滤器，也就是说该方法指客户端访问/oauth/token之前的过滤器
		security.addTokenEndpointAuthenticationFilter(filter);
	}

	@Override
	public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
		//自定义的客户端认证服务
		clients.withClientDetails(new ClientDetailService());
	}

	/**
	 * Setting an authentication manager is what enables the password grant on the token endpoint.
	 */
	@Override
	public void configure(AuthorizationServerEndpointsConfigurer endpoints) throws Exception {
		// The chain runs its enhancers in list order. CusTomTokenEnhancer must come before the
		// converter, because the converter encodes the token as it stands when its turn comes.
		// Extra fields added after that point would not be inside the signed JWT.
		TokenEnhancerChain tokenEnhancerChain = new TokenEnhancerChain();
        List<TokenEnhancer> enhancerList = new ArrayList<>();
        enhancerList.add(new CusTomTokenEnhancer());
        enhancerList.add(accessTokenConverter());
        tokenEnhancerChain.setTokenEnhancers(enhancerList);
		//用户信息校验端点配置，在auth中使用自定义的认证方式
        endpoints
                .authenticationManager(getOauthAuthenticationManager()) //使用自定义的认证管理器
				.userDetailsService(userDetailsService)
				.accessTokenConverter(accessTokenConverter())//token的转换器
				.tokenEnhancer(tokenEnhancerChain);
	}
}
