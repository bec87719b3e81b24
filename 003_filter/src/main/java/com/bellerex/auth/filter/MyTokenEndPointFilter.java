/*
 * Guards the OAuth2 token flow by checking client credentials, and optionally a user's captcha,
 * lockout state and password, before the rest of the servlet chain runs. Client id and secret come
 * from a Basic Authorization header or from request parameters, and are checked against a client
 * record cached in Redis. Repeated wrong client secrets are counted per client name, and past the
 * limit the client is locked. On success, the request goes on down the chain with a rebuilt Basic
 * Authorization header, and for user logins a "loginMap" request attribute carrying display data
 * and password-change prompts. Each rejection writes a JSON error body and stops the chain.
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
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Each service is handed in through the constructor, and all Redis reads and writes go through the
 * one injected template.
 */
public class MyTokenEndPointFilter extends OncePerRequestFilter {
    private RedisTemplate<String, Object> redisTemplate;
    private LoginExtenderService loginExtenderService;
    private RegisteredClientRepository registeredClientRepository;
    private UserService userService;
    private ConfigItem config;
    private KeyPairFactory keyPairFactory;

    /**
     * May arrive null; checkWrongNum then looks it up by bean name and keeps the result here for
     * later requests.
     */
    private ClientDubboService clientDubboService;


    public MyTokenEndPointFilter(LoginExtenderService loginExtenderService,
                                 RegisteredClientRepository registeredClientRepository,
                                 RedisTemplate<String, Object> redisTemplate,
                                 UserService userService,
                                 KeyPairFactory keyPairFactory,
                                 ConfigItem config, ClientDubboService clientDubboService) {
        this.loginExtenderService = loginExtenderService;
        this.registeredClientRepository = registeredClientRepository;
        this.redisTemplate = redisTemplate;
        this.userService = userService;
        this.keyPairFactory = keyPairFactory;
        this.config = config;
        this.clientDubboService = clientDubboService;
    }

    /**
     * 过滤器，用户自定义登录校验或验证码校验
     *
     * @param httpServletRequest
     * @param httpServletResponse
     * @param filterChain
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public void doFilterInternal(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, FilterChain filterChain) throws IOException, ServletException {

        //清除上次登录的残留信息
        CurrentInfo.getRequest().removeAttribute("loginMap");
        // A non-null username selects the user-login branch below; without it only the client
        // checks apply before forwarding.
        String username = httpServletRequest.getParameter("username");
        String password = httpServletRequest.getParameter("password");
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        ObjectMapper objectMapper = new ObjectMapper();

        //JWKs端点放行
        if ("/oauth2/jwks".equals(httpServletRequest.getServletPath())) {
            filterChain.doFilter(httpServletRequest, httpServletResponse);
            return;
        }
        //已认证的请求直接放行
        if (authentication != null && authentication.isAuthenticated()) {
            filterChain.doFilter(httpServletRequest, httpServletResponse);
            return;
        }
        //获取请求头中的认证信息，加密的client_id和client_secret
        String[] clientCredentials = getClientCredentials(httpServletRequest);
        // Only the token endpoint demands client credentials; here a missing or malformed
        // Authorization value is rejected, while other paths fall through to the next check.
        if (clientCredentials == null && "/oauth2/token".equals(httpServletRequest.getServletPath())) {
            LoggerBox.EXCEPTION_LOGGER.record("获取请求头信息失败");
            errorResponse(objectMapper, httpServletResponse);
            return;
        }
        //其他端点（如授权服务器元数据）无客户端信息时放行
        if (clientCredentials == null) {
            filterChain.doFilter(httpServletRequest, httpServletResponse);
            return;
        }
        //解析出client_id
        String clientId = clientCredentials[0];
        //解析出client_secret
        String clientSecret = clientCredentials[1];
        //获取redis客户信息
        Map map = (Map) redisTemplate.opsForHash().get("AUTH:CLIENT", clientId);
        if (map == null) {
            LoggerBox.EXCEPTION_LOGGER.record("客户端信息不存在");
            errorResponse(objectMapper, httpServletResponse);
            return;
        }
        //判断客户端是否锁定
        if ((int) map.get("deleted") == 2) {
            LoggerBox.EXCEPTION_LOGGER.record("客户端信息锁定");
            errorResponse(objectMapper, httpServletResponse);
            return;
        }
        //校验客户端密码及错误次数
        if (!checkWrongNum(map, clientId, clientSecret, objectMapper, httpServletResponse)) {
            errorResponse(objectMapper, httpServletResponse);
            return;
        }
        // Captcha, error-count and password checks run only for user logins; a request with no
        // username goes straight to the forwarding step in the else branch.
        if (username != null) {
            //判断是否需要验证码校验
            if (!StringUtil.isEmpty(config.getValidCodeSwitch()) && Boolean.parseBoolean(config.getValidCodeSwitch())) {
                if (!checkValidCode(clientId)) {
                    LoggerBox.EXCEPTION_LOGGER.record("验证码校验失败");
                    errorResponse(objectMapper, httpServletResponse);
                    return;
                }

            }
            //获取报错信息，添加登录错误次数报错信息
            JSONObject jsonObject = new JSONObject();
            //判断是否需要对登录错误次数做限制
            if (!StringUtil.isEmpty(config.getLoginErrorTimes()) && !username.equals("TpcAdminIni")) {
                // Reads the whole stored string, from offset 0 through its last byte, as a
                // comma-separated list of "yyyy-MM-dd HH:mm:ss" error times.
                String loginErrorList = redisTemplate.opsForValue().get("LOGINERRORCOUNT:" + username, 0L, redisTemplate.opsForValue().size("LOGINERRORCOUNT:" + username) - 1L);
                if (!StringUtil.isEmpty(loginErrorList)) {
                    String[] loginErrorDates = loginErrorList.split(",");
                    // For example, with loginErrorTimes "3" and three stored entries, 3 >= 3
                    // blocks the login; two entries let it continue.
                    if (loginErrorDates.length >= Integer.parseInt(config.getLoginErrorTimes())) {
                        jsonObject.put("loginErrorTimes", true);
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Calendar calendar = Calendar.getInstance();
                        Date date = null;
                        try {
                            // Only the first entry sets the unlock time, so the wait is counted
                            // from the earliest recorded error.
                            date = format.parse(loginErrorDates[0]);
                        } catch (ParseException e) {
                            throw new RuntimeException(e);
                        }
                        calendar.setTime(date);
                        // Adds one calendar day; with the default lenient Calendar, day 31 plus
                        // one rolls into the first of the next month. A first error at 09:15 gives
                        // a message naming 09:15 on the following day.
                        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
                        jsonObject.put("msg", "登录错误次数超过限制，请于" + format.format(calendar.getTime()) + "后登录");
                        //返回登录错误次数超限提示
                        successResponse(objectMapper, httpServletResponse, R.SUCCESS(jsonObject));
                        return;
                    }
                }
            }
            //判断用户名和密码是否正确
            if (!userService.checkPassword(username, password)) {
                LoggerBox.EXCEPTION_LOGGER.record("账号密码错误");
                errorResponse(objectMapper, httpServletResponse);
                return;
            }
            //获取用户redis信息
            Map staff = (Map) userService.getRedisTemplate().opsForValue().get("STAFF:" + username);
            // The cached staff record feeds loginMap. id, name and loginname are read with
            // optString, so a missing field gives an empty string rather than an exception.
            org.json.JSONObject staffObj = new org.json.JSONObject(staff);
            //定义封装想要展示给前端的map
            Map loginMap = new HashMap<>();
            //展示id和name
            loginMap.put("id", staffObj.optString("id"));
            // Name and login name are Base64-encoded before being stored for the client.
            loginMap.put("name", Base64Util.encode(staffObj.optString("name")));
            loginMap.put("loginName", Base64Util.encode(staffObj.optString("loginname")));
            //无用户信息或管理员用户不做校验
            if (staff == null || username.equals("TpcAdminIni")) {
                CurrentInfo.getRequest().setAttribute("loginMap", loginMap);
                forwardWithBasicAuth(httpServletRequest, httpServletResponse, filterChain, clientId, clientSecret);
                return;
            }
            //获取首次登录标识
            String ismodifypassword = staffObj.getString("ismodifypassword");
            //给loginMap添加是否首次登录的字段
            loginMap.put("ismodifypassword", "1".equals(ismodifypassword));
            //给loginMap添加空的token信息，维持格式
            loginMap.put("access_token", null);
            //判断是否是第一次登录
            if ("1".equals(ismodifypassword)) {
                //提示用户首次登录需先修改密码
                loginMap.put("msg", "首次登录，请先修改密码");
                // A first-time login still goes down the chain, but loginMap now carries the
                // prompt to change the password.
                CurrentInfo.getRequest().setAttribute("loginMap", loginMap);
                forwardWithBasicAuth(httpServletRequest, httpServletResponse, filterChain, clientId, clientSecret);
                return;
            } else {
                //判断是否有修改密码时间限制
                if (!StringUtil.isEmpty(config.getTimeLimit()) && staff.get("updatepwdtime") != null) {

                    String updateTime = staffObj.getString("updatepwdtime");
                    if (StringUtil.isNotEmpty(updateTime)) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Calendar calendar = Calendar.getInstance();
                        Date date = null;
                        try {
                            date = format.parse(updateTime);
                        } catch (ParseException e) {
                            throw new RuntimeException(e);
                        }
                        calendar.setTime(date);
                        // Adds timeLimit days to the last update. For example, an update at noon
                        // with timeLimit "90" expires at noon ninety days later, and any login
                        // after that instant gets the expiry message.
                        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + Integer.parseInt(config.getTimeLimit()));
                        Date updatetime = calendar.getTime();
                        Date currentDate = new Date();
                        // The expired case still forwards; the two paths differ only in the "msg"
                        // entry of loginMap.
                        if (updatetime.getTime() < currentDate.getTime()) {
                            loginMap.put("msg", "密码有效期已过，请先修改密码");
                            CurrentInfo.getRequest().setAttribute("loginMap", loginMap);
                            forwardWithBasicAuth(httpServletRequest, httpServletResponse, filterChain, clientId, clientSecret);
                            return;
                        }
                    }
                }
                //用户信息放行，生成令牌
                CurrentInfo.getRequest().setAttribute("loginMap", loginMap);
                forwardWithBasicAuth(httpServletRequest, httpServletResponse, filterChain, clientId, clientSecret);
            }
        } else {
            //无用户信息放行
            forwardWithBasicAuth(httpServletRequest, httpServletResponse, filterChain, clientId, clientSecret);
        }
    }

    /**
     * 转发请求，需做base64加密，获取token接口需要，用于校验客户端
     * @param request
     * @param response
     * @param filterChain
     * @param clientId
     * @param clientSecret
     * @throws IOException
     * @throws ServletException
     */
    private static void forwardWithBasicAuth(HttpServletRequest request,
                                             HttpServletResponse response,
                                             FilterChain filterChain,
                                             String clientId,
                                             String clientSecret) throws IOException, ServletException {
        // 包装 request，添加 Basic Auth 请求头
        HeaderMapRequestWrapper wrapped = new HeaderMapRequestWrapper(request);

        // 转义未编码的 % 和 +，无密码时为空
        String escapedSecret = clientSecret == null ? "" : clientSecret.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
        // Any "%" not followed by two hex digits became "%25" on the line above, and each "+"
        // becomes "%2B" here, so "a%zz+b" is sent as "a%25zz%2Bb" while an existing "%41" is left
        // as it is.
        escapedSecret = escapedSecret.replaceAll("\\+", "%2B");

        // 生成 Basic Auth 字符串
        byte[] basicAuth = Base64.getEncoder().encode((clientId + ":" + escapedSecret).getBytes());
        // Credentials taken from request parameters are also turned into this header, so the chain
        // sees every client through one Basic header.
        wrapped.addHeader("Authorization", "Basic " + new String(basicAuth));
        filterChain.doFilter(wrapped, response);
    }

    /**
     * 校验客户端密码，密码错误时累计错误次数，超过限制次数则锁定客户端
     *
     * @param map
     * @param clientId
     * @param clientSecret
     * @param objectMapper
     * @param httpServletResponse
     * @return
     * @throws IOException
     */
    public boolean checkWrongNum(Map<String, Object> map, String clientId,
                                 String clientSecret, ObjectMapper objectMapper, HttpServletResponse httpServletResponse) throws IOException {
        //获取最大错误次数
        int maxWrongNum = Integer.parseInt("" + map.get("wrongnum"));
        //如果最大错误次数为0，则放行
        if (0 == maxWrongNum) {
            return true;
        } else {
            //获取当前错误次数
            Object obj = redisTemplate.opsForValue().get("CLIENTERRORNUM:" + map.get("clientname"));
            int clientErrorNum = obj == null ? 0 : (int) obj;
            //校验密码
            if (!map.get("clientsecret").equals(SecureUtil.md5(clientSecret))) {
                if (map.get("id") != null) {
                    // The count is read before this failure is added. With wrongnum 3, failures
                    // that read 0 to 3 only increment; the failure that reads 4 locks the client
                    // and raises the count to 5.
                    if (clientErrorNum > maxWrongNum) {
                        // Writes the lock marker back into the cached record so the "deleted"
                        // check in doFilterInternal refuses the client on the next request, and
                        // lockClient passes the lock to the client service.
                        map.put("deleted", 2);
                        redisTemplate.opsForHash().put("AUTH:CLIENT", clientId, map);
                        if (clientDubboService == null) {
                            clientDubboService = (ClientDubboService) SpringContextHolder.getBean("clientService");
                        }
                        if (clientDubboService == null) {
                            LoggerBox.EXCEPTION_LOGGER.record("clientDubboService is null, 请检查原因");
                            errorResponse(objectMapper, httpServletResponse);
                            return false;
                        }
                        clientDubboService.lockClient(map.get("id").toString());
                    }
                    // Counting happens only for records with an id; without one, the failure is
                    // logged and refused but never counted or locked.
                    redisTemplate.opsForValue().increment("CLIENTERRORNUM:" + map.get("clientname"), 1L);
                }
                LoggerBox.EXCEPTION_LOGGER.record("客户端密码错误，错误次数" + clientErrorNum + "次，限制次数" + maxWrongNum + "次");
                errorResponse(objectMapper, httpServletResponse);
                return false;
            } else {
                //判断是否锁定
                if (maxWrongNum != 0 && redisTemplate.hasKey("CLIENTERRORNUM:" + map.get("clientname")) && clientErrorNum > maxWrongNum) {
                    LoggerBox.EXCEPTION_LOGGER.record("客户端密码正确，错误次数" + clientErrorNum + "次 大于 限制次数" + maxWrongNum + "次 ");
                    errorResponse(objectMapper, httpServletResponse);
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * 解析client_id和client_secret
     *
     * @param httpServletRequest
     * @return
     */
    private String[] getClientCredentials(HttpServletRequest httpServletRequest) {
        String[] clientCredentials = null;
        String authorization = httpServletRequest.getHeader("Authorization");
        //获取请求头中的认证信息，加密的client_id和client_secret
        if (authorization != null) {
            //判断是否是basic认证
            if (authorization.toLowerCase().startsWith("basic ")) {
                //解码获取client_id和client_secret
                String encoded = authorization.substring(6);
                // The encoded value is first passed to decodeClient, and to keyPairDecode only if
                // that yields an empty result.
                String decoded = loginExtenderService.decodeClient(encoded);
                if (StringUtil.isEmpty(decoded)) {
                    decoded = keyPairFactory.keyPairDecode(encoded);
                }
                //获取client_id和client_secret
                clientCredentials = decoded.split(":", 2);
                //校验长度
                if (2 != clientCredentials.length) {
                    return null;
                }
            }
        }
        //无Authorization请求头时从请求参数获取
        String client_id = httpServletRequest.getParameter("client_id");
        String client_secret = httpServletRequest.getParameter("client_secret");
        // Parameters are used only when no Authorization header exists; a header that is not Basic
        // leaves the result null and the parameters are ignored. client_secret may be null here,
        // which forwardWithBasicAuth turns into an empty secret.
        if (authorization == null && client_id != null) {
            clientCredentials = new String[]{client_id, client_secret};
        }
        return clientCredentials;
    }

    public void errorResponse(ObjectMapper objectMapper, HttpServletResponse httpServletResponse) throws IOException {
        // Writes the AUTH_EXCEPTION result as the JSON body; the HTTP status is not set in this
        // method.
        objectMapper.writeValue(httpServletResponse.getOutputStream(), R.ERROR(RCode.AUTH_EXCEPTION));
    }

    public void successResponse(ObjectMapper objectMapper, HttpServletResponse httpServletResponse, R r) throws IOException {
        objectMapper.writeValue(httpServletResponse.getOutputStream(), r);
    }

    private boolean checkValidCode(String clientId) {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes != null) {
            HttpServletRequest httpServletRequest = ((ServletRequestAttributes) requestAttributes).getRequest();
            String csrf = httpServletRequest.getParameter("csrf");
            // Captcha entries are looked up under a key holding today's date, the client id and
            // the csrf token, with the token also used as the hash field.
            String csrfRecord = "csrfrecord:" + DateUtil.format("yyyyMMdd") + ":" + clientId + ":" + csrf;
            String inputCode = httpServletRequest.getParameter("validcode");
            // A missing csrf or a non-integer code fails without reading Redis, though the entry
            // is still deleted below.
            if (StringUtil.isNotEmpty(csrf) && NumberUtil.isInteger(inputCode)) {
                CaptchaDTO captchaDTO = (CaptchaDTO) redisTemplate.opsForHash().get(csrfRecord, csrf);
                if (captchaDTO != null) {
                    if (clientId.equals(captchaDTO.getClient_id())) {
                        // A near miss is accepted. With a stored code 1234 and an allowable
                        // deviation of 2, inputs from 1232 to 1236 pass.
                        if (Math.abs(Integer.parseInt(captchaDTO.getValidCode()) - Integer.parseInt(inputCode)) <= config.getAllowabledeviation()) {
                            // The captcha stays valid for 1800 seconds, which is thirty minutes
                            // from its recorded time in milliseconds.
                            if ((System.currentTimeMillis() - captchaDTO.getTime()) <= 1800 * 1000) {
                                redisTemplate.opsForHash().delete(csrfRecord, csrf);
                                return true;
                            }
                        }
                    }
                }
            }
            // The entry is deleted after a failed check as well, so each captcha allows only one
            // attempt.
            redisTemplate.opsForHash().delete(csrfRecord, csrf);
        }
        return false;
    }
}
