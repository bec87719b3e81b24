/*
 * Wraps an HTTP request so that headers can be added or overridden before later filters read them.
 * Added values sit in a case-insensitive map, and getHeader and getHeaders check it first before
 * falling back to the wrapped request. getHeaderNames merges the names from both sources. A reader
 * only sees values that were added before it asks.
 */
package com.bellerex.auth.filter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 请求包装，可添加或覆盖请求头（头名不区分大小写）
 */
public class HeaderMapRequestWrapper extends HttpServletRequestWrapper {
    /**
     * Keyed with CASE_INSENSITIVE_ORDER, so "authorization" and "Authorization" hit the same
     * entry. A second addHeader for the same name replaces the earlier value.
     */
    private final Map<String, String> headerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public HeaderMapRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public void addHeader(String name, String value) {
        headerMap.put(name, value);
    }

    @Override
    public String getHeader(String name) {
        if (headerMap.containsKey(name)) {
            return headerMap.get(name);
        }
        return super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        if (headerMap.containsKey(name)) {
            // An overridden header yields exactly one value, which hides every value the wrapped
            // request had under that name.
            return Collections.enumeration(Collections.singletonList(headerMap.get(name)));
        }
        return super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        // The LinkedHashSet keeps the original order and drops an added name spelled exactly like
        // an existing one. A name that differs from an original only in case is listed twice.
        Set<String> names = new LinkedHashSet<>(Collections.list(super.getHeaderNames()));
        names.addAll(headerMap.keySet());
        return Collections.enumeration(names);
    }
}
