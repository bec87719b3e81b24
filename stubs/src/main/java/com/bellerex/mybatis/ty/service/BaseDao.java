package com.bellerex.mybatis.ty.service;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * 替身（stand-in）：平台 mybatis 通用 DAO，以 JDBC 执行带 ? 参数的 SQL。
 */
@Repository("mybatisBaseDao")
public class BaseDao {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * 查询为列名到值的 Map 列表（列名不区分大小写）
     */
    public List<Map<String, Object>> findBySql2Map(boolean isNative, String sql, Object[] params) {
        return jdbcTemplate.queryForList(sql, params);
    }

    /**
     * 查询单列
     */
    public List<String> findBySql(String sql, Object[] params) {
        return jdbcTemplate.queryForList(sql, String.class, params);
    }

    public void execNoResultSql(String sql, Object[] params) {
        jdbcTemplate.update(sql, params);
    }
}
