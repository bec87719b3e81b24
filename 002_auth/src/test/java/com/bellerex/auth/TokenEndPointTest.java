/*
 * Exercises /oauth2/token for client-only and user logins. It covers client credentials sent three
 * ways, the user details and sign log attached to a user login, and the messages driven by the
 * STAFF cache. It also covers lockouts for wrong user passwords and wrong client secrets, and the
 * numeric captcha tolerance. Rejections from the filter arrive as JSON with a code field, which
 * errorCode reads.
 */
package com.bellerex.auth;

import com.bellerex.core.dto.CaptchaDTO;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * /oauth2/token：MyTokenEndPointFilter 校验客户端、验证码和用户后由 Spring Authorization Server 发放令牌
 */
class TokenEndPointTest extends AuthTestSupport {

    private HttpResponse<String> userLogin(String password, String... more) throws Exception {
        // A user login here is a client_credentials grant with username and password fields, sent
        // with plain Basic client credentials; extra name/value pairs are appended.
        String[] form = {"grant_type", "client_credentials", "username", USER, "password", password};
        // Example: more = {"csrf", "x"} gives an 8-element array with the pair at positions 6 and
        // 7.
        String[] all = new String[form.length + more.length];
        System.arraycopy(form, 0, all, 0, form.length);
        System.arraycopy(more, 0, all, form.length, more.length);
        return post("/oauth2/token", basic(CLIENT, SECRET), all);
    }

    private int errorCode(HttpResponse<String> response) throws Exception {
        // A body without code makes get return null, and asInt then throws NullPointerException.
        return json(response).get("code").asInt();
    }

    @Test
    void clientCredentialsInEachFormGiveAToken() throws Exception {
        // The same client is sent as a plain Basic header, as form fields, and as an RSA-encrypted
        // Basic header.
        assertThat(json(post("/oauth2/token", basic(CLIENT, SECRET), "grant_type", "client_credentials")).has("access_token")).isTrue();
        assertThat(json(post("/oauth2/token", null, "grant_type", "client_credentials", "client_id", CLIENT, "client_secret", SECRET))
                .has("access_token")).isTrue();
        assertThat(json(post("/oauth2/token", "Basic " + encrypt(CLIENT + ":" + SECRET), "grant_type", "client_credentials"))
                .has("access_token")).isTrue();
        // The JWK set publishes exactly the one RSA key configured for signing.
        assertThat(json(get("/oauth2/jwks", null)).get("keys").size()).isEqualTo(1);
        assertThat(json(get("/.well-known/oauth-authorization-server", null)).has("token_endpoint")).isTrue();
    }

    @Test
    void userLoginCarriesStaffAndWritesSignLog() throws Exception {
        // Clears earlier sign-log rows for this user so the count below can be exactly 1.
        jdbcTemplate.update("delete from log_sign where auth_user_id = ?", USER_ID);
        JsonNode body = json(userLogin(encrypt(PASSWORD)));
        assertThat(body.get("access_token").asText()).isNotEmpty();
        assertThat(body.get("id").asText()).isEqualTo(USER_ID);
        assertThat(body.get("loginName").asText()).isEqualTo("Y2ktdXNlcg==");
        // With the default STAFF cache, ismodifypassword is false and no msg field is added.
        assertThat(body.get("ismodifypassword").asBoolean()).isFalse();
        assertThat(body.has("msg")).isFalse();
        assertThat(jdbcTemplate.queryForObject("select count(*) from log_sign where auth_user_id = ? and auth_user_name = ?",
                Integer.class, USER_ID, USER)).isEqualTo(1);
    }

    @Test
    void staffCacheDecidesTheLoginMessage() throws Exception {
        // Without a STAFF entry the login still succeeds.
        redisTemplate.delete("STAFF:" + USER);
        assertThat(json(userLogin(encrypt(PASSWORD))).has("access_token")).isTrue();
        // ismodifypassword "1" gives the first-login message.
        seedStaff("1", TIME_FORMAT.format(new Date()));
        assertThat(json(userLogin(encrypt(PASSWORD))).get("msg").asText()).isEqualTo("首次登录，请先修改密码");
        // An update time long past gives the expired-password message, yet a token is still
        // issued.
        seedStaff("0", "2000-01-01 00:00:00");
        JsonNode body = json(userLogin(encrypt(PASSWORD)));
        assertThat(body.get("msg").asText()).isEqualTo("密码有效期已过，请先修改密码");
        assertThat(body.get("access_token").asText()).isNotEmpty();
    }

    @Test
    void wrongPasswordsAreRecordedUntilTheLimit() throws Exception {
        // Five wrong passwords, matching loginErrorTimes 5 from setup, each give code 401 and add
        // one timestamp.
        for (int i = 0; i < 5; i++) {
            assertThat(errorCode(userLogin(encrypt("wrong")))).isEqualTo(401);
        }
        String errors = redisTemplate.opsForValue().get("LOGINERRORCOUNT:" + USER, 0, -1);
        assertThat(errors.split(",")).hasSize(5);
        // The unlock time is the first recorded failure plus one day; for example, a first failure
        // at 08:15:00 unlocks at 08:15:00 the next day.
        Calendar unlock = Calendar.getInstance();
        unlock.setTime(TIME_FORMAT.parse(errors.split(",")[0]));
        unlock.add(Calendar.DATE, 1);
        String limitMessage = "登录错误次数超过限制，请于" + TIME_FORMAT.format(unlock.getTime()) + "后登录";
        // At the limit, even the right password returns code 200 with the limit message under
        // data.msg instead of a token.
        JsonNode body = json(userLogin(encrypt(PASSWORD)));
        assertThat(body.get("code").asInt()).isEqualTo(200);
        assertThat(body.get("data").get("msg").asText()).isEqualTo(limitMessage);
        // 超限后错误的密码得到同样的提示，不再校验密码
        assertThat(json(userLogin(encrypt("wrong"))).get("data").get("msg").asText()).isEqualTo(limitMessage);
        // The record is unchanged, so attempts after the limit are not appended.
        assertThat(redisTemplate.opsForValue().get("LOGINERRORCOUNT:" + USER, 0, -1)).isEqualTo(errors);
    }

    @Test
    void missingUnknownOrLockedClientIsRefused() throws Exception {
        // No client credentials, an unknown client, and then the seeded client marked deleted 2
        // each give code 401.
        assertThat(errorCode(post("/oauth2/token", null, "grant_type", "client_credentials"))).isEqualTo(401);
        assertThat(errorCode(post("/oauth2/token", basic("ci-nobody", SECRET), "grant_type", "client_credentials"))).isEqualTo(401);
        // Only the Redis entry is edited; the database row keeps deleted 0, so this refusal comes
        // from Redis alone.
        Map client = (Map) redisTemplate.opsForHash().get("AUTH:CLIENT", CLIENT);
        client.put("deleted", 2);
        redisTemplate.opsForHash().put("AUTH:CLIENT", CLIENT, client);
        assertThat(errorCode(post("/oauth2/token", basic(CLIENT, SECRET), "grant_type", "client_credentials"))).isEqualTo(401);
    }

    @Test
    void wrongClientSecretLocksTheClientThroughClientService() throws Exception {
        // The same lockout sequence as for /oauth/token, with the secret in a plain Basic header.
        for (int i = 0; i < 4; i++) {
            assertThat(errorCode(post("/oauth2/token", basic(CLIENT, "wrong"), "grant_type", "client_credentials"))).isEqualTo(401);
        }
        // 次数已超过 wrongnum（3），正确的密码也被拒绝
        assertThat(errorCode(post("/oauth2/token", basic(CLIENT, SECRET), "grant_type", "client_credentials"))).isEqualTo(401);
        post("/oauth2/token", basic(CLIENT, "wrong"), "grant_type", "client_credentials");
        // Five wrong secrets leave a counter of 5 and deleted 2 in both Redis and
        // sys_oauth_client.
        assertThat(redisTemplate.opsForValue().get("CLIENTERRORNUM:" + CLIENT)).isEqualTo(5);
        assertThat(((Map) redisTemplate.opsForHash().get("AUTH:CLIENT", CLIENT)).get("deleted")).isEqualTo(2);
        assertThat(jdbcTemplate.queryForObject("select deleted from sys_oauth_client where id = 'ci-c1'", Integer.class)).isEqualTo(2);
    }

    @Test
    void captchaPassesWithinTheAllowedDeviation() throws Exception {
        configItem.setValidCodeSwitch("true");
        String key = "csrfrecord:" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ":" + CLIENT + ":ci-csrf";
        // The captcha is stored as a CaptchaDTO holding validCode 100 and the current time.
        CaptchaDTO captcha = new CaptchaDTO();
        captcha.setClient_id(CLIENT);
        captcha.setValidCode("100");
        captcha.setTime(System.currentTimeMillis());
        redisTemplate.opsForHash().put(key, "ci-csrf", captcha);
        // 106 differs from 100 by 6 and is refused, while 105 differs by 5 and is accepted, so the
        // allowed deviation is at most 5.
        assertThat(errorCode(userLogin(encrypt(PASSWORD), "csrf", "ci-csrf", "validcode", "106"))).isEqualTo(401);
        // Rewritten before the next attempt so the accepted login starts from the same stored
        // captcha, whatever the failed attempt did to it.
        redisTemplate.opsForHash().put(key, "ci-csrf", captcha);
        assertThat(json(userLogin(encrypt(PASSWORD), "csrf", "ci-csrf", "validcode", "105")).has("access_token")).isTrue();
        // A successful check removes the csrf field from the hash, so a captcha can be used only
        // once.
        assertThat(redisTemplate.opsForHash().hasKey(key, "ci-csrf")).isFalse();
    }
}
