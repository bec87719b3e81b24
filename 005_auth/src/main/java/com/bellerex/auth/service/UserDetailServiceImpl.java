/*
 * Authenticates staff accounts for Spring Security by finding an active row in sys_staff, either
 * by login name alone or by login name plus password. Both lookups write a row to log_sign through
 * recordLoginLog, whether or not a match was found, and then pass the rows to buildUserDetails.
 * buildUserDetails turns the first row into a SecurityUser whose authorities come from
 * sys_staffrole, the department and the staff id, and throws UsernameNotFoundException when
 * nothing matched.
 */
package com.bellerex.auth.service;

import com.bellerex.auth.security.SecurityUser;
import com.bellerex.util.security.MD5Util;

import eu.bitwalker.useragentutils.UserAgent;
import eu.bitwalker.useragentutils.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.time.DateFormatUtils;
import org.ladsn.jdbc.dao.BaseDao;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service(value = "UserDetailServiceImpl")
public class UserDetailServiceImpl implements UserDetailsService
{
    private static Logger log = LoggerFactory.getLogger("AuthLog");
    
    @Autowired
    private BaseDao baseDao;

	/**
	 * Matches on login name only, with deleted=0 leaving out removed accounts; no password is
	 * compared here.
	 */
	@Override
	/*
	 * 验证用户名登录，不需要密码
	 * @see org.springframework.security.core.userdetails.UserDetailsService#loadUserByUsername(java.lang.String)
	 */
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException
    {
		//查询sys_staff表
		List<Map<String, Object>> list = baseDao.findBySql2Map(
			"select * from sys_staff where loginName=?0  and deleted=0", username);
		
		// The failure is logged with a null staff id, and the exception comes later from
		// buildUserDetails, so the log row is written before the caller sees the failure.
		if (list == null || list.size() < 1) {
            log.error("用户认证失败，用户名错误");
            recordLoginLog(null, "用户认证失败，用户名错误");
        } else {
        	log.error("用户认证成功");
            // If several rows share the login name, only the first row's id is recorded and later
            // used.
            recordLoginLog(list.get(0).get("id").toString(), "用户认证成功");
        }
		
		return buildUserDetails(list);
	}
	
	/*
	 * 验证用户名密码登录
	 */
	public UserDetails loadUserByUsernameAndPassword(String username,String password) throws UsernameNotFoundException
    {
		//查询sys_staff表
		List<Map<String, Object>> list = baseDao.findBySql2Map(
			"select * from sys_staff where loginName=?0 and password=?1 and deleted=0", username, MD5Util.getCrypt(password));
		

		// The password column is compared with MD5Util.getCrypt of the given password, so stored
		// values must be in that same form; a wrong name and a wrong password give the same
		// message.
		if (list == null || list.size() < 1) {
			log.error("用户认证失败，用户名或密码错误");
			recordLoginLog(null, "用户认证失败，用户名或密码错误");
        } else {	
        	log.error("用户认证成功");
        	recordLoginLog(list.get(0).get("id").toString(), "用户认证成功");
        }
		
		return buildUserDetails(list);
	}
	
	

	/**
	 * Builds from the first row only and throws instead of returning null when the list is null or
	 * empty. For staff "s1" in department "d7" with role ids "admin" and "", the authorities are
	 * ROLE_admin, DEPT_d7 and STAFF_s1, because empty role ids are skipped.
	 */
	private UserDetails buildUserDetails(List<Map<String, Object>> list) {
		UserDetails ud = null;
		if (list != null && list.size() > 0) {
            Map<String, Object> user = list.get(0);
            Collection<SimpleGrantedAuthority> authorities = new ArrayList<SimpleGrantedAuthority>();
            
            //查询中间表查询角色
            List<String> roleList = baseDao.findBySql("select roleId from sys_staffrole where staffId=?0", user.get("id").toString());
            for(String roleId :  roleList) {
            	if(roleId!=null && !"".equals(roleId)) {
            		authorities.add(new SimpleGrantedAuthority("ROLE_"+roleId));
            	}
            }
           
            authorities.add(new SimpleGrantedAuthority("DEPT_"+user.get("departmentid")));
            authorities.add(new SimpleGrantedAuthority("STAFF_"+user.get("id")));
            
            SecurityUser userDetails = new SecurityUser(user);
            userDetails.setAuthorities(authorities);
            ud = userDetails;
        } else {
            throw new UsernameNotFoundException("用户认证失败");
        }
		
		return ud;
	}
	
	/**
	 * 记录登录日志
	 */
	public void recordLoginLog(String staffId,String details) {
        // Every login record uses type "4". The request fields default to empty strings so the
        // insert still runs when no web request is bound to the thread.
        String type ="4";
        String userAgentHeader = "";
        String  operSystem = "";
        String  browser = "";
        String  browserVer ="";
        String   clientIp="";
        String   operStaff="";
        String clientId = "";
        String username = "";
        
        String   createTime= DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        // When no request is bound to the current thread, all request-derived fields stay empty.
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if(requestAttributes != null){
        	HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
        	if(request != null){
        		userAgentHeader = request.getHeader("User-Agent");
        		username = request.getParameter("username");
        		clientId = request.getParameter("client_id");
                UserAgent userAgent = UserAgent.parseUserAgentString(userAgentHeader);
                operSystem = userAgent.getOperatingSystem().getName();
                browser = userAgent.getBrowser().getName();
                //得到浏览器版本
                Version version = userAgent.getBrowser().getVersion(userAgentHeader);
                // The browser version can be absent, in which case browserVer stays empty.
                if(version!=null) {
                	browserVer = version.getVersion();
                }
                clientIp = IpUtil.getClientIp(request);
        	}
        }
        
        
        // A random UUID string has 36 characters including four hyphens; removing them leaves a
        // 32-character id.
        String id = UUID.randomUUID().toString().replace("-", "");

    	String sql = "insert into log_sign ( id,"
                + "type,"
                + "createTime,"
                + "user_ggent,"
                + "oper_system,"
                + "browser,"
                + "browser_ver,"
                + "client_ip,"
                + "oper_staff,"
                + "auth_user_name,"
                + "auth_user_id,"
                + "auth_type"
                + ") values ("
                + "?0," //id
                + "?1," //type
                + "?2," //createTime
                + "?3," //user_ggent
                + "?4," //oper_system
                + "?5," //browser
                + "?6," //browser_ver
                + "?7," //client_ip
                + "?8," //oper_staff
                + "?9," //auth_user_name
                + "?10,"//auth_user_id
                + "?11" //auth_type
                + ")";
    	
    	// Arguments bind by position to ?0 through ?11, so their order must match the column list;
    	// details goes into auth_type and staffId, which may be null, goes into auth_user_id.
    	baseDao.execNoResultSql(sql, id,type,createTime,userAgentHeader,operSystem,browser,browserVer,clientIp, operStaff,username,staffId,details);
    }

}
