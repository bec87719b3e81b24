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
public class ResourceServerConfig extends ResourceServerConfigurerAdapter {

    @Override
    public void configure(HttpSecurity http) throws Exception {
        http.csrf().disable()
                .exceptionHandling()
                .authenticationEntryPoint(((req, resp, e) -> resp.sendError(HttpServletResponse.SC_UNAUTHORIZED))).and().authorizeRequests().antMatchers("/oauth/token").permitAll()//控制对资源的访问权限
                .antMatchers("/rest/**").access("#custom.isPass(authentication,request)")
                .anyRequest().authenticated()
                .and().httpBasic();
        http.cors().and().csrf().disable();
    }

    @Override
    public void configure(ResourceServerSecurityConfigurer resources) throws Exception {
        // 配置资源ID
        resources.resourceId("mbap-auth").stateless(false);
        resources.expressionHandler(new Oauth2PermissionHandel());
    }
}
