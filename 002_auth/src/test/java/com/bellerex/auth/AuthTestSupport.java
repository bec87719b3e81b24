/*
 * Base class for integration tests that boot the whole application on a random port against live
 * Redis and a database, setting permitAll and ignoreUrls through properties. Before each test it
 * rebuilds one client and one user, both in the database tables and in the Redis keys the service
 * reads. It also clears their error counters and resets the captcha switch and limits on the
 * shared ConfigItem. Subclasses drive the endpoints through post and get, encrypt secrets with the
 * server's own public key, and read JWT payloads.
 */
package com.bellerex.auth;

import com.bellerex.core.config.item.domain.ConfigItem;
import com.bellerex.util.security.MD5Util;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 测试基类：启动整个程序（真实的 Redis 和 MariaDB），每个用例前重置一个客户端和一个用户
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "configitem.customSecurity.permitAll=[GET]/rest/open",
        "configitem.customSecurity.ignoreUrls=[GET]/rest/ignored"})
public abstract class AuthTestSupport {
    // Every test uses this single client and user; setup deletes and recreates the rows with these
    // IDs before each test.
    protected static final String CLIENT = "ci-client";
    protected static final String SECRET = "666666";
    protected static final String USER = "ci-user";
    protected static final String USER_ID = "ci-s1";
    protected static final String PASSWORD = "123456";
    // Format of updatepwdtime in STAFF entries and of each timestamp in LOGINERRORCOUNT, as the
    // tests write and parse them.
    protected static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final HttpClient http = HttpClient.newHttpClient();
    private final ObjectMapper objectMapper = new ObjectMapper();
    // Holds the random port the server bound to; every request URL is built on it.
    @LocalServerPort
    private int port;
    @Autowired
    protected RedisTemplate<String, Object> redisTemplate;
    @Autowired
    protected JdbcTemplate jdbcTemplate;
    @Autowired
    protected ConfigItem configItem;

    @BeforeEach
    void seedClientAndUser() {
        // ConfigItem is one shared bean, so a change made by a test, such as turning the captcha
        // on, would carry into later tests unless reset here.
        configItem.setValidCodeSwitch("false");
        configItem.setLoginErrorTimes("5");
        configItem.setTimeLimit("90");
        // Removing both counters lets each test start with no wrong client secrets and no recorded
        // user login failures.
        redisTemplate.delete(List.of("CLIENTERRORNUM:" + CLIENT, "LOGINERRORCOUNT:" + USER));
        jdbcTemplate.update("delete from sys_oauth_client where id = 'ci-c1'");
        // wrongnum 3 is the threshold the lockout tests count against. deleted 0 marks the client
        // usable, while 2 means locked.
        jdbcTemplate.update("insert into sys_oauth_client (id, clientname, clientsecret, wrongnum, deleted) values ('ci-c1', ?, ?, 3, 0)",
                CLIENT, MD5Util.getCrypt(SECRET));
        // ClientDetailService reads only this Redis entry, so the table row alone would leave the
        // client unknown to the token endpoints.
        redisTemplate.opsForHash().put("AUTH:CLIENT", CLIENT, new HashMap<>(Map.of("id", "ci-c1", "clientname", CLIENT,
                "clientsecret", MD5Util.getCrypt(SECRET), "wrongnum", 3, "deleted", 0)));
        jdbcTemplate.update("delete from sys_staff where id = ?", USER_ID);
        // The stored password is the MD5 of PASSWORD. Department ci-d1 and role ci-r1 reappear as
        // DEPT_ and ROLE_ authorities in the token claims.
        jdbcTemplate.update("insert into sys_staff (id, loginname, name, password, departmentid, deleted) values (?, ?, '测试员', ?, 'ci-d1', 0)",
                USER_ID, USER, MD5Util.getCrypt(PASSWORD));
        jdbcTemplate.update("delete from sys_staffrole where staffId = ?", USER_ID);
        jdbcTemplate.update("insert into sys_staffrole (staffId, roleId) values (?, 'ci-r1')", USER_ID);
        // Default cache: no forced change and a password changed just now, so logins get no change
        // prompt.
        seedStaff("0", TIME_FORMAT.format(new Date()));
    }

    /**
     * 平台写入的用户缓存 STAFF:用户名
     */
    protected void seedStaff(String ismodifypassword, String updatepwdtime) {
        // Overwrites the whole cached entry. Tests pass "1" to get the first-login message, or an
        // old updatepwdtime to get the expired-password message.
        redisTemplate.opsForValue().set("STAFF:" + USER, new HashMap<>(Map.of("id", USER_ID, "name", "测试员",
                "loginname", USER, "ismodifypassword", ismodifypassword, "updatepwdtime", updatepwdtime)));
    }

    protected HttpResponse<String> post(String path, String authorization, String... form) throws Exception {
        // Form arguments alternate name, value; only values are URL-encoded, and an odd count
        // throws ArrayIndexOutOfBoundsException. Example: ("grant_type", "password", "username",
        // "a b") gives grant_type=password&username=a+b.
        StringJoiner body = new StringJoiner("&");
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i] + "=" + URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        // A null authorization sends no header, as used when the client goes in form fields.
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected HttpResponse<String> get(String path, String authorization) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    // Base64 of clientId:clientSecret in UTF-8, without encryption.
    protected static String basic(String clientId, String clientSecret) {
        return "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 用 /oauth/getKeystr 的公钥加密，如前端所为
     */
    protected String encrypt(String text) throws Exception {
        // Fetches the key on each call and decodes the body as Base64 of an X.509 public key.
        byte[] publicKey = Base64.getDecoder().decode(get("/oauth/getKeystr", null).body());
        // PKCS#1 v1.5 padding is randomized, so encrypting the same text twice gives different
        // strings.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    protected JsonNode json(HttpResponse<String> response) throws Exception {
        return objectMapper.readTree(response.body());
    }

    /**
     * JWT 的载荷
     */
    protected JsonNode claims(String jwt) throws Exception {
        // Base64url-decodes the middle segment of the JWT; the signature is not checked.
        return objectMapper.readTree(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]));
    }

    /**
     * /oauth/token 密码模式，客户端凭据作为参数
     */
    protected HttpResponse<String> passwordLogin(String password) throws Exception {
        // Client credentials go as client_id and client_secret form fields with no Authorization
        // header, and the password is RSA-encrypted.
        return post("/oauth/token", null, "grant_type", "password", "client_id", CLIENT, "client_secret", SECRET,
                "username", USER, "password", encrypt(password));
    }
}
