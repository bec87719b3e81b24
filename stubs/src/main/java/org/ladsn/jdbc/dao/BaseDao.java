package org.ladsn.jdbc.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * 替身（stand-in）：外部 ladsn 通用 DAO，SQL 中的 ?0、?1 … 占位符以 JDBC 执行。
 */
@Repository("ladsnBaseDao")
public class BaseDao {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\?(\\d+)");

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public List<Map<String, Object>> findBySql2Map(String sql, Object... params) {
        List<Object> args = new ArrayList<>();
        return jdbcTemplate.queryForList(toJdbc(sql, params, args), args.toArray());
    }

    public List<String> findBySql(String sql, Object... params) {
        List<Object> args = new ArrayList<>();
        return jdbcTemplate.queryForList(toJdbc(sql, params, args), String.class, args.toArray());
    }

    public void execNoResultSql(String sql, Object... params) {
        List<Object> args = new ArrayList<>();
        jdbcTemplate.update(toJdbc(sql, params, args), args.toArray());
    }

    /**
     * 把每个 ?n 换成 ?，并按占位符出现的顺序把 params[n] 加入 args
     */
    private static String toJdbc(String sql, Object[] params, List<Object> args) {
        Matcher matcher = PLACEHOLDER.matcher(sql);
        while (matcher.find()) {
            args.add(params[Integer.parseInt(matcher.group(1))]);
        }
        return matcher.replaceAll("?");
    }
}
