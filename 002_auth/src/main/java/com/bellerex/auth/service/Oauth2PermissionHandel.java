/*
 * Extends the OAuth2 web security expression handler so every evaluation context for a request
 * also holds a variable named custom.
 */
package com.bellerex.auth.service;

import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.provider.expression.OAuth2WebSecurityExpressionHandler;
import org.springframework.security.web.FilterInvocation;

/**
 * 基于spring EL的自定义权限表达式处理器，表达式中的 #custom 为资源鉴权 OAuth2ResourceAuthorizer
 */
public class Oauth2PermissionHandel extends OAuth2WebSecurityExpressionHandler {

    @Override
    protected StandardEvaluationContext createEvaluationContextInternal(Authentication authentication, FilterInvocation invocation) {
        StandardEvaluationContext context = super.createEvaluationContextInternal(authentication, invocation);
        // A new authorizer is built per evaluation and holds only this request's authentication,
        // so nothing carries over between requests.
        context.setVariable("custom", new OAuth2ResourceAuthorizer(authentication));
        return context;
    }
}
