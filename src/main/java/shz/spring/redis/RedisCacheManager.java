/*
 * Supplies Redis-backed storage for the CacheManager hooks, with one RedisTemplate per logical
 * database, created lazily and kept in a concurrent map. The constructor turns Spring Boot
 * RedisProperties into one Jedis client configuration, then builds the default database's service,
 * which the instance field and the static lookups hand out. Read hooks fetch values by operation
 * type and write results back with an expiry. Delete hooks either shorten the key's lifetime to a
 * few seconds or remove it at once. Keys that resolved to nothing are tracked per database in a
 * sorted set of timestamps, and a hash records keys that may be null.
 */
package shz.spring.redis;

import com.alibaba.fastjson.support.spring.GenericFastJsonRedisSerializer;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.JedisPoolConfig;

import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.cache.CacheManager;
import shz.core.cache.CacheParam;
import shz.core.cl.ClassLoaderHelp;
import shz.core.msg.ServerFailureMsg;
import shz.spring.BeanContainer;

public class RedisCacheManager extends CacheManager {

    protected final RedisProperties properties;

    /**
     * key: db<br>
     * value: 对应库的配置
     */
    protected final Map<Integer, RedisService> services = new ConcurrentHashMap<>();

    /**
     * Built once in the constructor and reused by every connection factory that service(int)
     * creates, so SSL, timeouts, client name and pooling are the same across databases.
     */
    protected final JedisClientConfiguration clientConfiguration;

    /**
     * 构建初始化
     *
     * @param properties
     */
    public RedisCacheManager(RedisProperties properties) {
        this.properties = properties;
        JedisClientConfiguration.DefaultJedisClientConfigurationBuilder builder = (JedisClientConfiguration.DefaultJedisClientConfigurationBuilder) JedisClientConfiguration.builder();

        // SSL is turned on here by the flag and again below when the URL scheme is rediss; either
        // one alone is enough.
        if (properties.isSsl()) {
            builder.useSsl();
        }
        if (properties.getTimeout() != null) {
            Duration timeout = properties.getTimeout();
            // The same duration serves as both read timeout and connect timeout.
            builder.readTimeout(timeout).connectTimeout(timeout);
        }
        if (NullHelp.nonBlank(properties.getClientName())) {
            builder.clientName(properties.getClientName());
        }
        // Pooling is configured only when commons-pool2 can be loaded and jedis properties exist;
        // otherwise usePooling is never called.
        if (ClassLoaderHelp.load("org.apache.commons.pool2.impl.GenericObjectPoolConfig", true) != null) {
            RedisProperties.Jedis jedis = properties.getJedis();
            if (jedis != null) {
                // 以默认配置为基础
                JedisPoolConfig poolConfig = defaultPoolConfig();

                RedisProperties.Pool pool = jedis.getPool();
                if (pool != null) {
                    // Pool values override the defaults unconditionally for max total, max idle
                    // and min idle, while the eviction interval and max wait override only when
                    // set.
                    poolConfig.setMaxTotal(pool.getMaxActive());
                    poolConfig.setMaxIdle(pool.getMaxIdle());
                    poolConfig.setMinIdle(pool.getMinIdle());
                    if (pool.getTimeBetweenEvictionRuns() != null) {
                        poolConfig.setTimeBetweenEvictionRunsMillis(pool.getTimeBetweenEvictionRuns().toMillis());
                    }
                    if (pool.getMaxWait() != null) {
                        poolConfig.setMaxWaitMillis(pool.getMaxWait().toMillis());
                    }
                }
                builder.usePooling().poolConfig(poolConfig);
            }
        }
        if (NullHelp.nonBlank(properties.getUrl())) {
            // Only the scheme matters here; host, port and password are read from the URL again in
            // service(int).
            ConnectionInfo connectionInfo = parseUrl(properties.getUrl());
            if (connectionInfo.isUseSsl()) {
                builder.useSsl();
            }
        }
        this.clientConfiguration = builder.build();
        // Must run after clientConfiguration is assigned, since service(int) passes it to each new
        // connection factory; this also creates the default database's service eagerly.
        this.service = service(properties.getDatabase());
    }

    /**
     * 默认的连接池
     */
    protected JedisPoolConfig defaultPoolConfig() {
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        // 1800000 ms is 30 minutes of idleness before an idle connection may be evicted; the soft
        // limit below, 900000 ms, is 15 minutes and keeps at least minIdle connections.
        poolConfig.setMinEvictableIdleTimeMillis(1800000L);
        poolConfig.setNumTestsPerEvictionRun(3);
        poolConfig.setBlockWhenExhausted(true);
        poolConfig.setFairness(false);
        poolConfig.setLifo(true);
        poolConfig.setMaxIdle(8);
        poolConfig.setMaxTotal(18);
        // With blockWhenExhausted true, a negative wait makes borrowers wait without a time limit
        // once all 18 connections are in use.
        poolConfig.setMaxWaitMillis(-1);
        poolConfig.setMinIdle(0);
        poolConfig.setSoftMinEvictableIdleTimeMillis(900000);
        poolConfig.setTestOnBorrow(false);
        poolConfig.setTestOnCreate(false);
        poolConfig.setTestOnReturn(false);
        poolConfig.setTestWhileIdle(true);
        // A non-positive interval means the evictor does not run, so the idle eviction settings
        // above only matter once properties supply timeBetweenEvictionRuns.
        poolConfig.setTimeBetweenEvictionRunsMillis(-1);
        poolConfig.setJmxEnabled(true);

        return poolConfig;
    }

    protected final ConnectionInfo parseUrl(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            // The condition is true for any scheme other than redis or rediss, and it is handed to
            // requireNon together with the offending URL.
            ServerFailureMsg.requireNon(!"redis".equals(scheme) && !"rediss".equals(scheme), "非法url:%s", url);
            boolean useSsl = "rediss".equals(scheme);
            String password = null;
            if (uri.getUserInfo() != null) {
                // User info such as user:pw yields pw; without a colon the whole user info becomes
                // the password, and without user info the password stays null.
                password = uri.getUserInfo();
                int index = password.indexOf(':');
                if (index >= 0) {
                    password = password.substring(index + 1);
                }
            }
            return new ConnectionInfo(uri, useSsl, password);
        } catch (URISyntaxException e) {
            // Malformed URLs surface as a PRException wrapping the URISyntaxException.
            throw PRException.of(e);
        }
    }

    /**
     * 解析url
     */
    protected static final class ConnectionInfo {
        private final URI uri;
        private final boolean useSsl;
        private final String password;

        ConnectionInfo(URI uri, boolean useSsl, String password) {
            this.uri = uri;
            this.useSsl = useSsl;
            this.password = password;
        }

        /**
         * @return true to use SSL.
         */
        public boolean isUseSsl() {
            return useSsl;
        }

        public String getHostName() {
            return uri.getHost();
        }

        public int getPort() {
            // java.net.URI returns -1 when the URL names no port, and service(int) passes that
            // value to the standalone configuration as is.
            return uri.getPort();
        }

        public String getPassword() {
            return password;
        }
    }

    /**
     * Both serializers are static, so every template of every manager shares the same instances.
     */
    protected static final StringRedisSerializer stringRedisSerializer = new StringRedisSerializer();

    protected static final GenericFastJsonRedisSerializer genericFastJsonRedisSerializer = new GenericFastJsonRedisSerializer();

    /**
     * 获取对应的库的配置
     *
     * @param db < 0 表示使用默认的
     */
    public RedisService service(int db) {
        // Any negative number, e.g. -1, resolves to the configured default database, so
        // service(-1) and service(properties.getDatabase()) return the same object.
        if (db < 0) {
            db = properties.getDatabase();
        }
        RedisService service = services.get(db);
        // Double-checked: the lock-free get serves the common case, and the recheck under the lock
        // stops two threads from building two factories for one database.
        if (service == null) {
            synchronized (this) {
                service = services.get(db);
                if (service == null) {
                    RedisTemplate<String, Object> template = new RedisTemplate<>();

                    RedisStandaloneConfiguration config = new RedisStandaloneConfiguration();
                    // A non-blank URL takes precedence over the host, port and password
                    // properties.
                    if (NullHelp.nonBlank(properties.getUrl())) {
                        ConnectionInfo connectionInfo = parseUrl(properties.getUrl());
                        config.setHostName(connectionInfo.getHostName());
                        config.setPort(connectionInfo.getPort());
                        config.setPassword(RedisPassword.of(connectionInfo.getPassword()));
                    } else {
                        config.setHostName(properties.getHost());
                        config.setPort(properties.getPort());
                        config.setPassword(RedisPassword.of(properties.getPassword()));
                    }
                    config.setDatabase(db);

                    JedisConnectionFactory connectionFactory = new JedisConnectionFactory(config, clientConfiguration);
                    // These objects are created outside Spring, so afterPropertiesSet is called by
                    // hand to initialize the factory here and the template below before use.
                    connectionFactory.afterPropertiesSet();

                    template.setConnectionFactory(connectionFactory);
                    // Keys and hash keys are plain strings, while values and hash values are
                    // stored through the FastJSON serializer.
                    template.setStringSerializer(stringRedisSerializer);
                    template.setKeySerializer(stringRedisSerializer);
                    template.setValueSerializer(genericFastJsonRedisSerializer);
                    template.setHashKeySerializer(stringRedisSerializer);
                    template.setHashValueSerializer(genericFastJsonRedisSerializer);
                    template.afterPropertiesSet();

                    service = new RedisService(template);
                    // Stored only after the template is fully set up, so readers outside the lock
                    // never see a half-built service.
                    services.put(db, service);
                }
            }
        }
        return service;
    }

    /**
     * Returns the default-database service built in the constructor, without a map lookup.
     */
    public final RedisService service() {
        return service;
    }

    public static RedisService getService(int db) {
        RedisCacheManager redisCacheManager = BeanContainer.get(RedisCacheManager.class);
        // Both static lookups return null when BeanContainer has no RedisCacheManager bean, and
        // the template getters pass that null on.
        return redisCacheManager == null ? null : redisCacheManager.service(db);
    }

    public static RedisService getService() {
        RedisCacheManager redisCacheManager = BeanContainer.get(RedisCacheManager.class);
        return redisCacheManager == null ? null : redisCacheManager.service;
    }

    public static RedisTemplate<String, Object> getTemplate(int db) {
        RedisService service = getService(db);
        return service == null ? null : service.template;
    }

    public static RedisTemplate<String, Object> getTemplate() {
        RedisService service = getService();
        return service == null ? null : service.template;
    }

    /**
     * 允许延迟删除的秒数
     */
    protected int delaySeconds() {
        // Values of 2 or more make after delay deletes by setting this many seconds of expiry;
        // below 2 it deletes at once.
        return 6;
    }

    protected final boolean isGet(CacheParam param) {
        // Any operation that is not a GetJco is treated as a delete by after.
        return param.getOperate() instanceof GetJco;
    }

    /**
     * 是否为null缓存时间内
     *
     * @param param
     */
    protected final boolean isNull(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        RedisTemplate<String, Object> template = service(rcp.db).template;

        // 移除当前时间前nullKeySeconds s前的空缓存存储项
        double max = System.currentTimeMillis() - rcp.getNullKeySeconds() * 1000;
        template.opsForZSet().removeRangeByScore(ZSET_NULL_CACHE, 0, max);

        // 获取所有的空缓存存储项
        try (Cursor<ZSetOperations.TypedTuple<Object>> cursor = template.opsForZSet().scan(ZSET_NULL_CACHE, ScanOptions.NONE)) {
            Object value;
            String key = getNullKey(rcp);
            while (cursor.hasNext()) {
                if ((value = cursor.next().getValue()) != null && key.equals(value)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 构建key
     *
     * @param rcp
     */
    protected final String getNullKey(RedisCacheParam rcp) {
        // Key user with hash key 42 yields user:42; a blank hash key leaves just user.
        return NullHelp.nonBlank(rcp.hashKey) ? rcp.getKey() + ":" + rcp.hashKey : rcp.getKey();
    }

    protected final Object get(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        RedisTemplate<String, Object> template = service(rcp.db).template;
        Object response = null;

        // Precondition: the operation is a GetJco, otherwise this cast throws ClassCastException.
        switch ((GetJco) param.getOperate()) {
            case GET:
                response = template.opsForValue().get(rcp.getKey());
                break;
            case HGET:
                response = template.opsForHash().get(rcp.getKey(), rcp.hashKey);
                break;
            case LRANGE:
                // The range 0 to -1 returns the whole list.
                response = template.opsForList().range(rcp.getKey(), 0, -1);
                break;
            case SMEMBERS:
                response = template.opsForSet().members(rcp.getKey());
                break;
            default:
                break;
        }

        return response;

    }

    /**
     * 不匹配<br>
     * 缓存key存在的情况下的对应逻辑
     *
     * @param param
     */
    protected boolean notMatch(CacheParam param) {
        // Returns false here; the method is not final, so a subclass can supply its own rule.
        return false;
    }

    protected final long ttlMillis(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        RedisService service = service(rcp.db);

        // param.getKey() is the same key as rcp.getKey(); the database comes from rcp.db.
        return service.ttlMills(param.getKey());
    }

    /**
     * 刷新过期时间
     *
     * @param param
     */
    protected final void refresh(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        RedisTemplate<String, Object> template = service(rcp.db).template;

        // Applies the request's own time and unit, resetting the key's remaining lifetime.
        template.expire(rcp.getKey(), rcp.getTime(), rcp.getUnit());
    }

    /**
     * 设置可能为null缓存<br>
     * 用于击穿预防 <br>
     * 
     * 仅当没有时才会设置
     * 
     * @param param
     */
    protected final boolean setPossibleNull(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        RedisTemplate<String, Object> template = service(rcp.db).template;

        // HSETNX semantics: true only when this call created the field, so a concurrent second
        // caller gets false; the stored 0 is only a placeholder.
        return template.opsForHash().putIfAbsent(HASH_POSSIBLE_CACHE, getNullKey(rcp), 0);

    }

    /**
     * 标记空缓存
     *
     * @param param
     */
    protected final void setNull(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        // The score is the current time in milliseconds, which isNull compares against its pruning
        // cutoff.
        service(rcp.db).template.opsForZSet().add(ZSET_NULL_CACHE, getNullKey(rcp), System.currentTimeMillis());
    }

    /**
     * 移除可能为空缓存
     *
     * @param param
     */
    protected final void removePossibleNull(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        // Removes only this key's field from the hash, leaving other keys' markers in place.
        service(rcp.db).template.opsForHash().delete(HASH_POSSIBLE_CACHE, getNullKey(rcp));
    }

    @SuppressWarnings("unchecked")
    protected final void after(CacheParam param, Object response) {
        if (isGet(param)) {
            // 空值不进入
            if (NullHelp.isEmpty(response)) {
                return;
            }
            RedisCacheParam rcp = (RedisCacheParam) param;
            RedisTemplate<String, Object> template = service(rcp.db).template;

            switch ((GetJco) rcp.getOperate()) {
                case GET:
                    template.opsForValue().set(rcp.getKey(), response);
                    break;
                case HGET:
                    template.opsForHash().put(rcp.getKey(), rcp.hashKey, response);
                    break;
                case LRANGE:
                    // The old list is deleted first so the push replaces rather than appends;
                    // rightPushAll keeps the collection's order.
                    template.delete(rcp.getKey());
                    template.opsForList().rightPushAll(rcp.getKey(), (Collection<Object>) response);
                    break;
                // Delete then add likewise replaces the whole set; the collection is turned into
                // an array because add takes varargs.
                case SMEMBERS:
                    // 移除
                    template.delete(rcp.getKey());
                    // 添加
                    template.opsForSet().add(rcp.getKey(), ((Collection<Object>) response).parallelStream().toArray(Object[]::new));
                    break;
                default:
                    // An unknown get operation also skips the expiry step.
                    return;
            }

            // time <= 0 时不会过期
            if (rcp.getTime() > 0) {
                // The expiry is set after the write, since a plain SET clears any earlier TTL on
                // the key.
                template.expire(rcp.getKey(), rcp.getTime(), rcp.getUnit());
            }
        } else {
            RedisCacheParam rcp = (RedisCacheParam) param;
            int delaySeconds = delaySeconds();
            // The default of 6 takes this branch, so a delete normally becomes a 6-second expiry
            // instead of an immediate removal.
            if (delaySeconds >= 2) {
                RedisService service = service(rcp.db);
                RedisTemplate<String, Object> template = service.template;

                // The expiry covers the whole key even for a hash-field delete, because the hash
                // key is not consulted on this path.
                template.expire(rcp.getKey(), delaySeconds, TimeUnit.SECONDS);
                if (NullHelp.nonEmpty(rcp.getKeys())) {
                    // Each non-blank pattern in keys is resolved through scanKeys with argument
                    // 10, and every matched key gets the same delayed expiry.
                    Arrays.stream(rcp.getKeys()).filter(NullHelp::nonBlank).map(regex -> service.scanKeys(regex, 10)).filter(NullHelp::nonEmpty).flatMap(Collection::stream)
                            .forEach(key -> {
                                template.expire(key, delaySeconds, TimeUnit.SECONDS);
                            });
                }
            } else {
                // Below 2 seconds the removal happens immediately.
                delete(rcp);
            }
        }
    }

    private void delete(RedisCacheParam rcp) {
        RedisTemplate<String, Object> template = service(rcp.db).template;

        // Reached only for non-get operations, which this cast requires to be DelJco.
        switch ((DelJco) rcp.getOperate()) {
            case DEL:
                template.delete(rcp.getKey());
                break;
            case HDEL:
                template.opsForHash().delete(rcp.getKey(), rcp.hashKey);
                break;
            default:
                // An unrecognised delete operation also returns before the pattern-based deletion.
                return;
        }

        if (NullHelp.nonEmpty(rcp.getKeys())) {
            // Pattern keys are deleted only after the main key or field, and only when the
            // operation is DEL or HDEL.
            service(rcp.db).delByRegex(rcp.getKeys());
        }
    }

    /**
     * Set once in the constructor to the default database's service.
     */
    protected final RedisService service;

    /**
     * Sorted set whose members are null keys and whose scores are the millisecond times they were
     * marked; it lives in the request's database.
     */
    private final static String ZSET_NULL_CACHE = "ZSET_NULL_CACHE";

    /**
     * Hash whose fields are null keys, each holding the placeholder 0 written by setPossibleNull.
     */
    private final static String HASH_POSSIBLE_CACHE = "HASH_POSSIBLE_CACHE";
}
