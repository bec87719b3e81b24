/*
 * Reads OAuth clients from the Redis hash AUTH:CLIENT, keyed by client ID, where each value is a
 * Map with id, clientsecret, deleted and other fields. It adapts these entries both to the older
 * ClientDetailsService and to the authorization server's RegisteredClientRepository. Every lookup
 * fetches the RedisTemplate bean by name through SpringContextHolder, so the object can be built
 * with new but needs the application context running before its first use. The repository is
 * read-only: save refuses every write.
 */
package com.bellerex.auth.service;

import com.bellerex.util.utils.SpringContextHolder;

import java.util.Map;

import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.ClientRegistrationException;
import org.springframework.security.oauth2.provider.NoSuchClientException;
import org.springframework.security.oauth2.provider.client.BaseClientDetails;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;

/**
 * 自定义的客户端认证服务，客户端信息取自 redis 的 AUTH:CLIENT（客户端ID -> 客户端信息）。
 * /oauth/token 与 /oauth2/token 两个端点共用。
 */
public class ClientDetailService implements ClientDetailsService, RegisteredClientRepository {

    @Override
    public ClientDetails loadClientByClientId(String clientId) throws ClientRegistrationException {
        // An unknown client ID yields null from the hash, which the next check turns into
        // NoSuchClientException.
        Map client = (Map) clients().get("AUTH:CLIENT", clientId);
        // 不存在或已锁定（deleted=2）的客户端抛出 NoSuchClientException，认证不通过
        if (client == null || Integer.valueOf(2).equals(client.get("deleted"))) {
            throw new NoSuchClientException("客户端不存在或已锁定：" + clientId);
        }
        // Every accepted client gets scope all and the grants password, client_credentials and
        // refresh_token, whatever the stored entry holds. Its secret is the stored MD5 string.
        BaseClientDetails clientDetails = new BaseClientDetails(clientId, null, "all", "password,client_credentials,refresh_token", null);
        clientDetails.setClientSecret((String) client.get("clientsecret"));
        return clientDetails;
    }

    @Override
    public RegisteredClient findByClientId(String clientId) {
        Map client = (Map) clients().get("AUTH:CLIENT", clientId);
        // Returns null for an unknown ID, which the authorization server treats as an unknown
        // client.
        if (client == null) {
            return null;
        }
        // The stored id becomes the registered client's internal ID. Only client_secret_basic and
        // the client_credentials grant are registered.
        return RegisteredClient.withId(client.get("id").toString())
                .clientId(clientId)
                .clientSecret((String) client.get("clientsecret"))
                .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
                .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
                .build();
    }

    @Override
    public RegisteredClient findById(String id) {
        // Scans every entry in the hash, comparing each stored id as a string. The matching key is
        // then read again through findByClientId. Returns null when nothing matches.
        for (Map.Entry<Object, Object> entry : clients().entries("AUTH:CLIENT").entrySet()) {
            if (id.equals(((Map) entry.getValue()).get("id").toString())) {
                return findByClientId(entry.getKey().toString());
            }
        }
        return null;
    }

    /**
     * 客户端由平台的客户端管理服务维护
     */
    @Override
    public void save(RegisteredClient registeredClient) {
        throw new UnsupportedOperationException("客户端由客户端管理服务维护");
    }

    private HashOperations<String, Object, Object> clients() {
        // Looked up on each call because the instance used by the token endpoint is built with new
        // and receives no injection.
        return ((RedisTemplate<String, Object>) SpringContextHolder.getBean("redisTemplate")).opsForHash();
    }
}
