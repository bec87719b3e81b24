/*
 * Defines the RedisTemplate the service uses for Redis, with string keys and JSON values.
 */
package com.bellerex.auth.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

@Configuration("com.bellerex.auth.config.RedisConfig")
public class RedisConfig {

	/**
	 * 键为字符串；值为带类型信息的JSON，读回时仍是原类型（Map、列表、整数计数等）
	 */
	@Bean
	public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory factory) {
		// The bean takes its name, redisTemplate, from this method. ClientDetailService fetches it
		// by that name through SpringContextHolder, so renaming the method breaks that lookup.
		RedisTemplate<String, Object> template = new RedisTemplate<>();
		template.setConnectionFactory(factory);
		// String key serializers store keys such as AUTH:CLIENT as plain text, so they can be
		// looked up by the same literal names.
		template.setKeySerializer(RedisSerializer.string());
		template.setHashKeySerializer(RedisSerializer.string());
		template.setValueSerializer(RedisSerializer.json());
		template.setHashValueSerializer(RedisSerializer.json());
		return template;
	}
}
