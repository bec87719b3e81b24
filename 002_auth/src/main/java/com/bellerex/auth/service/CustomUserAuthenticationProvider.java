/*
 * Authenticates a password-grant user by passing the name and the credentials string to
 * UserDetailService.loadUser. It returns an authenticated token carrying the loaded user and its
 * authorities, with the credentials cleared.
 */
package com.bellerex.auth.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * 密码模式的用户认证：用户名和（密钥对加密的）密码交由 UserDetailService 校验
 */
public class CustomUserAuthenticationProvider implements AuthenticationManager {
    /**
     * Field injection only works when this class is a Spring bean; an instance made with new has a
     * null userDetailService and fails with NullPointerException.
     */
    @Autowired
    private UserDetailService userDetailService;

    @Override
    public Authentication authenticate(Authentication authentication) {
        try {
            UserDetails user = userDetailService.loadUser(authentication.getName(), (String) authentication.getCredentials());
            // Credentials are set to null so the password does not travel with the authenticated
            // token.
            return new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());
        } catch (UsernameNotFoundException e) {
            // Only UsernameNotFoundException is converted; other runtime exceptions from loadUser
            // propagate unchanged.
            throw new BadCredentialsException(e.getMessage());
        }
    }
}
