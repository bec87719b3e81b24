/*
 * Adds the authenticated user's identity to an issued OAuth2 access token and writes a sign-in
 * audit record for every token it sees. When a user authentication is present, its principal is
 * cast to SecurityUser. The user's id and Base64-encoded display and login names go into the
 * token's additional information. The grant type for the log is inferred from the authentication
 * rather than read from the request.
 */
package com.bellerex.auth.component;

import com.bellerex.auth.security.SecurityUser;
import com.bellerex.core.domain.log.LogSign;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.util.security.Base64Util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.token.TokenEnhancer;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

/**
 * token包装返回
 */
public class CusTomTokenEnhancer implements TokenEnhancer {

    @Override
    public OAuth2AccessToken enhance(OAuth2AccessToken accessToken, OAuth2Authentication authentication) {
        // The cast assumes the token services hand over a DefaultOAuth2AccessToken; any other
        // implementation would throw ClassCastException here.
        DefaultOAuth2AccessToken defaultOAuth2AccessToken = (DefaultOAuth2AccessToken) accessToken;
        Map map = new LinkedHashMap();
        OAuth2Request request = authentication.getOAuth2Request();
        LogSign logSign = new LogSign();
        // A null user authentication means the token was issued to the client alone, so no user
        // fields are added and the map stays empty.
        if (authentication.getUserAuthentication() != null) {
            SecurityUser authenticationPrincipal = (SecurityUser) authentication.getPrincipal();
            map.put("id", authenticationPrincipal.getId());
            map.put("name", Base64Util.encode(authenticationPrincipal.getName()));
            map.put("loginName", Base64Util.encode(authenticationPrincipal.getUsername()));
            logSign.setAuthUserName(authenticationPrincipal.getUsername());
            logSign.setAuthUserId(authenticationPrincipal.getId());
            // A PreAuthenticatedAuthenticationToken is logged as a refresh_token grant; any other
            // user authentication type is logged as password.
            if (authentication.getUserAuthentication() instanceof PreAuthenticatedAuthenticationToken) {
                logSign.setGrant_type("refresh_token");
            } else {
                logSign.setGrant_type("password");
            }
        } else//非密码登录，如client_credentials
        {
            logSign.setGrant_type("client_credentials");
        }
        logSign.setClientName(request.getClientId());
        logSign.setAuthType("认证成功");
        LoggerBox.SIGNINOUT_LOGGER.record(logSign);
        // The map replaces whatever additional information the token already carried.
        defaultOAuth2AccessToken.setAdditionalInformation(map);
        return defaultOAuth2AccessToken;
    }

}
