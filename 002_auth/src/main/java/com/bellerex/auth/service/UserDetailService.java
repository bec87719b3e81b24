/*
 * Looks up staff in sys_staff and turns a row into a SecurityUser whose authorities are its roles,
 * department and staff id. loadUserByUsername matches on login name only. loadUser also checks the
 * password: it decrypts the submitted value through LoginExtenderService or else the key pair
 * factory, compares its MD5Util crypt with the stored column, and records failed attempts in
 * Redis. Both end in buildUser, which throws UsernameNotFoundException when no row matched.
 */
package com.bellerex.auth.service;

import com.bellerex.auth.security.SecurityUser;
import com.bellerex.core.KeyPair.KeyPairFactory;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.mybatis.ty.service.BaseDao;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.security.MD5Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service("UserDetailService")
public class UserDetailService implements UserDetailsService {
	@Autowired
	private BaseDao baseDao;
	@Autowired
	private KeyPairFactory keyPairFactory;
	@Autowired
	private LoginExtenderService loginExtenderService;
	@Autowired
	private RedisTemplate<String,Object> redisTemplate;
	/**
	 * Static, so every instance shares it. It holds the AUTH:CLIENT hash as read at startup and is
	 * not refreshed.
	 */
	public static Map<Object,Object> clientList=null;
	@PostConstruct
	public void initClient() {
		clientList = redisTemplate.opsForHash().entries ("AUTH:CLIENT");
	}

	public Map<Object, Object> getClientList() {
		return clientList;
	}

	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		List<Map<String, Object>> userlist = baseDao.findBySql2Map(true,"select * from sys_staff where loginName=?  and deleted=0",new Object[]{username});
		// A miss is only logged here; buildUser raises the exception for an empty list.
		if(userlist==null || userlist.size()<1){
			LoggerBox.EXCEPTION_LOGGER.record("用户认证失败，用户名错误");
		}
		return buildUser(userlist);
	}
    public UserDetails loadUser(String username,String password) throws UsernameNotFoundException {
		// 先由前端登录拓展器进行处理，未处理时用密钥对解密。
        String plainPassword = loginExtenderService.decodePassword(password);

        // A null or empty result from the login extender means it did not handle the value, so the
        // key pair decoding is used instead.
        if(StringUtil.isEmpty(plainPassword)){
            plainPassword = keyPairFactory.keyPairDecode(password);
        }
		//按用户名和加密后的密码查询用户
		List<Map<String, Object>> userlist = baseDao.findBySql2Map(true,"select * from sys_staff where loginName=? and password=? and deleted=0",new Object[]{username,MD5Util.getCrypt(plainPassword)});
		if(userlist==null || userlist.size()<1){
			//若无正常登录，则记录用户登录错误记录
			if(!redisTemplate.hasKey("LOGINERRORCOUNT:" + username)){
				redisTemplate.opsForValue().append("LOGINERRORCOUNT:" + username, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ",");//记录当前日期
				redisTemplate.expire("LOGINERRORCOUNT:" + username, 1, TimeUnit.DAYS);//设置失效时间
			}else {
				redisTemplate.opsForValue().append("LOGINERRORCOUNT:" + username, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ",");//记录当前日期
			}
			LoggerBox.EXCEPTION_LOGGER.record("用户认证失败，用户名或密码错误");
		}
		return buildUser(userlist);
	}
	private UserDetails buildUser(List<Map<String, Object>> userlist){
		if(userlist!=null && userlist.size()>0) {
			// If several rows match, only the first is used.
			Map<String, Object> staff = userlist.get(0);
			Collection<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
			// Each non-blank roleId becomes an authority such as "ROLE_5" for roleId 5.
			List<String> roleList = baseDao.findBySql("select roleId from sys_staffrole where staffId=?",new Object[]{staff.get("id").toString()});//角色查询
			for (String roleid : roleList) {
				if(roleid != null && !"".equals(roleid)) {
					authorities.add(new SimpleGrantedAuthority("ROLE_" + roleid));
				}
			}
			// A null departmentid still yields "DEPT_null" through string concatenation.
			authorities.add(new SimpleGrantedAuthority("DEPT_"+staff.get("departmentid")));
			authorities.add(new SimpleGrantedAuthority("STAFF_"+staff.get("id")));
			// 获取当前登录用户的角色 , 即客户端模式授权
			Authentication currentAuthentication = SecurityContextHolder.getContext().getAuthentication();
			if(currentAuthentication != null){
				authorities.addAll(currentAuthentication.getAuthorities());
			}
			SecurityUser user = new SecurityUser(staff);
			user.setAuthorities(authorities);

			return user;
		} else {
			LoggerBox.EXCEPTION_LOGGER.record("用户认证失败");
		    throw new UsernameNotFoundException("用户认证失败");
		}
	}
}
