/*
 * Decides whether an authenticated request may reach a resource by building a key from the
 * request's method type and URL and running it through a fixed series of checks, where the first
 * decisive check wins. The checks run in this order: public paths, the OAuth2 authentication type,
 * ignored URLs, client and staff blacklists, an all-access staff id, a match between the
 * resource's owning authorities and the caller's granted authorities, and a per-user exclude list.
 * All lists and cache lookups come from InitParamsService, and any exception is treated as a
 * denial.
 */
package com.bellerex.auth.service;

import cn.hutool.core.convert.Convert;

import com.bellerex.core.logger.LoggerBox;
import com.bellerex.util.utils.SpringContextHolder;
import com.nimbusds.jose.JWSObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetails;

/**
 * <pre>OAuth2.0 资源鉴权 （过滤资源访问权限)</pre>
 */
public class OAuth2ResourceAuthorizer {
    /**
     * Fetched from the Spring context in the constructor, so that context must already be running
     * when this class is instantiated.
     */
    private InitParamsService initParamsService;

    public OAuth2ResourceAuthorizer(Authentication authentication) {
        this.initParamsService = SpringContextHolder.getBean(InitParamsService.class);
    }

    public boolean isPass(Authentication authentication, HttpServletRequest request) {
        try {
            // url请求路径 获取realPath
            JSONObject realPath = initParamsService.getRealPath(request);
            // For example, type "get" and url "/a/b" give "[GET]/a/b"; the same string is the
            // lookup key for every list and cache below, so entries must use this exact form.
            String resourceKey = "[" + realPath.get("type").toString().toUpperCase() + "]" + realPath.get("url").toString();
            for (String url : initParamsService.permitAll) {
                System.out.println(url);
            }
            // 优先判断公共路径
            if (isPermitAll(resourceKey)) {
                return true;
            }

            // 非OAuth2Authentication授权实现 返回false
            if (!(authentication instanceof OAuth2Authentication)) {
                // Public paths are checked before this point, so a request without OAuth2
                // authentication can reach only those paths.
                return false;
            }
            // ignoreurl 请求允许(权限过滤)
            if (isIgnoreUrl(resourceKey)) {
                return true;
            }
            // 动态权限解析 (校验客户端是否拥有该权限)
            Object resourceOwners = initParamsService.loadResourceOwnerMapInCache(resourceKey);
            List<String> resource = Convert.toList(String.class, resourceOwners);
            // Cached owners may arrive JSON-quoted, so "\"ROLE_A\"" is turned into ROLE_A before
            // it is compared with the granted authorities.
            List<SimpleGrantedAuthority> needAuth = resource.stream().map(item -> {
                if(item.startsWith("\"")){
                    return new SimpleGrantedAuthority(item.substring(1,item.length()-1));
                }
                return new SimpleGrantedAuthority(item);
            }).collect(Collectors.toList());
            // The token's payload is read as JSON for the client_id, id and user_name claims; if
            // client_id is missing, getString throws and the request is denied through the catch
            // block.
            JWSObject jwsObject = JWSObject.parse(((OAuth2AuthenticationDetails) authentication.getDetails()).getTokenValue());
            JSONObject clientInfo = new JSONObject(jwsObject.getPayload().toString());
            // 客户端黑名单
            if (initParamsService.loadBlackListInCache("client:", clientInfo.getString("client_id")) != null) {
                return false;
            }
            // 员工黑名单
            // 用户名为空不是用户授权，当做客户端授权处理，不走员工黑名单
            if (authentication.getPrincipal() != null && clientInfo.has("id") && initParamsService.loadBlackListInCache("staffid:", clientInfo.getString("id")) != null) {
                return false;
            }
            // 设置 configitem.allAccessStaffId 指定的 id 开放所有访问权限（默认无）
            if(clientInfo.has("id") && clientInfo.getString("id").equals(initParamsService.allAccessStaffId)){
                return true;
            }
            // Starting with an empty collection means null authorities yield no match below, so
            // the request is denied.
            Collection<? extends  GrantedAuthority> authorities = new ArrayList<>();
            if(authentication.getAuthorities()!=null) {
                authorities = authentication.getAuthorities();
            }
            // At least one authority must appear in both lists, so a resource with no cached
            // owners is always denied at this point.
            if (!needAuth.stream().anyMatch(authorities::contains)) {
                return false;
            }
            // 员工排除资源判断
            if (!clientInfo.has("user_name")) {
                // Without a user_name claim the token is treated as client-only, and no exclude
                // list is applied.
                return true;
            }
            // resource exclude list in cache
            Object resourceExcludes = initParamsService.loadResourceExcludeMapInCache(clientInfo.getString("user_name"));
            List<String> excludeResource = Convert.toList(String.class, resourceExcludes);
            // Exclude entries are compared with the full "[METHOD]url" key.
            if (!excludeResource.isEmpty() && excludeResource.contains(resourceKey)) {
                return false;
            }
            return true;
        }catch (Exception e){
            LoggerBox.EXCEPTION_LOGGER.record("oauth2 过滤权限异常", e);
            return false;
        }
    }

    /**
     * ingore url filter
     * @param realPath resource real path
     * @return true or false
     */
    private  boolean isIgnoreUrl(String realPath){
        // ignoreurl 请求允许(权限过滤)
        List<String> ignoreUrls = initParamsService.ignoreUrls;
        // The match is exact string equality, so a stored entry with a wildcard only matches a key
        // that contains the same literal text.
        return ignoreUrls.stream().filter(item ->{
            if(item.equals(realPath)){
                return true;
            }
            else{
                return false;
            }
        }).findFirst().isPresent();
    }

    /**
     * is permit all url request
     * @param realPath resource real path
     * @return true or false
     */
    private boolean isPermitAll(String realPath){
        List<String> permitAll = initParamsService.permitAll;
        return permitAll.stream().filter(item ->{
            if(item.equals(realPath)){
                return true;
            }
            else{
                return false;
            }
        }).findFirst().isPresent();
    }
}
