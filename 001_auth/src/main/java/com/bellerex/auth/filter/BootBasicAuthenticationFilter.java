/*
 * Intercepts password-grant requests to /oauth/token and authenticates the client before the token
 * endpoint runs. Client id and secret come either from a Basic Authorization header decoded
 * through keyPairFactory, or from the client_id and client_secret parameters. handle checks them
 * against ClientDetailsService, an optional one-time captcha kept in Redis, and a per-client
 * failure counter stored under CLIENTERRORNUM:<clientname> beside cached client data in the
 * AUTH:CLIENT hash. On success it puts an authenticated client token in the security context and
 * forwards the request with a standard Base64 Basic header. On failure it writes an AUTH_EXCEPTION
 * JSON body and stops the chain.
 */
package com.bellerex.auth.filter;

import com.bellerex.core.KeyPair.KeyPairFactory;
import com.bellerex.core.config.item.domain.ConfigItem;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.mybatis.ty.service.BaseDao;
import com.bellerex.util.date.DateUtil;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.security.Base64Util;
import com.bellerex.util.security.MD5Util;
import com.bellerex.util.view.R;
import com.bellerex.util.view.RCode;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.ClientRegistrationException;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class BootBasicAuthenticationFilter extends OncePerRequestFilter {
    @Autowired
    private ClientDetailsService clientDetailsService;
    @Autowired
    private ConfigItem configItem;
    @Autowired
    private KeyPairFactory keyPairFactory;
    @Autowired
    private BaseDao baseService;
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // These are set for every request, including pass-through ones, so the JSON error bodies
        // written in handle come out as UTF-8 JSON.
        response.setContentType("application/json;charset=utf-8");
        response.setCharacterEncoding("UTF-8");
        // getRequestURI includes any context path, so this matches only when the token endpoint
        // sits at exactly that path.
        if (request.getRequestURI().equals("/oauth/token") && "password".equals(request.getParameter("grant_type"))) {
            String[] clientCredentials = getClientCredentials(request);
            // When no usable credentials are found, the request continues without client
            // authentication from this filter.
            if (clientCredentials != null) {
                handle(request, response, clientCredentials, filterChain);
            } else {
                filterChain.doFilter(request, response);
            }
        } else {
            filterChain.doFilter(request, response);
        }
    }

    private void handle(HttpServletRequest request, HttpServletResponse response, String[] clientCredentials, FilterChain filterChain) throws IOException, ServletException {
        Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
        ObjectMapper objectMapper = new ObjectMapper();
        // An already authenticated context bypasses every check below, including captcha and
        // lockout.
        if (existingAuth != null && existingAuth.isAuthenticated()) {
            filterChain.doFilter(request, response);
            return;
        }
        ClientDetails clientDetails;
        try {
            clientDetails = clientDetailsService.loadClientByClientId(clientCredentials[0]);
        } catch (ClientRegistrationException e) {
            objectMapper.writeValue(response.getOutputStream(), R.ERROR(RCode.AUTH_EXCEPTION));
            return;
        }
        String clientSecret = clientCredentials[1];
        if (clientDetails.getClientSecret() == null) {
            objectMapper.writeValue(response.getOutputStream(), R.ERROR(RCode.AUTH_EXCEPTION));
            return;
        }
        // When the client has no cached entry, map is null and jsStr is empty. The lockout branch
        // then sees no id, and optInt below yields 0, so no limit applies.
        Map map = (Map) redisTemplate.opsForHash().get("AUTH:CLIENT", clientCredentials[0]);
        JSONObject jsStr = new JSONObject(map);
        // The captcha is checked only when the config switch parses as true. It runs before the
        // secret comparison, so a bad captcha fails without touching the failure counter.
        if (StringUtil.isNotEmpty(configItem.getValidCodeSwitch()) && Boolean.parseBoolean(configItem.getValidCodeSwitch())) {
            //校验验证码正确性
            if (!validRequest(clientCredentials[0])) {
                LoggerBox.EXCEPTION_LOGGER.record("验证码校验失败");
                objectMapper.writeValue(response.getOutputStream(), R.ERROR(RCode.AUTH_EXCEPTION));
                return;
            }
        }
        // The stored secret is compared with the MD5 digest of the supplied one, so the registered
        // client secret must hold that digest.
        if (!clientDetails.getClientSecret().equals(MD5Util.getCrypt(clientSecret))) {
            if (map != null && jsStr.has("id")) {
                // A wrongnum of 0 disables counting. With wrongnum 3, failures seen with counter
                // values 0, 1, 2 and 3 only increment the counter. The fifth failure sees 4 > 3
                // and marks the client deleted=2 in both the cache and the table, then bumps the
                // counter to 5.
                int wrongCount = Integer.parseInt(jsStr.get("wrongnum") + "");//限次数
                if (wrongCount != 0) {
                    // The counter key uses the cached clientname field, while the hash field and
                    // the SQL update use the supplied client id.
                    Object errorCount = redisTemplate.opsForValue().get("CLIENTERRORNUM:" + jsStr.get("clientname"));
                    int errorNum = errorCount == null ? 0 : (int) errorCount;//实际次数
                    if (errorNum > wrongCount) {
                        map.put("deleted", 2);//锁定，不可用
                        redisTemplate.opsForHash().put("AUTH:CLIENT", clientCredentials[0], map);
                        baseService.execNoResultSql("update sys_oauth_client set deleted=2 where clientname = ?", new Object[]{clientCredentials[0]});
                    }
                    // The increment runs whether or not the lock was applied, and no expiry is set
                    // on the counter here.
                    redisTemplate.opsForValue().increment("CLIENTERRORNUM:" + jsStr.get("clientname"), 1);//次数+1
                }
            }
            objectMapper.writeValue(response.getOutputStream(), R.ERROR(RCode.AUTH_EXCEPTION));
            return;
        } else {
            // A correct secret is still rejected once the counter exceeds the limit, and the
            // counter is left unchanged on success.
            int wrongCount = jsStr.optInt("wrongnum");//限定最大次数，无客户端缓存时为0
            if (wrongCount != 0) {
                if (!redisTemplate.hasKey("CLIENTERRORNUM:" + jsStr.get("clientname"))) {
                    //没有设置该有效值
                } else {
                    // The cast expects the stored counter to come back as an Integer.
                    int errorNum = (int) redisTemplate.opsForValue().get("CLIENTERRORNUM:" + jsStr.get("clientname"));
                    if (errorNum > wrongCount) {
                        objectMapper.writeValue(response.getOutputStream(), R.ERROR(RCode.AUTH_EXCEPTION));
                        return;
                    }
                }
            }
        }
        // The principal is the client id, the credentials are the stored digest, and the
        // authorities are the client's own.
        UsernamePasswordAuthenticationToken newAuth = new UsernamePasswordAuthenticationToken(
                clientDetails.getClientId(), clientDetails.getClientSecret(), clientDetails.getAuthorities());
        SecurityContextHolder.getContext().setAuthentication(newAuth);

        // The incoming header, if any, used the keyPairFactory encoding. The wrapper therefore
        // gets an Authorization header with plain Base64 of the raw id:secret for downstream
        // client authentication. getBytes here uses the platform default charset.
        HeaderMapRequestWrapper requestWrapper = new HeaderMapRequestWrapper(request);
        byte[] encoded = java.util.Base64.getEncoder().encode((clientCredentials[0] + ":" + clientCredentials[1]).getBytes());
        requestWrapper.addHeader("Authorization", "Basic " + new String(encoded));

        filterChain.doFilter(requestWrapper, response);
    }

    private String[] getClientCredentials(HttpServletRequest request) {
        String[] clientCredentials = null;
        String encodeStr = request.getHeader("Authorization");

        // The prefix test ignores case, and the substring skips the six characters of "Basic ".
        // The split limit of 2 keeps any further colons inside the secret.
        if (encodeStr != null && encodeStr.toLowerCase().startsWith("basic ")) {
            String token = encodeStr.substring("Basic".length() + 1);
            clientCredentials = keyPairFactory.keyPairDecode(token).split(":", 2);
            // A decoded value without a colon splits into one element and is rejected.
            if (clientCredentials.length != 2) {
                return null;
            }
        }
        String clientId = request.getParameter("client_id");
        String clientSecret = request.getParameter("client_secret");
        // Parameters are used only when there is no Authorization header at all. A non-Basic
        // header therefore leaves clientCredentials null.
        if (encodeStr == null && clientId != null) {
            clientCredentials = new String[]{clientId, clientSecret};
        }
        return clientCredentials;
    }

    /**
     * Accessors let the injected ClientDetailsService be read or replaced.
     */
    public ClientDetailsService getClientDetailsService() {
        return clientDetailsService;
    }

    public void setClientDetailsService(ClientDetailsService clientDetailsService) {
        this.clientDetailsService = clientDetailsService;
    }

    /**
     * 验证码校验（有效时间30分钟，使用一次即被移除，防止多次使用风险）
     */
    private boolean validRequest(String clientName) {
        // The request is taken from the thread-bound context rather than passed in, and outside a
        // request context the check fails.
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes != null) {
            HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
            String validStr = request.getParameter("csrf");
            // The key embeds today's date in yyyyMMdd form, the client name and the csrf value.
            // The same csrf value is then used again as the hash field.
            String key = "csrfrecord:" + DateUtil.format("yyyyMMdd") + ":" + clientName + ":" + validStr;
            String validCode = request.getParameter("validcode");

            if (StringUtil.isNotEmpty(validStr) && StringUtil.isNotEmpty(validCode)) {
                //存在
                LinkedHashMap validMap = (LinkedHashMap) redisTemplate.opsForHash().get(key, validStr);
                // 登陆ID一致、验证码一致且未过期
                if (validMap != null && clientName.equals(validMap.getOrDefault("client_id", ""))
                        && validCode.equals(validMap.getOrDefault("validCode", ""))
                        && (System.currentTimeMillis() - Long.parseLong(validMap.getOrDefault("time", "0").toString())
                ) <= 30 * 60 * 1000) {
                    // Deleting the field after a match makes each captcha usable once.
                    redisTemplate.opsForHash().delete(key, validStr);//移除有效值
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prints MD5Util and Base64Util output for fixed sample inputs to standard output; nothing in
     * the filter calls it.
     */
    public static void main(String[] args) {
        System.out.println(MD5Util.getCrypt("666666"));
        System.out.println(MD5Util.getCrypt("123456"));
        System.out.println(MD5Util.getCrypt("111111"));
        System.out.println(Base64Util.encode("test:666666"));
        System.out.println(Base64Util.encode("test:111111"));
    }
}
