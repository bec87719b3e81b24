package com.dvp.dubbo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the remote (dubbo) client-management service: marks the client locked in sys_oauth_client.
 */
@Service("clientService")
public class ClientDubboService {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    public void lockClient(String id) {
        jdbcTemplate.update("update sys_oauth_client set deleted=2 where id = ?", id);
    }
}
