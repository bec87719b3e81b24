/*
 * Protects the auth service's own endpoints as an OAuth2 resource server with resource id
 * "mbap-auth". The token endpoint and /oauth/getKeystr are open, paths under /rest/ are decided by
 * the SpEL expression "#custom.isPass(authentication,request)", which the handler set below
 * evaluates, and every other request must be authenticated.
 */
package com.bellerex.auth.config;

import com.bellerex.auth.service.Oauth2PermissionHandel;

import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;

@Configuration("com.bellerex.auth.config.ResourceServerConfig")
@EnableResourceServer
public class ResourceServerConfig extends ResourceServerConfigurerAdapter{
	@Override
	public void configure(HttpSecurity http) throws Exception {
		  http
            .csrf().disable()
                .exceptionHandling()
            //保证返回码都是401，而不是403
            .authenticationEntryPoint((request,  response,  authException)->response.sendError(HttpServletResponse.SC_UNAUTHORIZED)
		).and()
                .authorizeRequests()
				.antMatchers("/oauth/token").permitAll()
				.antMatchers("/oauth/getKeystr").permitAll()
				//设置路径下的权限
		        .antMatchers("/rest/**").access("#custom.isPass(authentication,request)")
                .anyRequest().authenticated()
                .and().httpBasic();
		// 增加CORS的配置
		http.cors().and().csrf().disable();
	}

	/**
	 * 资源拦截器注册
	 * @param resources
	 * @throws Exception
	 */
	@Override
	public void configure(ResourceServerSecurityConfigurer resources) throws Exception {
		// stateless(false) lets a request be authenticated by means other than an access token,
		// such as the HTTP Basic login enabled above.
		resources.resourceId("mbap-auth").stateless(false);
		//配置基于spring EL的自定义权限表达式处理器
	   resources.expressionHandler(new Oauth2PermissionHandel());

	}
}
