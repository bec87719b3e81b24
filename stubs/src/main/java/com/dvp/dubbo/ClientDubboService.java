package com.dvp.dubbo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 替身（stand-in）：远程（dubbo）客户端管理服务，在 sys_oauth_client 中锁定客户端。
 */
@Service("clientService")
public class ClientDubboService {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    public void lockClient(String id) {
        jdbcTemplate.update("update sys_oauth_client set deleted=2 where id = ?", id);
    }
}
