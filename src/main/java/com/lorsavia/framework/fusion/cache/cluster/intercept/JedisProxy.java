package com.lorsavia.framework.fusion.cache.cluster.intercept;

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

import org.apache.commons.lang.ArrayUtils;

import redis.clients.jedis.Jedis;

public class JedisProxy implements MethodInterceptor {

    private final static ILog slowlogger = LogFactory.getLog("redisSlowLogLogger");
    private static final ILog statlogger = LogFactory.getLog("redisOprStatLogger");

    private static final ILog errorlogger = LogFactory.getLog(JedisProxy.class);


    /**
     * get method invoke time and put in local map
     * statInfo format:statKey,invokeTimes,avgInvokeTime
     * default time interval: 10-seconds,60 seconds
     *
     * method invoke time greater than slowTime, then print slow log */
    private static long slowTime = 30;

    static {
        // One shared daemon scheduler for the class; it starts at class load and is never shut
        // down, so it must not keep the JVM alive.
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true).build());
        // Every 60 seconds, starting after 10, logs each stat and removes it, so each line covers
        // one interval.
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
        },10,60,TimeUnit.SECONDS);
    }

    /**
     * key:statKey : cache-host:port-getMethod(arg1:ar2)
     */
    private static Map<String, StatInfo> stasticMap = new ConcurrentHashMap<String, StatInfo>();

    /**
     * redis client
     */
    private Jedis jedis;

    /**
     * the target jedis object's host
     */
    private String host;

    /**
     * the target jedis object's port
     */
    private Integer port;

    /**
     * the target jedis object's timeout
     */
    private Integer timeout;


    public Jedis createProxyInstance(Jedis jedis, String host, Integer port, Integer timeout) {
        this.jedis = jedis;
        this.port = port;
        this.host = host;
        this.timeout = timeout;
        // 这里实际生成的是一个代理子类的实例
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(jedis.getClass());
        enhancer.setCallback(this);
        Class[] argTypes = new Class[]{String.class, int.class, int.class};
        Object[] argValues = new Object[]{host, port, timeout};
        // The proxy subclass runs Jedis's own constructor with host, port, timeout, but calls are
        // forwarded to the wrapped jedis, not to the proxy's own connection.
        return (Jedis) enhancer.create(argTypes, argValues);
    }

    @Override
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {

        long startTime = System.currentTimeMillis();

        String statKey = getStatKey(method, args);

        int result = 0;
        try {
            // finalize on the proxy is dropped so GC of the proxy does not act on the shared
            // target.
            if (Modifier.isProtected(method.getModifiers()) && method.getName().equalsIgnoreCase("finalize")) {
                return null;
            } else
                return proxy.invoke(jedis, args);
        } catch (Throwable e) {
            // Failures on quit are logged at info, not error, because closing connections often
            // fails.
            if(method.getName().contains("quit")){
                errorlogger.info(statKey + " invoke failed! " + " args is " + ArrayUtils.toString(args), e);
            }else{
                errorlogger.error(statKey + " invoke failed! " + " args is " + ArrayUtils.toString(args), e);
            }
            result = 1;
            throw e;
        } finally {
            // Timing and stats are recorded in finally, so failed calls are counted too.
            double costTime = System.currentTimeMillis() - startTime;

            //record the operation statistics information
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

            // Slow log line: statKey, result (0 ok, 1 failed), cost in ms.
            if (costTime > slowTime) {
                slowlogger.info(statKey + "," + result + "," + costTime);
            }
        }
    }

    private String getStatKey(Method method, Object[] args) {
        StringBuffer sb = new StringBuffer();
        sb.append("cache-");
        sb.append(host);
        sb.append(":");
        sb.append(port);
        sb.append("-");
        sb.append(method.getName());
        sb.append("(");
        //get real invoke parameter class list info
        if (args != null && args.length > 0) {
            for (Object arg : args) {
                if (arg != null) {
                    // Only argument types are recorded, not values, so keys stay bounded, e.g.
                    // "cache-h:6379-get(String)". Null arguments are skipped.
                    sb.append(arg.getClass().getSimpleName());
                    sb.append(":");
                }
            }
            // Removes the trailing ':'; if every argument was null there is none and '(' stays.
            if (sb.charAt(sb.length() - 1) == ':') {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        sb.append(")");

        return sb.toString();
    }

    static class StatInfo {

        private String statKey;

        private Integer occurTime;

        private Double avgCostTime;

        public StatInfo(String statKey, Double avgCostTime) {
            this.statKey = statKey;
            this.avgCostTime = avgCostTime;
            this.occurTime = 1;
        }

        public void incrOccurTime() {
            this.occurTime += 1;
        }

        public void evenCostTime(double costTime) {
            // Running mean; incrOccurTime has already counted this sample, e.g. 10, 20, 40 gives
            // 15 then 23.33.
            this.avgCostTime = avgCostTime + (costTime - avgCostTime) / occurTime;
        }

        public String printStatInfo() {
            return statKey + "," + occurTime + "," + avgCostTime;
        }

        @Override
        public String toString() {
            return statKey + "," + occurTime + "," + avgCostTime;
        }
    }

    public static void setSlowTime(long slowTime) {
        JedisProxy.slowTime = slowTime;
    }
}
