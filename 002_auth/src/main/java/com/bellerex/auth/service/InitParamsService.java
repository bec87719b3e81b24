/*
 * Loads request-path settings at startup and serves permission data kept in Redis. init reads the
 * ignore and permit-all URL lists from the environment and the list of server path entries stored
 * in Redis under the application name. getRealPath matches a request URI against those entries.
 * The load methods read resource owners, resource exclusions and blacklists from Redis. When
 * configitem.permissioninmemory is "1" (the default), each non-null value is cached in a
 * synchronized map for the bean's lifetime, so later changes in Redis are not seen.
 */
package com.bellerex.auth.service;

import com.bellerex.util.lang.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;

@Service("InitParamsService")
public class InitParamsService {
    @Autowired
    private RedisTemplate<String,Object> redisTemplate;
    @Autowired
    private Environment environment;
    /**
     * Also used as the Redis key holding this application's server path list.
     */
    protected String appname;
    /**
     * 1:使用本地缓存 ，其他：全部从redis取
     */
    @Value("${configitem.permissioninmemory:1}")
    private String permissioninmemory;
    /**
     * 开放所有访问权限的员工 id，默认无
     */
    @Value("${configitem.allAccessStaffId:#{null}}")
    protected String allAccessStaffId;

    /**
     * Returns the live list, so changes made by a caller affect this bean's list.
     */
    public List<String> getIgnoreUrls() {
        return ignoreUrls;
    }

    protected List<String> ignoreUrls;
    protected List<String> permitAll;
    @PostConstruct
    public void init() {
        appname = environment.getProperty("spring.application.name");
        ignoreUrls = environment.getProperty("configitem.customSecurity.ignoreUrls", List.class);
        // A missing or empty property falls back to an empty list, so the entry added below can
        // still be appended.
        if (CollectionUtils.isEmpty(ignoreUrls)) {
            ignoreUrls = new ArrayList<>();
        }
        permitAll = environment.getProperty("configitem.customSecurity.permitAll", List.class);
        if (CollectionUtils.isEmpty(permitAll)) {
            permitAll = new ArrayList<>();
        }
        // Entries take the form "[METHOD]path"; this GET endpoint is always on the ignore list.
        ignoreUrls.add("[GET]/mbap-pp/rest/system/menu/permission/permissionTree");
        // Read once at startup; paths added to Redis later are picked up only after a restart.
        serverPaths=new JSONArray((ArrayList)redisTemplate.opsForValue().get(appname));
    }
    /*
     * 资源对应的认证用户
     */
    public Map<String, Object> resourceOwnerMap = Collections.synchronizedMap(new HashMap<>());

    public Object loadResourceOwnerMapInCache(String key) {
        if("1".equals(permissioninmemory)) {
            // Only a null entry triggers a fetch. If Redis also lacks the key, null is stored, so
            // the next call queries Redis again. Two threads may both fetch the same key, because
            // the check and the put are separate calls.
            if (resourceOwnerMap.get(key) == null) {
                resourceOwnerMap.put(key, redisTemplate.opsForHash().get("AUTH:RESOURCE_OWNERS_MAP", key));
            }
            return resourceOwnerMap.get(key);
        }else{
            return redisTemplate.opsForHash().get("AUTH:RESOURCE_OWNERS_MAP", key);
        }
    }
    /*
     * 资源对应的排除用户
     */
    protected Map<String,Object> resourceExcludeMap=Collections.synchronizedMap(new HashMap<>());
    public Object loadResourceExcludeMapInCache(String key){
        if("1".equals(permissioninmemory)) {
            if (resourceExcludeMap.get(key) == null) {
                resourceExcludeMap.put(key, redisTemplate.opsForHash().get("AUTH:RESOURCE_EXCLUDE_MAP", key));
            }
            return resourceExcludeMap.get(key);
        }else{
            return redisTemplate.opsForHash().get("AUTH:RESOURCE_EXCLUDE_MAP", key);
        }
    }
    protected Map<String, Object> clientBlackList = Collections.synchronizedMap(new HashMap<>());
    protected Map<String, Object> staffBlackList = Collections.synchronizedMap(new HashMap<>());
    /**
     * 获取某一黑名单
     *
     * @param prefix 黑名单类型前缀，如 client:
     * @param name 客户端或用户
     * @return 如果不在黑名单返回null,否则返回黑名单中记录的值
     */
    public Object loadBlackListInCache(String prefix, String name) {
        if("1".equals(permissioninmemory)) {
            // Only the prefix "client:" uses the client cache. Every other prefix shares
            // staffBlackList keyed by name alone, so two such prefixes with the same name share
            // one entry. Example: "client:" with "app1" reads Redis key
            // "AUTH:BLACKLIST:client:app1".
            if ("client:".equals(prefix)) {
                if (clientBlackList.get(name) == null) {
                    clientBlackList.put(name, redisTemplate.opsForValue().get("AUTH:BLACKLIST:" + prefix + name));
                }
                return clientBlackList.get(name);
            } else {
                if (staffBlackList.get(name) == null) {
                    staffBlackList.put(name, redisTemplate.opsForValue().get("AUTH:BLACKLIST:" + prefix + name));
                }
                return staffBlackList.get(name);
            }
        }else{
            return redisTemplate.opsForValue().get("AUTH:BLACKLIST:" + prefix + name);
        }
    }
    private final AntPathMatcher antPathMatcher = new AntPathMatcher();
    protected JSONArray serverPaths;
    //获取具体路径的正则匹配
    public JSONObject getRealPath(HttpServletRequest request) {
        // The URI includes the context path and excludes the query string.
        String url=request.getRequestURI();
        //路径匹配，未匹配到时返回请求本身的路径和方法
        for(int i=0;i<serverPaths.length();i++){
            JSONObject object = serverPaths.getJSONObject(i);
            String path = object.get("url").toString();
            if(StringUtil.isNotEmpty(path)) {

                if (url.equals(path)) {
                    return object;
                }
                if (antPathMatcher.match(path, url)) {
                    return object;
                }
            }
        }
        // On no match the result holds only url and the upper-cased method, while a matched entry
        // is returned as stored, with whatever other fields it has.
        JSONObject rtn=new JSONObject();
        rtn.put("url",url);
        rtn.put("type",request.getMethod().toUpperCase());
        return rtn;
    }
}
