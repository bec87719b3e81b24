/*
 * Validates OAuth2 client credentials against a client record kept in Redis before a request
 * continues down the chain. For password logins it also checks a captcha, a per-user error
 * lockout, the password and the password's age. Client credentials come from a Basic Authorization
 * header, which loginExtenderService decodes with keyPairFactory as the fallback, or else from the
 * client_id and client_secret parameters. Failures write an AUTH_EXCEPTION body straight to the
 * response and stop the chain. Successes re-send the client credentials as a plain Basic header
 * through a request wrapper, and password logins leave user data in the "loginMap" request
 * attribute.
 */
package com.bellerex.auth.filter;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSONObject;
import com.dvp.dubbo.ClientDubboService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bellerex.auth.service.LoginExtenderService;
import com.bellerex.auth.service.UserService;
import com.bellerex.core.KeyPair.KeyPairFactory;
import com.bellerex.core.config.item.domain.ConfigItem;
import com.bellerex.core.dto.CaptchaDTO;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.util.date.DateUtil;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.security.Base64Util;
import com.bellerex.util.utils.CurrentInfo;
import com.bellerex.util.utils.SpringContextHolder;
import com.bellerex.util.view.R;
import com.bellerex.util.view.RCode;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.filter.OncePerRequestFilter;

public class MyTokenEndPointFilter extends OncePerRequestFilter {

    /**
     * Name of the request attribute that carries the logged-in user's data to later steps of the
     * chain.
     */
    private static final String LOGIN_MAP = "loginMap";
    /**
     * Key in the client record whose value forms the CLIENTERRORNUM counter key, so error counts
     * are kept per client name rather than per client ID.
     */
    private static final String CLIENT_NAME = "clientname";

    /**
     * Holds the AUTH:CLIENT hash, the LOGINERRORCOUNT and CLIENTERRORNUM values and the captcha
     * records used below.
     */
    private RedisTemplate<String, Object> redisTemplate;

    private LoginExtenderService loginExtenderService;

    private UserService userService;

    private ConfigItem config;

    private KeyPairFactory keyPairFactory;

    /**
     * May be null after construction; checkWrongNum then looks it up as the "clientService" bean
     * when it first needs to lock a client.
     */
    private ClientDubboService clientDubboService;

    public MyTokenEndPointFilter(LoginExtenderService loginExtenderService, RedisTemplate<String, Object> redisTemplate, UserService userService, KeyPairFactory keyPairFactory, ConfigItem config, ClientDubboService clientDubboService) {
        this.loginExtenderService = loginExtenderService;
        this.redisTemplate = redisTemplate;
        this.userService = userService;
        this.keyPairFactory = keyPairFactory;
        this.config = config;
        this.clientDubboService = clientDubboService;
    }

    public void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Clears user data left from an earlier pass, so the attribute only ever holds what this
        // pass sets.
        CurrentInfo.getRequest().removeAttribute(LOGIN_MAP);
        //认证部分的检查
        String username = request.getParameter("username");
        String password = request.getParameter("password");
        Authentication currentAuth = SecurityContextHolder.getContext().getAuthentication();
        ObjectMapper mapper = new ObjectMapper();
        // The key set endpoint and requests that are already authenticated pass without any client
        // checks.
        if ("/oauth2/jwks".equals(request.getServletPath())) {
            chain.doFilter(request, response);
            return;
        }
        if (currentAuth != null && currentAuth.isAuthenticated()) {
            chain.doFilter(request, response);
            return;
        }
        String[] clientCredentials = this.getClientCredentials(request);
        // Only the token endpoint must carry client credentials; other endpoints without them are
        // let through below.
        if (clientCredentials[0] == null && "/oauth2/token".equals(request.getServletPath())) {
            LoggerBox.EXCEPTION_LOGGER.record("获取请求头信息失败");
            this.errorResponse(mapper, response);
            return;
        }
        //其他端点（如授权服务器元数据）无客户端信息时放行
        if (clientCredentials[0] == null) {
            chain.doFilter(request, response);
            return;
        }
        String client_id = clientCredentials[0];
        String client_secret = clientCredentials[1];
        // Client records are stored as maps in the AUTH:CLIENT hash, keyed by client ID.
        Map<String, Object> clientInfoMap = (Map<String, Object>) redisTemplate.opsForHash().get("AUTH:CLIENT", clientCredentials[0]);
        if (clientInfoMap == null) {
            LoggerBox.EXCEPTION_LOGGER.record("客户端信息不存在");
            this.errorResponse(mapper, response);
            return;
        } else if ((int) clientInfoMap.get("deleted") == 2) {
            LoggerBox.EXCEPTION_LOGGER.record("客户端信息锁定");
            this.errorResponse(mapper, response);
            return;
        } else if (!this.checkWrongNum(clientInfoMap, client_id, client_secret, mapper, response)) {
            this.errorResponse(mapper, response);
            return;
        }
        // Without a username only the client checks apply, and the request goes on with a rebuilt
        // Basic header.
        if (username == null) {
            this.forwardWithBasicAuth(request, response, chain, client_id, client_secret);
        } else {
            //校验验证码
            if (StringUtil.isNotEmpty(config.getValidCodeSwitch()) && Boolean.parseBoolean(config.getValidCodeSwitch()) && !checkValidCode(client_id)) {
                LoggerBox.EXCEPTION_LOGGER.record("验证码校验失败");
                this.errorResponse(mapper, response);
                return;
            }
            //登录错误次数超限校验
            JSONObject jsonObject = new JSONObject();
            // The lockout is skipped when no limit is configured and for the TpcAdminIni account.
            // The stored value is read whole, from offset 0 to its size minus one, as
            // comma-separated timestamps.
            if (!StringUtil.isEmpty(config.getLoginErrorTimes()) && !username.equals("TpcAdminIni")) {
                String value = redisTemplate.opsForValue().get("LOGINERRORCOUNT:" + username, 0, redisTemplate.opsForValue().size("LOGINERRORCOUNT:" + username) - 1);
                if (value != null) {
                    String[] dateTimes = value.split(",");
                    int loginErrorTimes = Integer.parseInt(config.getLoginErrorTimes());
                    // With a limit of 5 and five stored timestamps, the login is refused. The
                    // reply is a SUCCESS body flagged loginErrorTimes, not an error, and names the
                    // first timestamp plus one day as the time to retry.
                    if (dateTimes.length >= loginErrorTimes) {
                        jsonObject.put("loginErrorTimes", true);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Calendar c = Calendar.getInstance();
                        Date date = null;
                        try {
                            date = sdf.parse(dateTimes[0]);
                        } catch (ParseException e) {
                            LoggerBox.EXCEPTION_LOGGER.record("日期解析错误", e);
                        }
                        c.setTime(date);
                        // Calendar is lenient by default, so adding a day on a month's last day
                        // rolls over into the next month.
                        c.set(Calendar.DATE, c.get(Calendar.DATE) + 1);//把日期往后增加一天
                        jsonObject.put("msg", "登录错误次数超过限制，请于" + sdf.format(c.getTime()) + "后登录");
                        this.successResponse(mapper, response, R.SUCCESS(jsonObject));
                        return;
                    }
                }
            }
            //校验用户密码
            boolean checkResult = userService.checkPassword(username, password);
            if (!checkResult) {
                LoggerBox.EXCEPTION_LOGGER.record("账号密码错误");
                this.errorResponse(mapper, response);
                return;
            }
            // The staff record is read under STAFF:username. When it is missing, org.json builds
            // an empty object, so the optString calls below yield empty strings.
            Map<String, Object> staffMap = (Map<String, Object>) userService.getRedisTemplate().opsForValue().get("STAFF:" + username);
            org.json.JSONObject staffJson = new org.json.JSONObject(staffMap);
            //组装登录用户信息
            Map<String, Object> tokenData = new HashMap<>();
            tokenData.put("id", staffJson.optString("id"));
            // Name and login name are Base64 encoded before they go into the token data.
            tokenData.put("name", Base64Util.encode(staffJson.optString("name")));
            tokenData.put("loginName", Base64Util.encode(staffJson.optString("loginname")));
            //校验用户密码规则
            if (staffMap != null && !username.equals("TpcAdminIni")) {
                String isModifyPassword = staffJson.getString("ismodifypassword");
                // A value of "1" means the password must be changed on first login; access_token
                // is set up as an empty slot.
                tokenData.put("ismodifypassword", "1".equals(isModifyPassword));
                tokenData.put("access_token", null);
                if ("1".equals(isModifyPassword)) {
                    tokenData.put("msg", "首次登录，请先修改密码");
                    //放到当前请求属性中
                    CurrentInfo.getRequest().setAttribute(LOGIN_MAP, tokenData);
                    //带客户端凭据继续过滤链
                    forwardWithBasicAuth(request, response, chain, client_id, client_secret);
                    return;
                } else {
                    // Expiry is the last password change plus timeLimit days. With a limit of 90
                    // and a change 100 days ago, the end date is 10 days in the past, so the
                    // expired message is set.
                    if (!StringUtil.isEmpty(config.getTimeLimit())) {
                        if (staffMap.get("updatepwdtime") != null) {
                            String updatetime = staffJson.getString("updatepwdtime");
                            if (StringUtil.isNotEmpty(updatetime)) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Calendar c = Calendar.getInstance();
                                Date date = null;
                                try {
                                    date = sdf.parse(updatetime);
                                } catch (ParseException e) {
                                    LoggerBox.EXCEPTION_LOGGER.record("日期解析错误", e);
                                }
                                c.setTime(date);
                                c.set(Calendar.DATE, c.get(Calendar.DATE) + Integer.parseInt(config.getTimeLimit()));//把日期往后增加从配置文件读取的天数
                                Date dateEnd = c.getTime();
                                Date newDate = new Date();
                                if (dateEnd.getTime() < newDate.getTime()) {
                                    tokenData.put("msg", "密码有效期已过，请先修改密码");
                                    //放到当前请求属性中
                                    CurrentInfo.getRequest().setAttribute(LOGIN_MAP, tokenData);
                                    //带客户端凭据继续过滤链
                                    forwardWithBasicAuth(request, response, chain, client_id, client_secret);
                                    return;
                                }
                            }
                        }
                    }
                    //放到当前请求属性中
                    CurrentInfo.getRequest().setAttribute(LOGIN_MAP, tokenData);
                    //带客户端凭据继续过滤链
                    this.forwardWithBasicAuth(request, response, chain, client_id, client_secret);
                }
            } else {
                CurrentInfo.getRequest().setAttribute(LOGIN_MAP, tokenData);
                //带客户端凭据继续过滤链
                this.forwardWithBasicAuth(request, response, chain, client_id, client_secret);
            }
        }
    }

    /**
     * Wraps the request so the Authorization header can be set to Basic base64(client_id:secret).
     * The bytes use the platform default charset.
     */
    private static void forwardWithBasicAuth(HttpServletRequest request, HttpServletResponse response, FilterChain chain, String client_id, String client_secret) throws IOException, ServletException {
        HeaderMapRequestWrapper requestWrapper = new HeaderMapRequestWrapper(request);
        // 对未转义的 % 和 + 进行 URL 编码，无密码时为空
        client_secret = client_secret == null ? "" : client_secret.replaceAll("%(?![0-9a-fA-F]{2})", "%25").replaceAll("\\+", "%2B");
        requestWrapper.addHeader("Authorization", "Basic " + new String(Base64.getEncoder().encode((client_id + ":" + client_secret).getBytes())));
        chain.doFilter(requestWrapper, response);
    }

    /**
     * Returns true when the client may proceed. Every false return has already written an error
     * body. A wrongnum of 0 disables the limit and skips the secret comparison here entirely.
     */
    public boolean checkWrongNum(Map<String, Object> infoMap, String client_id, String client_secret, ObjectMapper mapper, HttpServletResponse response) throws IOException {
        boolean flag = true;
        int wrongnum = Integer.parseInt(infoMap.get("wrongnum") + "");
        if (wrongnum == 0) {
            //总配置为不限制次数
            return true;
        }
        Object ob = redisTemplate.opsForValue().get("CLIENTERRORNUM:" + infoMap.get(CLIENT_NAME));
        int errorNum = ob == null ? 0 : (int) ob;
        // The record stores the MD5 hex of the secret, so the given secret is hashed before
        // comparing.
        if (!infoMap.get("clientsecret").equals(SecureUtil.md5(client_secret))) {
            if (infoMap.get("id") == null) {
                flag = false;
            } else {
                //总配置为有次数限制,且密码次数已经超过总限制次数
                if (errorNum > wrongnum) {
                    //锁定客户端
                    infoMap.put("deleted", 2);
                    redisTemplate.opsForHash().put("AUTH:CLIENT", client_id, infoMap);
                    //更新
                    if (clientDubboService == null) {
                        clientDubboService = (ClientDubboService) SpringContextHolder.getBean("clientService");
                    }
                    if (clientDubboService == null) {
                        LoggerBox.EXCEPTION_LOGGER.record("clientDubboService is null, 请检查原因");
                        this.errorResponse(mapper, response);
                        return false;
                    }
                    clientDubboService.lockClient(infoMap.get("id").toString());
                }
                //更新客户端密码错误次数
                redisTemplate.opsForValue().increment("CLIENTERRORNUM:" + infoMap.get(CLIENT_NAME), 1);
            }
            LoggerBox.EXCEPTION_LOGGER.record("客户端密码错误，错误次数" + errorNum + "次，限制次数" + wrongnum + "次");
            this.errorResponse(mapper, response);
            flag = false;
        } else if (Boolean.TRUE.equals(redisTemplate.hasKey("CLIENTERRORNUM:" + infoMap.get(CLIENT_NAME))) && errorNum > wrongnum) {
            //密码正确，密码次数超过限制次数
            flag = false;
            LoggerBox.EXCEPTION_LOGGER.record("客户端密码正确，错误次数" + errorNum + "次 大于 限制次数" + wrongnum + "次 ");
            this.errorResponse(mapper, response);
        }
        return flag;
    }

    /**
     * Returns {client_id, secret}, or two nulls when nothing usable is found. The decoded header
     * is split at its first colon only, so the secret may itself contain colons.
     */
    private String[] getClientCredentials(HttpServletRequest request) {
        String authorization = request.getHeader("Authorization");
        String[] authInfo = new String[2];
        if (authorization != null && authorization.toLowerCase().startsWith("basic ")) {

            String authStr = authorization.substring(6);
            // 先使用 loginExtenderService 解码
            String authResult = loginExtenderService.decodeClient(authStr);
            // 如果解码结果为空，那么使用 keyPairFactory 解密
            if (StringUtil.isEmpty(authResult)) {
                authResult = keyPairFactory.keyPairDecode(authStr);
            }
            String[] splitInfo = authResult.split(":", 2);
            // A decoded value without a colon yields no credentials, even when the parameters are
            // present.
            if (splitInfo.length != 2) {
                return authInfo;
            }
            authInfo = splitInfo;
        }
        String client_id = request.getParameter("client_id");
        String client_secret = request.getParameter("client_secret");
        // Parameters are used only when no Authorization header is sent at all; a header with a
        // scheme other than Basic yields no credentials.
        if (authorization == null && client_id != null) {
            authInfo = new String[]{client_id, client_secret};
        }

        return authInfo;
    }

    /**
     * Writes the AUTH_EXCEPTION error body; it does not change the status code or stop the chain
     * by itself.
     */
    public void errorResponse(ObjectMapper mapper, HttpServletResponse response) throws IOException {
        mapper.writeValue(response.getOutputStream(), R.ERROR(RCode.AUTH_EXCEPTION));
    }

    public void successResponse(ObjectMapper mapper, HttpServletResponse response, R<String> val) throws IOException {
        mapper.writeValue(response.getOutputStream(), val);
    }

    //检验验证码
    private boolean checkValidCode(String client_id) {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes != null) {
            HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
            String csrf = request.getParameter("csrf");//验证码标识符
            String redisKey = "csrfrecord:" + DateUtil.format("yyyyMMdd") + ":" + client_id + ":" + csrf;
            String validcode = request.getParameter("validcode");//用户输入验证码
            if (StringUtil.isNotEmpty(csrf) && NumberUtil.isInteger(validcode)) {
                CaptchaDTO captchaDTO = (CaptchaDTO) redisTemplate.opsForHash().get(redisKey, csrf);
                if (captchaDTO != null) {
                    // Passes when the captcha belongs to this client, the number typed is within
                    // allowabledeviation of the stored one and the captcha is at most 30 minutes
                    // (1800 × 1000 ms) old. For example, stored 1234, typed 1236 and a deviation
                    // of 2 passes.
                    if (client_id.equals(captchaDTO.getClient_id())
                            && Math.abs(Integer.parseInt(captchaDTO.getValidCode()) - Integer.parseInt(validcode)) <= config.getAllowabledeviation()
                            && System.currentTimeMillis() - captchaDTO.getTime() <= 1800 * 1000) {
                        //验证码验证通过
                        redisTemplate.opsForHash().delete(redisKey, csrf);
                        return true;
                    }
                }
            }
            //验证码验证失败
            redisTemplate.opsForHash().delete(redisKey, csrf);
        }
        // Also false when there is no request bound to the current thread; nothing is deleted
        // then.
        return false;
    }
}
