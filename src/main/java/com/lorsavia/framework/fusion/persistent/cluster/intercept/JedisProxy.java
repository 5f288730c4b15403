package com.lorsavia.framework.fusion.persistent.cluster.intercept;

import com.lorsavia.framework.log.ILog;
import com.lorsavia.framework.log.LogFactory;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import redis.clients.jedis.Jedis;

/**
 * 拦截记录Jedis实例方法的CGLIB代理实现类
 */
public class JedisProxy implements MethodInterceptor {
    /** 慢日志 */
    private static final ILog slowlogger = LogFactory.getLog("redisSlowLogLogger");
    /** 统计日志 */
    private static final ILog statlogger = LogFactory.getLog("redisOprStatLogger");
    /** 错误日志 */
    private static final ILog errorlogger = LogFactory.getLog(JedisProxy.class);

    /**
     * 慢查询的阀值，慢日志打印出口
     * 单位:毫秒 (ms)
     * 默认值30ms
     */
    private static long slowTime = 30;

    /** 用于存储统计信息的map */
    private static Map<String, StatInfo> stasticMap = new ConcurrentHashMap<String, StatInfo>();

    /** 与当前实例代理对应的真实的Jedis实例 */
    private Jedis jedis;

    /** Redis服务端IP */
    private String host;
    /** Redis服务端Port */
    private Integer port;
    /** Redis连接超时时间 */
    private Integer timeout;

    static {

        // One shared thread for the whole class: every 60 seconds after a 10 second start it logs
        // each key's stats and removes the entry, so each line covers one interval. A daemon thread,
        // so it does not keep the JVM alive.
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true).build());
        scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                Iterator<Map.Entry<String, StatInfo>> iterator = stasticMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, StatInfo> entry = iterator.next();
                    // Removed before it is logged; a call that ends after this starts the next
                    // interval's entry.
                    StatInfo statInfo = stasticMap.remove(entry.getKey());
                    statlogger.info(statInfo);
                }
            }
        }, 10, 60, TimeUnit.SECONDS);
    }

    /**
     * 根据Jedis实例与相关属性信息, 创建一个CGLib代理实例
     * 
     * @param jedis 与当前实例代理对应的真实的Jedis实例
     * @param host Redis服务端IP
     * @param port Redis服务端Port
     * @param timeout Redis连接超时时间
     * @return 代理后的Jedis实例
     */
    public Jedis createProxyInstance(Jedis jedis, String host, Integer port, Integer timeout) {
        this.jedis = jedis;
        this.port = port;
        this.host = host;
        this.timeout = timeout;
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(jedis.getClass());
        enhancer.setCallback(this);
        // The constructor arguments only build the proxy object; every intercepted call is
        // forwarded to the wrapped jedis field.
        return (Jedis) enhancer.create(new Class[] {String.class, int.class, int.class}, new Object[] {host, port,
                timeout});
    }

    @Override
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
        long startTime = System.currentTimeMillis();

        String statKey = getStatKey(method, args);
        int result = 0;

        try {
            // finalize is skipped so garbage collection of the proxy never reaches the real
            // connection.
            if (Modifier.isProtected(method.getModifiers()) && method.getName().equalsIgnoreCase("finalize")) {
                return null;
            }
            return proxy.invoke(jedis, args);

        } catch (Throwable e) {
            // The slow log writes 1 for a failed call and 0 otherwise.
            result = 1;

            throw e;
        } finally {
            // Timing is recorded in finally, so failed calls are counted too.
            double costTime = System.currentTimeMillis() - startTime;
            // compute is atomic per key: concurrent calls neither replace each other's StatInfo
            // nor update one that the reporter has already removed.
            stasticMap.compute(statKey, (key, statInfo) -> {
                if (statInfo == null) {
                    return new StatInfo(statKey, costTime);
                }
                statInfo.incrOccurTime();
                statInfo.evenCostTime(costTime);
                return statInfo;
            });

            if (costTime > slowTime) {
                slowlogger.info(new StringBuilder(statKey).append(",").append(result).append(",").append(costTime)
                        .toString());
            }
        }
    }

    /**
     * 生成统计key
     * key: cache-ip:port-methodName(simpleName:simpleName)
     * 
     * @param method 要调用方法的对象
     * @param args 传入参数列表
     * @return 该方法调用对应的key值
     */
    private String getStatKey(Method method, Object[] args) {
        StringBuffer sb = new StringBuffer();
        sb.append("cache-").append(host).append(":").append(port).append("-").append(method.getName()).append("(");
        if (args != null && args.length > 0) {
            for (Object arg : args) {
                if (arg != null) {
                    sb.append(arg.getClass().getSimpleName()).append(":");
                }
            }
            // Removes the trailing ':'; if every arg is null there is none, e.g. "get" with a null
            // arg gives "get()".
            if (sb.charAt(sb.length() - 1) == ':') {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        sb.append(")");
        return sb.toString();

    }

    /**
     * 设置慢查询时间
     * 
     * @param slowTime 慢查询时间
     */
    public static void setSlowTime(long slowTime) {
        JedisProxy.slowTime = slowTime;
    }

    /**
     * 计时统计相关的内部类
     * 
     */
    static class StatInfo {
        /** 统计的key */
        private String statKey;
        /** 该方法调用次数 */
        private Integer occurTime;
        /** 耗时的平均值 */
        private Double avgCostTime;

        /**
         * @param statKey 统计的key
         * @param avgCostTime 耗时的平均值
         */
        public StatInfo(String statKey, Double avgCostTime) {
            this.statKey = statKey;
            this.avgCostTime = avgCostTime;
            occurTime = 1;
        }

        public void incrOccurTime() {
            occurTime++;
        }

        public void evenCostTime(double costTime) {
            // Running mean; incrOccurTime has already counted this sample, e.g. 10, 20, 30 gives
            // 20.
            avgCostTime = avgCostTime + (costTime - avgCostTime) / occurTime;
        }

        public String printStatInfo() {
            return new StringBuilder(statKey).append(",").append(occurTime).append(",").append(avgCostTime).toString();
        }

        @Override
        public String toString() {
            // Same format as printStatInfo; this is what the stats logger prints:
            // key,count,average.
            return new StringBuilder(statKey).append(",").append(occurTime).append(",").append(avgCostTime).toString();
        }
    }

}
