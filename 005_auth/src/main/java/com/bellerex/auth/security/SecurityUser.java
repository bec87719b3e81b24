/*
 * Adapts a staff record map into a Spring Security UserDetails by copying the login name,
 * password, department and deleted flag from fixed map keys, and keeps the whole map. Only the
 * deleted flag affects account status; the expiry and lock checks always pass. Authorities are not
 * read from the map and must be set separately.
 */
package com.bellerex.auth.security;

import java.util.Collection;
import java.util.Map;

import lombok.Data;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

@Data
public class SecurityUser implements UserDetails {

    private String id;

    private String username;

    private String name;
    /**
     * 密码
     */
    private String password;
    /**
     * 逻辑删除标记，0 表示未删除
     */
    private int deleted  = 0;

    /**
     * 部门ID
     */
    private String departmentId;

    //设置用户的权限
    private Collection<? extends GrantedAuthority> authorities;

    private Map<String, Object> staff;

    public SecurityUser() {}

    /**
     * 自定义一个权限类
     * @param staff
     */
    public SecurityUser(Map<String, Object> staff){
        // Every key read here must be present and non-null, or the toString call throws a
        // NullPointerException.
        this.setId(staff.get("id").toString());
        this.setUsername(staff.get("loginname").toString());
        this.setName(staff.get("name").toString());
        this.setDepartmentId(staff.get("departmentid").toString());
        this.setPassword(staff.get("password").toString());
        // The string form must parse as an int, or a NumberFormatException is thrown.
        this.setDeleted(Integer.parseInt(staff.get("deleted").toString()));
        this.staff = staff;
    }

    public boolean isEnabled(){
        // For example, deleted = 1 makes the account disabled.
        return this.deleted==0;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // This stays null until setAuthorities is called, because the map constructor leaves it
        // unset.
        return authorities;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }
}
