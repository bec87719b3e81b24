/*
 * Integration tests for /oauth/token. They cover the password, client_credentials and
 * refresh_token grants, wrong client secrets that end in a locked client, recorded wrong user
 * passwords, and the single-use captcha. Tests taking CapturedOutput read the console to confirm
 * sign-in log lines. Each test starts from the state seeded by AuthTestSupport; the lockout and
 * captcha tests change that state as they run.
 */
package com.bellerex.auth;

import com.bellerex.auth.filter.BootBasicAuthenticationFilter;
import com.bellerex.util.security.Base64Util;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * /oauth/token：密码、客户端、刷新令牌三种模式及其客户端、用户、验证码校验
 */
@ExtendWith(OutputCaptureExtension.class)
class OAuthTokenTest extends AuthTestSupport {

    @Test
    void clientCredentialsGivesJwtAndSignInLog(CapturedOutput output) throws Exception {
        // Plain Basic client credentials; the token's client_id claim must name the seeded client.
        HttpResponse<String> response = post("/oauth/token", basic(CLIENT, SECRET), "grant_type", "client_credentials");
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(claims(json(response).get("access_token").asText()).get("client_id").asText()).isEqualTo(CLIENT);
        assertThat(output).contains("grant_type=client_credentials, clientName=" + CLIENT);
    }

    @Test
    void passwordLoginCarriesStaffAndAuthorities(CapturedOutput output) throws Exception {
        JsonNode token = json(passwordLogin(PASSWORD));
        assertThat(token.get("id").asText()).isEqualTo(USER_ID);
        // Name and login name come back Base64-encoded, so they are compared with
        // Base64Util.encode of the seeded values.
        assertThat(token.get("name").asText()).isEqualTo(Base64Util.encode("测试员"));
        assertThat(token.get("loginName").asText()).isEqualTo(Base64Util.encode(USER));
        // Authorities combine the role from sys_staffrole, the department from sys_staff and the
        // staff id, prefixed ROLE_, DEPT_ and STAFF_.
        assertThat(claims(token.get("access_token").asText()).get("authorities").toString())
                .contains("ROLE_ci-r1", "DEPT_ci-d1", "STAFF_" + USER_ID);
        assertThat(output).contains("authUserName=" + USER + ", authUserId=" + USER_ID + ", grant_type=password, clientName=" + CLIENT);
    }

    @Test
    void encryptedBasicClientThenRefreshToken(CapturedOutput output) throws Exception {
        // The Basic credentials here are RSA-encrypted rather than plain Base64; the refresh then
        // uses plain Basic credentials.
        JsonNode token = json(post("/oauth/token", "Basic " + encrypt(CLIENT + ":" + SECRET),
                "grant_type", "password", "username", USER, "password", encrypt(PASSWORD)));
        HttpResponse<String> refreshed = post("/oauth/token", basic(CLIENT, SECRET),
                "grant_type", "refresh_token", "refresh_token", token.get("refresh_token").asText());
        assertThat(refreshed.statusCode()).isEqualTo(200);
        // A refreshed token still names the user in its user_name claim.
        assertThat(claims(json(refreshed).get("access_token").asText()).get("user_name").asText()).isEqualTo(USER);
        assertThat(output).contains("grant_type=refresh_token, clientName=" + CLIENT);
    }

    @Test
    void wrongClientSecretIsCountedUntilTheClientIsLocked() throws Exception {
        // Each of the four wrong secrets fails with code 401 in the JSON body.
        for (int i = 0; i < 4; i++) {
            assertThat(json(wrongSecretLogin()).get("code").asInt()).isEqualTo(401);
        }
        // 次数已超过 wrongnum（3），正确的密码也被拒绝
        assertThat(json(passwordLogin(PASSWORD)).get("code").asInt()).isEqualTo(401);
        // After five wrong secrets the counter reads 5, so the correct attempt in between was not
        // counted. The client is then marked deleted 2 in Redis and in sys_oauth_client.
        wrongSecretLogin();
        assertThat(redisTemplate.opsForValue().get("CLIENTERRORNUM:" + CLIENT)).isEqualTo(5);
        assertThat(((Map) redisTemplate.opsForHash().get("AUTH:CLIENT", CLIENT)).get("deleted")).isEqualTo(2);
        assertThat(jdbcTemplate.queryForObject("select deleted from sys_oauth_client where id = 'ci-c1'", Integer.class)).isEqualTo(2);
        // 已锁定与不存在的客户端都拿不到令牌
        assertThat(json(wrongSecretLogin()).get("code").asInt()).isEqualTo(401);
        // A locked client fails client_credentials with HTTP 401, as does the unknown client on
        // the next line.
        assertThat(post("/oauth/token", basic(CLIENT, SECRET), "grant_type", "client_credentials").statusCode()).isEqualTo(401);
        assertThat(post("/oauth/token", basic("nobody", "x"), "grant_type", "client_credentials").statusCode()).isEqualTo(401);
    }

    private HttpResponse<String> wrongSecretLogin() throws Exception {
        return post("/oauth/token", null, "grant_type", "password", "client_id", CLIENT, "client_secret", "wrong",
                "username", USER, "password", encrypt(PASSWORD));
    }

    @Test
    void wrongPasswordIsRefusedAndRecorded() throws Exception {
        // A wrong user password is HTTP 400 invalid_grant, whereas client errors carry code 401.
        HttpResponse<String> response = passwordLogin("wrong");
        assertThat(response.statusCode()).isEqualTo(400);
        assertThat(json(response).get("error").asText()).isEqualTo("invalid_grant");
        // Each failure appends a yyyy-MM-dd HH:mm:ss timestamp and a comma; range 0 to -1 reads
        // the whole string.
        assertThat(redisTemplate.opsForValue().get("LOGINERRORCOUNT:" + USER, 0, -1))
                .matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2},");
    }

    @Test
    void validCodePassesOnceWithinThirtyMinutes() throws Exception {
        // The captcha is switched on for this test only; setup turns it off again.
        configItem.setValidCodeSwitch("true");
        // Record key: csrfrecord:, today as yyyyMMdd, the client ID and the csrf value, with the
        // csrf value also as the hash field.
        String key = "csrfrecord:" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ":" + CLIENT + ":ci-csrf";
        Map<String, Object> record = new LinkedHashMap<>(Map.of("client_id", CLIENT, "validCode", "1234", "time", System.currentTimeMillis()));
        redisTemplate.opsForHash().put(key, "ci-csrf", record);
        // A wrong code is refused, the right code is accepted once, and the same code is refused
        // when reused.
        assertThat(json(validCodeLogin("9999")).get("code").asInt()).isEqualTo(401);
        assertThat(json(validCodeLogin("1234")).has("access_token")).isTrue();
        assertThat(json(validCodeLogin("1234")).get("code").asInt()).isEqualTo(401);
        // Backdating by 31 × 60 × 1000 = 1,860,000 ms puts the record past thirty minutes, so even
        // the right code is refused.
        record.put("time", System.currentTimeMillis() - 31 * 60 * 1000L);
        redisTemplate.opsForHash().put(key, "ci-csrf", record);
        assertThat(json(validCodeLogin("1234")).get("code").asInt()).isEqualTo(401);
    }

    private HttpResponse<String> validCodeLogin(String validCode) throws Exception {
        return post("/oauth/token", null, "grant_type", "password", "client_id", CLIENT, "client_secret", SECRET,
                "username", USER, "password", encrypt(PASSWORD), "csrf", "ci-csrf", "validcode", validCode);
    }

    @Test
    void mainPrintsMd5AndBase64(CapturedOutput output) {
        // Runs the filter's main method and checks its output for three fixed strings.
        BootBasicAuthenticationFilter.main(new String[0]);
        assertThat(output.getOut()).contains("f379eaf3c831b04de153469d1bec345e", "e10adc3949ba59abbe56e057f20f883e",
                "dGVzdDo2NjY2NjY=");
    }
}
