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
 * Stand-in for the outside ladsn JDBC DAO: SQL with ?0, ?1 ... placeholders, run through JDBC.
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
     * Turns each ?n into ? and adds params[n] to args in the order the placeholders stand.
     */
    private static String toJdbc(String sql, Object[] params, List<Object> args) {
        Matcher matcher = PLACEHOLDER.matcher(sql);
        while (matcher.find()) {
            args.add(params[Integer.parseInt(matcher.group(1))]);
        }
        return matcher.replaceAll("?");
    }
}
