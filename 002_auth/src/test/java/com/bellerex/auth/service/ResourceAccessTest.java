/*
 * Exercises the access rule on /rest paths through real HTTP calls. It covers owner roles,
 * anonymous and ignored paths, a pattern from the service path list, an all-access staff id,
 * blacklists, per-user exclusions and the permissioninmemory switch. Before each test,
 * loginWithFreshRules resets InitParamsService's caches and setting, clears the related Redis
 * keys, seeds two owner entries and logs in. Tests that change shared state restore it in finally
 * blocks.
 */
package com.bellerex.auth.service;

import com.bellerex.auth.AuthTestSupport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * /rest/**：由 #custom.isPass(authentication,request) 决定访问（无处理器，放行为404，拒绝为403，无令牌为401）
 */
class ResourceAccessTest extends AuthTestSupport {
    @Autowired
    private InitParamsService initParamsService;
    private String bearer;

    @BeforeEach
    void loginWithFreshRules() throws Exception {
        // With "1", rules are served from the in-memory maps; the last test shows that a later
        // Redis change is then not seen.
        ReflectionTestUtils.setField(initParamsService, "permissioninmemory", "1");
        initParamsService.resourceOwnerMap.clear();
        initParamsService.resourceExcludeMap.clear();
        initParamsService.clientBlackList.clear();
        initParamsService.staffBlackList.clear();
        // This also removes the staff blacklist key that blacklistedClientOrStaffIsRefused leaves
        // behind.
        redisTemplate.delete(List.of("AUTH:BLACKLIST:client:" + CLIENT, "AUTH:BLACKLIST:staffid:" + USER_ID));
        redisTemplate.opsForHash().delete("AUTH:RESOURCE_EXCLUDE_MAP", USER);
        // Owner keys are "[METHOD]path" mapped to authority lists; the tests rely on the user
        // holding ROLE_ci-r1 but not ROLE_other.
        redisTemplate.opsForHash().put("AUTH:RESOURCE_OWNERS_MAP", "[GET]/rest/owned", new ArrayList<>(List.of("ROLE_ci-r1")));
        redisTemplate.opsForHash().put("AUTH:RESOURCE_OWNERS_MAP", "[GET]/rest/others", new ArrayList<>(List.of("ROLE_other")));
        bearer = "Bearer " + json(passwordLogin(PASSWORD)).get("access_token").asText();
    }

    private int status(String path, String authorization) throws Exception {
        return get(path, authorization).statusCode();
    }

    @Test
    void ownerAuthorityDecidesAccess() throws Exception {
        assertThat(status("/rest/owned", bearer)).isEqualTo(404);
        assertThat(status("/rest/others", bearer)).isEqualTo(403);
        assertThat(status("/rest/owned", null)).isEqualTo(401);
    }

    @Test
    void permitAllNeedsNoTokenAndIgnoreUrlsAnyToken() throws Exception {
        assertThat(status("/rest/open", null)).isEqualTo(404);
        // No owner entry is seeded for /rest/ignored, yet any valid token reaches it, while a
        // missing token still gives 401.
        assertThat(status("/rest/ignored", null)).isEqualTo(401);
        assertThat(status("/rest/ignored", bearer)).isEqualTo(404);
    }

    @Test
    void resourceKeyComesFromTheMatchedServicePath() throws Exception {
        // Kept so that finally can put back the service path list; if none existed, the key is
        // deleted instead.
        Object saved = redisTemplate.opsForValue().get("mbap-auth");
        Map<String, Object> path = new LinkedHashMap<>(Map.of("url", "/rest/items/**", "type", "GET"));
        redisTemplate.opsForValue().set("mbap-auth", new ArrayList<>(List.of(path)));
        redisTemplate.opsForHash().put("AUTH:RESOURCE_OWNERS_MAP", "[GET]/rest/items/**", new ArrayList<>(List.of("ROLE_ci-r1")));
        try {
            initParamsService.init();
            assertThat(status("/rest/items/7", bearer)).isEqualTo(404);
            assertThat(status("/rest/other-items/7", bearer)).isEqualTo(403);
        } finally {
            if (saved == null) {
                redisTemplate.delete("mbap-auth");
            } else {
                redisTemplate.opsForValue().set("mbap-auth", saved);
            }
            initParamsService.init();
        }
    }

    @Test
    void onlyTheConfiguredStaffIdPassesEveryRule() throws Exception {
        String staffId = "402881f7347e754501347e9d325c0003";
        jdbcTemplate.update("update sys_staff set id = ? where id = ?", staffId, USER_ID);
        try {
            // A new login is needed because the setUp token was issued before the user's id
            // changed.
            String staffBearer = "Bearer " + json(passwordLogin(PASSWORD)).get("access_token").asText();
            assertThat(status("/rest/others", staffBearer)).isEqualTo(403);
            ReflectionTestUtils.setField(initParamsService, "allAccessStaffId", staffId);
            assertThat(status("/rest/others", staffBearer)).isEqualTo(404);
        } finally {
            jdbcTemplate.update("delete from sys_staff where id = ?", staffId);
            ReflectionTestUtils.setField(initParamsService, "allAccessStaffId", null);
        }
    }

    @Test
    void blacklistedClientOrStaffIsRefused() throws Exception {
        redisTemplate.opsForValue().set("AUTH:BLACKLIST:client:" + CLIENT, "1");
        assertThat(status("/rest/owned", bearer)).isEqualTo(403);
        redisTemplate.delete("AUTH:BLACKLIST:client:" + CLIENT);
        // With in-memory rules, the client may stay listed after its Redis key is gone, so the
        // list is cleared too, so that the next 403 comes from the staff entry.
        initParamsService.clientBlackList.clear();
        redisTemplate.opsForValue().set("AUTH:BLACKLIST:staffid:" + USER_ID, "1");
        assertThat(status("/rest/owned", bearer)).isEqualTo(403);
    }

    @Test
    void excludedResourceOfTheUserIsRefused() throws Exception {
        redisTemplate.opsForHash().put("AUTH:RESOURCE_EXCLUDE_MAP", USER, new ArrayList<>(List.of("[GET]/rest/owned")));
        assertThat(status("/rest/owned", bearer)).isEqualTo(403);
    }

    @Test
    void permissionInMemoryOneCachesReadsOtherValuesReadRedis() throws Exception {
        assertThat(status("/rest/owned", bearer)).isEqualTo(404);
        redisTemplate.opsForHash().put("AUTH:RESOURCE_OWNERS_MAP", "[GET]/rest/owned", new ArrayList<>(List.of("ROLE_other")));
        // Still 404: with "1", the owner list read by the first call is reused, and the Redis
        // change to ROLE_other is not seen.
        assertThat(status("/rest/owned", bearer)).isEqualTo(404);
        ReflectionTestUtils.setField(initParamsService, "permissioninmemory", "0");
        // With "0", the owner entry is read from Redis, so the new ROLE_other owner refuses the
        // user.
        assertThat(status("/rest/owned", bearer)).isEqualTo(403);
    }
}
