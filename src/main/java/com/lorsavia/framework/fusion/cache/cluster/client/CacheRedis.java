package com.lorsavia.framework.fusion.cache.cluster.client;

import com.lorsavia.framework.fusion.cache.cluster.Config;
import com.lorsavia.framework.fusion.cache.cluster.monitor.Monitor;
import com.lorsavia.framework.fusion.cache.cluster.zk.CuratorException;
import com.lorsavia.framework.fusion.cache.cluster.zk.Instance;
import com.lorsavia.framework.fusion.cache.cluster.zk.Slot;
import com.lorsavia.framework.fusion.cache.cluster.zk.ZKListener;
import com.lorsavia.framework.fusion.cache.cluster.zk.ZKLockLostException;
import com.lorsavia.framework.fusion.cache.cluster.zk.ZKReadLock;
import com.lorsavia.framework.fusion.cache.cluster.zk.ZKService;
import com.lorsavia.framework.log.ILog;
import com.lorsavia.framework.log.LogFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.zookeeper.KeeperException;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.OlapCommands;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.util.Pool;

import zc.log.LoggerDev;

public class CacheRedis implements ZKListener {
    private static final ILog logger = LogFactory.getLog(CacheRedis.class);
    private static final long SYNC_WAIT = 10 * 1000;

    /**
     * Lua compare-and-set run via EVALSHA with KEYS[1] as the physical key. ARGV holds the
     * accepted current values followed by the new value as its last element, so n = #ARGV-1 of
     * them are compared. On the first match the key is set to the new value. It returns {'T',
     * newValue}, or {'F', currentValue} when nothing matched. Example: ARGV = {"a","b","c"} means
     * the value is set to "c" only if it is now "a" or "b". With only the new value in ARGV, n is
     * 0, so it never succeeds and only reports the current value.
     */
    private static final String CAS_CMD = "local v=redis.call('get',KEYS[1]);local r=v;local n=#ARGV-1;local tb=ARGV[#ARGV];local succ='F';for i=1, n do if(v==ARGV[i]) then redis.call('set',KEYS[1],tb); r=tb; succ='T' break;end end;return {succ,r}";
    
    /**
     * Lua script that stores ARGV[1] and returns ARGV[1] minus the old value. INCRBY 0 reads the
     * old value as an integer and treats a missing key as 0. It also makes the script fail when
     * the old value is not an integer. Example: old value 7 and ARGV[1] = 10 return 3 and leave
     * the key at 10. On a missing key the same call returns 10.
     */
    private static final String SUBS_CMD = "local v=redis.call('incrby',KEYS[1],0);local r=ARGV[1]-v;redis.call('set',KEYS[1],ARGV[1]);return r;";

    /**
     * Shutdown order: stop heartbeats first, then stop accepting batch tasks, then close the Redis
     * pools. After a fixed wait of SYNC_WAIT (10 s), which is as long as a batch call can wait,
     * the ZooKeeper client is closed. The ZooKeeper field is nulled, so this object cannot be used
     * or destroyed again afterwards.
     */
    public void destory() throws InterruptedException {
        // Monitor and thread pool are null when init() failed; the ZooKeeper client still closes.
        if (monitor != null) monitor.stopMonitor();
        // shutdown() lets queued tasks run, but they then meet the connection pools being
        // destroyed.
        if (threadPool != null) threadPool.shutdown();
        RedisConnectionPools.destroy();
        // Fixed 10 s pause, matching the longest wait of the batch methods, before ZooKeeper goes
        // away.
        Thread.sleep(SYNC_WAIT);
        zk.destory();
        zk = null;
    }
    
    //listener for routeable changed
    @Override
    public void routeTableChanged() {
        // The rebuild runs on a new thread so the ZooKeeper notification thread is not blocked
        // while the lock is held and the lists are read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Mark stale before taking the monitor. Each notification whose thread is still
                // waiting on the monitor when a rebuild finishes will see false and skip its own
                // rebuild, so queued notifications fold into one reload.
                routeTabStale.set(true);
                // Only one rebuild runs at a time within this client. The AtomicBoolean doubles as
                // the monitor.
                synchronized (routeTabStale) {
                    if (routeTabStale.get()) {
                        // The cluster read lock keeps instances and slots consistent with each
                        // other while both lists are read.
                        ZKReadLock rLock = zk.getReadLock(clusterName);
                        try {
                            rLock.acquire();
                            List<Instance> instances = zk.getInstances(clusterName);
                            List<Slot> slots = zk.getSlots(clusterName);
                            // Readers switch to the new table in one reference assignment. Calls
                            // already routing keep using the old table.
                            routeTable = rebuildRouteTable(instances, slots);
                            LoggerDev.log("Route table refreshed, time: " + System.currentTimeMillis() + ", inst no: "
                                    + instances.size());
                            // Left true on failure, so a later notification still finds the table
                            // stale and retries the rebuild.
                            routeTabStale.set(false);
                        } catch (Exception e) {
                            LoggerDev.logException(e);
                        } finally {
                            try {
                                // Release failures are only logged. The rebuilt table, if any,
                                // stays in use.
                                rLock.release();
                            } catch (ZKLockLostException e) {
                                LoggerDev.logException(e);
                            }
                        }
                    }
                }
            }
        }).start();
    }

    // fields about client
    private ZKService zk = null;
    private String clusterName;
    private UUID id;
    /**
     * True whenever the routing table may not match ZooKeeper. It starts true and is cleared only
     * after a successful rebuild.
     */
    private final AtomicBoolean routeTabStale;
    /**
     * Root of a binary tree of non-overlapping slot ranges, replaced as a whole on each rebuild.
     * It stays null until init() succeeds, so any command called before that throws inside its try
     * and returns null.
     */
    private volatile RouteEntry routeTable;
    /**
     * Created in init(). Batch methods called before init() fail on it and return null.
     */
    private ExecutorService threadPool;
    
    private Monitor monitor;
    /**
     * Pool sizes are read when each Redis pool is opened. Changing them with the setters only
     * affects pools opened afterwards.
     */
    private int maxActive = Config.REDIS_MAX_ACTIVE;
    private int maxIdle = Config.REDIS_MAX_IDLE;
    /**
     * Timeout in milliseconds, used both as connection and socket timeout for every Redis pool and
     * passed to each route entry.
     */
    private long timeout = Config.REDIS_TIMEOUT;
    /**
     * Heartbeat interval handed to the Monitor in init(). Changing it later has no effect on a
     * running monitor.
     */
    private long monitorInterval = Config.MONITOR_INTERVAL;

    /**
     * @category constructor
     * @param zkIPs
     *            The IP(s) of Zookeeper
     * @param zkPorts
     *            The port(s) of Zookeeper
     * @param clusterName
     *            The name of cluster
     */
    public CacheRedis(String[] zkIPs, int[] zkPorts, String clusterName) {
        zk = new ZKService(zkIPs, zkPorts);
        this.clusterName = clusterName;
        id = UUID.randomUUID();
        routeTable = null;
        monitor = null;
        routeTabStale = new AtomicBoolean(true);
    }

    /**
     * @category constructor
     * @param zkIPs
     *            The IP(s) of Zookeeper
     * @param zkPorts
     *            The port(s) of Zookeeper
     * @param clusterName
     *            The name of cluster
     * @param timeout
     *            The timeout of CacheRedis client
     */
    public CacheRedis(String[] zkIPs, int[] zkPorts, String clusterName, long timeout) {
        this(zkIPs, zkPorts, clusterName);
        this.timeout = timeout;
    }

    /**
     * @category constructor
     * @param zkIPs
     *            The IP(s) of Zookeeper
     * @param zkPorts
     *            The port(s) of Zookeeper
     * @param clusterName
     *            The name of cluster
     * @param timeout
     *            The timeout of CacheRedis client
     * @param monitorInterval
     *            The interval of heartbeat monitor
     */
    public CacheRedis(String[] zkIPs, int[] zkPorts, String clusterName, long timeout, long monitorInterval) {
        this(zkIPs, zkPorts, clusterName, timeout);
        this.monitorInterval = monitorInterval;
    }

    /**
     * @category constructor
     * @param connStr
     *            The connection string of Zookeeper
     * @param clusterName
     *            The name of cluster
     */
    public CacheRedis(String connStr, String clusterName) {
        zk = new ZKService(connStr);
        this.clusterName = clusterName;
        id = UUID.randomUUID();
        routeTable = null;
        monitor = null;
        routeTabStale = new AtomicBoolean(true);
    }

    /**
     * @category constructor
     * @param connStr
     *            The connection string of Zookeeper
     * @param clusterName
     *            The name of cluster
     * @param timeout
     *            The timeout of CacheRedis client
     */
    public CacheRedis(String connStr, String clusterName, long timeout) {
        this(connStr, clusterName);
        this.timeout = timeout;
    }

    /**
     * @category constructor
     * @param connStr
     *            The connection string of Zookeeper
     * @param clusterName
     *            The name of cluster
     * @param timeout
     *            The timeout of CacheRedis client
     * @param monitorInterval
     *            The interval of heartbeat monitor
     */
    public CacheRedis(String connStr, String clusterName, long timeout, long monitorInterval) {
        this(connStr, clusterName, timeout);
        this.monitorInterval = monitorInterval;
    }

    private long getMonitorInterval() {
        return this.monitorInterval;
    }

    private void setMonitorInterval(long monitorInterval) {
        this.monitorInterval = monitorInterval;
    }

    /**
     * Init std cluster.
     * 
     * @throws CacheRedisException
     *             Cache redis exception
     * @throws IOException
     *             IOException
     */
    public void init() throws CacheRedisException, IOException {
        zk.init();
        // Wait until Zookeeper client is connected, for at most 15 sec
        long connIssueed = System.currentTimeMillis();
        logger.info("Connection to Zookeeper is issued at " + connIssueed);
        List<String> allCacheClusterNames = null;
        // Polls about once a second for at most 15 s. The list of cluster names is the first
        // ZooKeeper read, so a successful read doubles as the connection check.
        while (allCacheClusterNames == null && System.currentTimeMillis() - connIssueed <= Config.ZK_CONNECT_TIMEOUT) {
            try {
                allCacheClusterNames = zk.getAllCacheClusterNames();
            } catch (CuratorException e) {
                // Failure is only raised from inside a failed attempt. If the loop instead runs
                // out of time, the list stays null and the cluster-not-found branch below throws.
                if (System.currentTimeMillis() - connIssueed > Config.ZK_CONNECT_TIMEOUT) {
                    throw new CacheRedisException("Wait for connecting to Zookeeper timeout", e);
                }
                try {
                    long sleep = 1000;
                    logger.info("Connection to Zookeeper is not connected at " + System.currentTimeMillis()
                            + ", wait " + sleep + " ms and to check again ...");
                    // Interruption of this sleep is swallowed and the loop keeps polling until the
                    // deadline.
                    Thread.sleep(sleep);
                } catch (Exception ee) {
                    // ignore and check again
                }
            }
        }
        // The cluster must already be registered in ZooKeeper. This client never creates it.
        if (allCacheClusterNames != null && allCacheClusterNames.contains(clusterName)) {
            // Register Zookeeper listener

            this.zk.regListener(this, this.clusterName);
            ZKReadLock rLock = this.zk.getReadLock(this.clusterName);
            try {
                rLock.acquire();
                List<Instance> instances = this.zk.getInstances(this.clusterName);
                List<Slot> slots = this.zk.getSlots(this.clusterName);
                routeTable = rebuildRouteTable(instances, slots);
                this.routeTabStale.set(false);
            } catch (KeeperException.NoNodeException e) {
                throw new CacheRedisException("NO CLUSTER FOUND: " + this.clusterName);
            } catch (Exception ee) {
                throw new CacheRedisException(ee);
            } finally {
                try {
                    // A lost lock on release fails init() even if the table was already built.
                    rLock.release();
                } catch (ZKLockLostException eee) {
                    throw new CacheRedisException(eee);
                }
            }

            this.monitor = new Monitor(this.clusterName, this.zk, this.id, this.monitorInterval);
            this.monitor.startMonitor();
            // Fixed 10 threads with a bounded queue of 100. When 10 tasks run and 100 wait, a new
            // task evicts the oldest queued one (DiscardOldestPolicy). No exception reaches the
            // batch caller. The evicted key simply gets no result, and the call then waits out its
            // full SYNC_WAIT.
            this.threadPool = new ThreadPoolExecutor(10, 10, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100),
                    Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardOldestPolicy());
        } else {
            throw new CacheRedisException("Cluster " + this.clusterName + " not found on zookeeper: " + this.zk.getConnStr());
        }
    }

    /**
     * get RouteEntry by given key
     * @key
     *       The key which need to route
     * @return RouteEntry
     *       routeEntry for given key
     */
    public RouteEntry route(String key) {
        // Lookup in the current table. Throws if init() has not completed, since the table is then
        // null.
        return this.routeTable.route(key);
    }

    protected void submitCommandInPool() {
    }


    /**
     * Timeout is used for both the connect and the read timeout.
     */
    protected Pool<Jedis> openJedisPool(String ip, int port) {
        return RedisConnectionPools.openJedisPool(ip, port, getMaxActive(), getMaxIdle(), timeout, timeout);
    }

    /**
     * Loads the compare-and-set script on one server and returns its SHA. Returns null when the
     * pool is null or no connection could be had. A connection failure is not thrown but returns
     * the broken connection to the pool. Other exceptions pass to the caller, with the connection
     * returned in the finally block.
     */
    protected String loadCASScript(Pool<Jedis> jedisPool) {
        String result = null;
        if (jedisPool != null) {

            Jedis jedis = null;
            boolean broken = false;
            try {
                jedis = jedisPool.getResource();
                if (jedis != null) {
                    result = jedis.scriptLoad(CAS_CMD);
                    // Returned as soon as it is done and nulled, so the finally block does not
                    // return it a second time.
                    jedisPool.returnResource(jedis);
                    jedis = null;
                }
            } catch (JedisConnectionException e) {
                if (jedis != null) {
                    jedisPool.returnBrokenResource(jedis);
                    jedis = null;
                }
                broken = true;
            } finally {
                if (jedis != null && !broken) {
                    jedisPool.returnResource(jedis);
                }
            }
        }
        return result;
    }
    
    /**
     * Loads the subtract script on a connection the caller owns. This method neither borrows nor
     * returns it. Null connection gives null.
     */
    protected String loadSubsScript(Jedis jedis) {
        String result = null;
        if (jedis != null) {
            result = jedis.scriptLoad(SUBS_CMD);
        }
        return result;
    }

    /**
     * get Client's id
     * @return UUID
     *       The UUID of Client instance
     */
    public UUID getID() {
        return this.id;
    }

    /**
     * get max active
     * @return maxActive
     *       The max active param
     */
    public int getMaxActive() {
        return this.maxActive;
    }

    /**
     * set max active
     * @param maxActive
     *       The value of new param set 
     */
    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    /**
     * get max idle
     * @return maxIdle
     *       The max idle param
     */
    public int getMaxIdle() {
        return this.maxIdle;
    }

    /**
     * set max idle
     * @param maxIdle
     *       The value of new param set 
     */
    public void setMaxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
    }

    /**
     * construct the route table
     * @param is
     *       List of Instance Object
     * @param ss
     *       List of Slot Object
     * @return RouteEntry
     *       RouteEntry of whole route table
     */
    private RouteEntry rebuildRouteTable(List<Instance> is, List<Slot> ss) throws CacheRedisException {
        RouteEntry result = null;
        long start = -1, end = -1;
        String redisID = null;
        for (int i = 0; i < ss.size(); i++) {
            start = ss.get(i).getStart();
            end = ss.get(i).getEnd();
            if (start > end) {
                throw new CacheRedisException("CORRUPTED SLOT: start should <= end, while " + "start = " + start
                        + ", end = " + end);
            }
            long version = ss.get(i).getVersion();
            if (version < 0) {
                throw new CacheRedisException("CORRUPTED SLOT: version no should >= 0, while version = " + version);
            }
            // Fetch IP & port for redis server is according to the instance ID
            redisID = ss.get(i).getInstanceID();
            String ip = null;
            int port = -1;
            // Linear search for the instance. If several instances share an ID, the first one
            // wins.
            for (int j = 0; j < is.size(); j++) {
                if (is.get(j).getID().equals(redisID)) {
                    ip = is.get(j).getIP();
                    port = is.get(j).getPort();
                    break;
                }
            }
            // Port -1 marks "not found". An instance that really reported port -1 would also count
            // as missing.
            if (ip != null && port != -1) {
                // A RouteEntry is built for every slot on every rebuild, with its version and the
                // timeout in force at that moment.
                RouteEntry entry = new RouteEntry(this, start, end, version, redisID, ip, port, timeout);
                result = insertRouteTable(result, entry);
            } else {
                throw new CacheRedisException(
                        "NO MATCHING REDIS FOR SLOT: slot record: " + "start = " + start + ", end = " + end
                                + ", InstanceID = " + redisID);
            }
        }
        if (result == null) {
            result = RouteEntry.emptyRouteTable();
        }
        return result;
    }

    /**
     * insert RouteEntry to RouteTable
     * @tab
     *       The given RouteEntry
     * @entry
     *       The RouteEntry which is inserted into given RouteEntry tab
     * @return RouteEntry
     *       RouteEntry new constructed
     */
    private RouteEntry insertRouteTable(RouteEntry tab, RouteEntry entry) throws CacheRedisException {
        if (tab == null) {
            return entry;
        }
        RouteEntry ptr = tab;
        while (true) {
            if (entry.getEnd() < ptr.getStart()) {
                if (ptr.getLow() == null) {
                    ptr.setLow(entry);
                    break;
                } else {
                    ptr = ptr.getLow();
                }
            } else if (entry.getStart() <= ptr.getEnd()) {
                throw new CacheRedisException("CONFLICT SLOTS: [" + ptr.getStart() + ", " + ptr.getEnd() + "] & " + "["
                        + entry.getStart() + "," + entry.getEnd() + "]");
            } else {
                if (ptr.getHigh() == null) {
                    ptr.setHigh(entry);
                    break;
                } else {
                    ptr = ptr.getHigh();
                }
            }
        }
        return tab;
    }

    // API implementation

    /**
     * set the key and value
     * @param namespace
     *        The namespace of given key
     * @param key
     *        The given key of command
     * @param value
     *        The given value of key
     * @return String
     *        String is OK if success, or it is null if key & value set failed
     */
    public String set(String namespace, String key, String value) {
        String result = null;
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    // The physical key includes the slot version. Data written under an older
                    // version of the same slot is not seen by this key.
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    result = jedis.set(phyKey.marshal(), value);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    // The finally block still runs, but sees the nulled connection and the broken
                    // flag, so nothing is returned to the pool twice.
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return result;
    }

    /**
     * set the key vaule and the expire time
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param value
     *      The expeted value of the given key
     * @param expireSeconds
     *      The expire time of given key, the unit is seconds
     * @resturn String
     *      String is OK if success.
     */
    public String set(String namespace, String key, String value, int expireSeconds) {
        String result = null;
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // SETEX sets value and expiry in one command. expireSeconds must be positive,
                    // or Redis rejects it and null is returned.
                    result = jedis.setex(phyKey.marshal(), expireSeconds, value);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return result;
    }

    /**
     * add some members to a set
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param value
     *      The expeted element of the given key set
     * @return Long
     *      The number of element inserted, if key value exist, the number is 0
     */
    public Long addToSet(String namespace, String key, String value) {
        // Single-member SADD. Returns 1 when the member is new and 0 when it was already present.
        Long result = null;
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    result = jedis.sadd(phyKey.marshal(), value);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return result;
    }

    /**
     * remove some members from a set
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param member
     *      The expeted element of the given key set, which need to remove
     * @return Long
     *      The number of element removed, if some element does not exist, it will not be removed
     */
    public Long removeFormSet(String namespace, String key, String member) {
        // Returns how many of the given members were actually removed.
        Long result = null;
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    result = jedis.srem(phyKey.marshal(), member);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return result;
    }

    /**
     * add some members to a set
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param value
     *      The expeted elements of the given key set
     * @return Long
     *      The number of element inserted, if key value exist, the number is 0
     */
    public Long addToSet(String namespace, String key, String... value) {
        // Variadic SADD, one round trip. An empty array is rejected by Redis, and null is
        // returned.
        Long result = null;
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    result = jedis.sadd(phyKey.marshal(), value);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return result;
    }

    /**
     * get number of set
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of set
     * @return Long
     *      The number of elements in the set
     */
    public Long getSetCount(String namespace, String key) {
        Long result = null;
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    result = jedis.scard(phyKey.marshal());
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return result;
    }

    /**
     * get all members of a set
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of set
     * @return Set<String>
     *      All the members set of the given key set
     */
    public Set<String> getSetMembers(String namespace, String key) {
        Set<String> result = null;
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    result = jedis.smembers(phyKey.marshal());
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return result;
    }

    /**
     * get a random member in a set
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of set
     * @return String
     *      One of the random member in the set
     */
    public String getRandomMember(String namespace, String key) {
        String result = null;
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    result = jedis.srandmember(phyKey.marshal());
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return result;
    }

    /**
     * scan a part part of set value
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of set
     * @param cursor
     *      The given cursor of set value
     * @param count
     *      The number of set values needs to be scanned
     * @reutrn ScanResult
     *      return the part of set values
     */
    public ScanResult<String> scanSet(String namespace, String key, String cursor, int count) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    ScanParams para = new ScanParams();
                    para.count(count);
                    return jedis.sscan(phyKey.marshal(), cursor, para);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * set one if the key does not exist
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param value
     *      The expected value of the given key
     * @return Boolean
     *      True if set the value of the given key successfully
     */
    public Boolean setIfNotExist(String namespace, String key, String value) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // Unboxes the Long reply. True only if the key did not exist before.
                    return (jedis.setnx(phyKey.marshal(), value) > 0);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * set one if the key does not exist, set expired time
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param value
     *      The expected value of the given key
     * @param expireMilliSeconds
     *      The expire time of given key, the unit is milliseconds
     * @return Boolean
     *      True if set the value of the given key successfully
     */
    public Boolean setIfAbsent(String namespace, String key, String value, int expireMilliSeconds) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // SET with NX and PX in one command, so creation and expiry cannot be
                    // separated. Redis answers OK when set and null when the key existed, and both
                    // are mapped to a Boolean here. The expiry is in milliseconds.
                    String result = jedis.set(phyKey.marshal(), value, "nx", "px", expireMilliSeconds);
                    if (result != null && result.equalsIgnoreCase("OK")) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * get the value of the given key
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @return String
     *      value of the given key
     */
    public String get(String namespace, String key) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.get(phyKey.marshal());
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * get the score of a set
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param value
     *      The given value of the given key
     * @return Double
     *      the score of the given value of the given key
     */
    public Double getSetScore(String namespace, String key, String value) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.zscore(phyKey.marshal(), value);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * add one element to a sorted set, using current timestamp as the score
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param value
     *      The given value of the given key, which needs to add in
     */
    public void addSortedSet(String namespace, String key, String value) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    jedis.zadd(phyKey.marshal(), System.currentTimeMillis(), value);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
    }

    /**
     * delete multiple keys
     * @cmd
     *  The MultiKeyCommand object, contains the param info for MultiKeyDelExecutor
     * @return MultiKeyCommand
     *      The response of the command
     */
    public MultiKeyCommand<Long> del(MultiKeyCommand<Long> cmd) {
        Object syn = new Object();
        try {
            // The monitor is held while submitting. Any task that notifies it must first acquire
            // it, which can only happen once wait() releases it, so a fast task cannot notify
            // before the wait starts.
            synchronized (syn) {
                for (int i = 0; i < cmd.getKeyNum(); i++) {
                    MultiKeyCommandExecutor impl = new MultiKeyDelExecutor(this, cmd, cmd.getNameSpace(i),
                            cmd.getKey(i), syn);
                    threadPool.execute(impl);
                }
                // Returns on notify or after 10 s, whichever comes first. It also may wake
                // spuriously, since there is no loop around it.
                syn.wait(CacheRedis.SYNC_WAIT);
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
            return null;
        }
        return cmd;
    }

    /**
     * try to set timeout for the key
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param seconds
     *      The timeout param. The unit is second.
     * @return Boolean
     *      Ture, it means set timeout is OK. False, the key is not exist. It means it cannot be OK to set timeout.
     */
    public Boolean expire(String namespace, String key, int seconds) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // True when a timeout was set. EXPIRE replies 0 when the key does not exist.
                    return (jedis.expire(phyKey.marshal(), seconds) > 0);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * try to set timeout for the key at unixTime
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param unixTime
     *      The timeout param at unixTime. 
     * @return Boolean
     *      Ture, it means set timeout is OK. False, the key is not exist. It means it cannot be OK to set timeout.
     */

    public Boolean expireAt(String namespace, String key, long unixTime) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // unixTime is in seconds since the epoch. True only when the key exists.
                    return (jedis.expireAt(phyKey.marshal(), unixTime) > 0);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * Set the given key with the given value.
     * Returns the old value.
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param value
     *      The value to set the given key
     * @reutrn String
     *      The old value of the key
     */
    public String getSet(String namespace, String key, String value) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // Null result means the key did not exist or the lookup failed. The two cases
                    // cannot be told apart.
                    return jedis.getSet(phyKey.marshal(), value);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * increase the value of the key by 1
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @return Long
     *      The increased value
     */
    public Long incr(String namespace, String key) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // A missing key counts as 0, so the first call returns 1. A value that is not
                    // an integer fails on the server and yields null.
                    return jedis.incr(phyKey.marshal());
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * increase the value of the key by the value of the integer
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param increment
     *      The increment number apply to the given key
     * @return Long
     *      The updated value of the key
     */
    public Long incrBy(String namespace, String key, int increment) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.incrBy(phyKey.marshal(), increment);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * increase the value of the key by the value of double
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param increment
     *      The increment number apply to the given key
     * 
     * @return Double
     *      The updated value of the key
     */
    public Double incrByFloat(String namespace, String key, double increment) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // Redis stores the result as a string. Repeated float increments may show
                    // rounding in the decimal form.
                    return jedis.incrByFloat(phyKey.marshal(), increment);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * decrease the value of the key by 1
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * 
     * @return Long
     *      The updated value of the key
     */
    public Long decr(String namespace, String key) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.decr(phyKey.marshal());
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * decrease the value of the key by the decrement number
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param decrement
     *      The number of decrement
     * 
     * @return Long
     *      The updated value of the key
     */
    public Long decrBy(String namespace, String key, int decrement) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.decrBy(phyKey.marshal(), decrement);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * set the field and value into a hash 
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param field
     *      The filed of this given key, which is place inside the hash
     * @param value
     *      The value of the field
     *
     * @return Long
     *      Whether it is successful to insert the field & value
     */
    public Long hset(String namespace, String key, String field, String value) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // HSET reply: 1 when the field is new, 0 when an existing field was
                    // overwritten.
                    return jedis.hset(phyKey.marshal(), field, value);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * set the field and value into a hash 
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param hash
     *      The field and value set of this given key, which are placed inside the hash
     *
     * @return String
     *      The result of the command
     */
    public String hmset(String namespace, String key, Map<String, String> hash) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.hmset(phyKey.marshal(), hash);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }
    
    /**
     * set the field and value into a hash if the field does not exist
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param field
     *      The filed of this given key, which is place inside the hash
     * @param value
     *      The value of the field
     *
     * @return Boolean
     *      Whether it is successful to insert the field & value
     */
    public Boolean hsetIfNotExists(String namespace, String key, String field, String value) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // True only when the field was absent and has now been set.
                    return (jedis.hsetnx(phyKey.marshal(), field, value) > 0);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * get the value of the field, which is in the hash
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param field
     *      The filed which needs to query
     * @return String
     *      The value of the field, for the given key
     */
    public String hget(String namespace, String key, String field) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.hget(phyKey.marshal(), field);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * get the values of the fields, which are in the hash
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param fields
     *      The fileds which need to query
     * @return List<String>
     *      The values of the fields, for the given key
     */
    public List<String> hgets(String namespace, String key, String... fields) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // One entry per requested field, in request order, with null for missing
                    // fields.
                    return jedis.hmget(phyKey.marshal(), fields);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * get the all the hash value on the given key
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @return Map<String, String>
     *      The hash field, value of the given key
     */
    public Map<String, String> hgetAll(String namespace, String key) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.hgetAll(phyKey.marshal());
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * Delete the field, which is in the hash of the given key
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param field
     *      The field, which is inside the hash, needs to be deleted
     */
    public void hdel(String namespace, String key, String field) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    jedis.hdel(phyKey.marshal(), field);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
    }
    

    /**
     * Delete the fields, which are in the hash of the given key
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param fields
     *      The fields, which are inside the hash, need to be deleted
     */
    public void hdel(String namespace, String key, String... fields) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // An empty fields array is rejected by Redis, and the error is only logged.
                    jedis.hdel(phyKey.marshal(), fields);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
    }

    /**
     * Get type of value, for given key
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     *
     * @return String
     *      The type of the value of hte given key, support string, list, set, zset and hash
     */
    public String type(String namespace, String key) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // Redis replies "none" for a missing key.
                    return jedis.type(phyKey.marshal());
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * Get the all field value on the hash
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     *
     * @return Set<String>
     *      All the hash field of the given key
     */
    public Set<String> hkeys(String namespace, String key) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.hkeys(phyKey.marshal());
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * Get the time of teh given key will be live at, the unit is second
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     *
     * @return Long
     *      Number of seconds the key lives
     */
    public Long ttl(String namespace, String key) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // Redis returns -2 for a missing key and -1 for a key without expiry.
                    return jedis.ttl(phyKey.marshal());
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * get amount of member in a sorted set, whose score located in [min, max]
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     *
     * @return Long
     *      The number of member
     */
    public Long zcount(String namespace, String key, double min, double max) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // min and max are inclusive bounds.
                    return jedis.zcount(phyKey.marshal(), min, max);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * add one member and score to a sorted set
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     *
     * @return Long
     *      Whether it is successful to add new member and score
     */
    public Long zadd(String namespace, String key, String member, double score) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // Jedis takes score before member, the reverse of this method's parameter
                    // order. Returns 1 for a new member and 0 when only the score changed.
                    return jedis.zadd(phyKey.marshal(), score, member);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }
    
    /**
     * add multiple members and values to a sorted set
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     *
     * @return Long
     *      Always null
     */
    
    public Long zadd(String namespace, String key, Map<String, Double> members) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // The reply count is dropped. This overload always returns null, success or
                    // not.
                    jedis.zadd(phyKey.marshal(), members);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * get member in a sorted set
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     *
     * @return Set<String>
     *      The set of member, whose order index located in start - end
     */
    public Set<String> zrange(String namespace, String key, long start, long end) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // start and end are inclusive ranks in ascending score order. Negative values
                    // count from the end, so -1 is the last member.
                    return jedis.zrange(phyKey.marshal(), start, end);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * get member in a sorted set and delete it
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param start
     *      The start index of member which needs to be got
     * @param end
     *      The end index of member which needs to be got
     *
     * @return Set<String>
     *      The set of member, whose order index located in start - end
     */
    public Set<String> zrangeAndDel(String namespace, String key, long start, long end) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // MULTI/EXEC makes the read and the delete atomic. DEL removes the whole key,
                    // including members outside start..end. exec() gives one reply per queued
                    // command, with the ZRANGE reply first.
                    Transaction tx = jedis.multi();
                    tx.zrange(phyKey.marshal(), start, end);
                    tx.del(phyKey.marshal());
                    List<Object> resultList = tx.exec();
                    return (Set<String>) resultList.get(0);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * delete members in a sorted set
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     *
     * @return Long
     *      The count of deleted member
     */
    public Long zrem(String namespace, String key, String... member) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);

                    return jedis.zrem(phyKey.marshal(), member);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;

    }

    /**
     * delete members in a sorted set by score
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     *
     * @return Long
     *      The count of deleted member
     */
    public Long zRemrangeByScore(String namespace, String key, double min, double max) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);

                    // min and max are inclusive. Returns how many members were removed.
                    return jedis.zremrangeByScore(phyKey.marshal(), min, max);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;

    }

    /**
     * get reverse sorted set's member
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     *
     * @return Set<String>
     *      The set of reversed member
     */
    public Set<String> zreverage(String namespace, String key, long start, long end) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // Same ranks as zrange, counted in descending score order.
                    return jedis.zrevrange(phyKey.marshal(), start, end);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * increase score for field in a hashset
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     *
     * @return Long
     *      The new score of member
     */
    public Long hincrBy(String namespace, String key, String member) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // Fixed increment of 1. A missing hash or field starts at 0.
                    return jedis.hincrBy(phyKey.marshal(), member, 1);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;

    }
    

    /**
     * change score for field in a hashset
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     *
     * @return Long
     *      The new score of member
     */
    public Long hincrBy(String namespace, String key, String member, int dlt) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // A negative dlt decrements.
                    return jedis.hincrBy(phyKey.marshal(), member, dlt);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;

    }

    /**
     * get count of sorted set
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     *
     * @return Long
     *      The count of sorted set
     */
    public Long zcard(String namespace, String key) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.zcard(phyKey.marshal());
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;

    }

    /**
     * remove members from a sorted set
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     *
     * @return Long
     *      the number of deleted member
     */
    public Long removeSortedSet(String namespace, String key, String... members) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.zrem(phyKey.marshal(), members);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * get length of the list
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     *
     * @return Long
     *      the length of list
     */
    public Long llen(String namespace, String key) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.llen(phyKey.marshal());
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * get member of list by order
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param start
     *      The start index
     * @param end
     *      The end index
     * @return List<String>
     *      The String List
     */
    public List<String> lrange(String namespace, String key, long start, long end) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.lrange(phyKey.marshal(), start, end);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }
    
    /**
     * Get and Del a member from the right side of the list
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @return String
     *      The string of member
     */
    
    public String rpop(String namespace, String key) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.rpop(phyKey.marshal());
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * Get and Del a member from the left side of the list
     *
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @return String
     *      The string of member
     */
    public String lpop(String namespace, String key) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.lpop(phyKey.marshal());
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * add one member to the list from the right side
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @param string 
     *      member which needs to put to the end of list
     * @return Long
     *      Total count of the list
     */

    public Long rpush(String namespace, String key, String string) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.rpush(phyKey.marshal(), string);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * add one member to the list from the left side
     * @param namespace
     *  The namespace of given key
     * @param key
     *  The given key of command
     * @param string 
     *  member which needs to put to the head of list
     * @return Long
     *  Total count of the list
     */
    
    public Long lpush(String namespace, String key, String string) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.lpush(phyKey.marshal(), string);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * judge whether inputted string in the set
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     *
     * @return Boolean
     *      True if the value is a member of the set
     */
    public Boolean isMember(String namespace,String key,String value){
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.sismember(phyKey.marshal(), value);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * add member in a list from the left side
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     *
     * @return Integer
     *      the number of values pushed
     */
    public Integer batchLpush(String namespace, String key, List<String> valueList){
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // All pushes go in one pipelined round trip. They are not atomic, and other
                    // clients may interleave between them. Each LPUSH prepends, so the values end
                    // up in reverse list order. Example: pushing [a, b, c] leaves the list as c,
                    // b, a. Returns the number of values sent, not the list length from Redis. An
                    // empty list sends nothing and returns 0.
                    Pipeline p = jedis.pipelined();
                    for(String value : valueList){
                        p.lpush(phyKey.marshal(), value);
                    }
                    p.sync();
                    return valueList.size();
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }
    
    /**
     * Runs a by-score range in descending order for many keys in parallel, with the same fan-out,
     * 10 s wait and partial-result rules as del(MultiKeyCommand).
     */
    public MultiKeyCommandWithParas<ZRangeByScoreParas, Set<String>> batchZRevrangeByScore( MultiKeyCommandWithParas<ZRangeByScoreParas, Set<String>> cmd){
        Object syn = new Object();
        try {
            synchronized (syn) {
                for (int i = 0; i < cmd.getKeyNum(); i++) {
                    MultiKeyZRangeByScoreExecutor impl = new MultiKeyZRangeByScoreExecutor(this, cmd,
                            cmd.getNameSpace(i), cmd.getKey(i), syn, MultiKeyZRangeByScoreExecutor.OrderingType.REVERANGE);
                    threadPool.execute(impl);
                }
                syn.wait(CacheRedis.SYNC_WAIT);
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
            return null;
        }
        return cmd;
    }
    
    /**
     * Same as above with ascending order.
     */
    public MultiKeyCommandWithParas<ZRangeByScoreParas, Set<String>> batchZRrangeByScore( MultiKeyCommandWithParas<ZRangeByScoreParas, Set<String>> cmd){
        Object syn = new Object();
        try {
            synchronized (syn) {
                for (int i = 0; i < cmd.getKeyNum(); i++) {
                    MultiKeyZRangeByScoreExecutor impl = new MultiKeyZRangeByScoreExecutor(this, cmd,
                            cmd.getNameSpace(i), cmd.getKey(i), syn, MultiKeyZRangeByScoreExecutor.OrderingType.RANGE);
                    threadPool.execute(impl);
                }
                syn.wait(CacheRedis.SYNC_WAIT);
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
            return null;
        }
        return cmd;
    }

    /**
     * get value of the given key
     * @param cmd
     *  The MultiKeyCommand object, each param represent a request to one instance of Redis
     * @return MultiKeyCommand<String>
     *  A MultiKeyCommand object contains  all the response
     */
    
    public MultiKeyCommand<String> gets(MultiKeyCommand<String> cmd) {
        // Parallel multi-key get, with the same fan-out, 10 s wait and partial-result rules as
        // del(MultiKeyCommand).
        Object syn = new Object();
        try {
            synchronized (syn) {
                for (int i = 0; i < cmd.getKeyNum(); i++) {
                    MultiKeyGetExecutor impl = new MultiKeyGetExecutor(this, cmd, cmd.getNameSpace(i),
                            cmd.getKey(i), syn);
                    threadPool.execute(impl);
                }
                syn.wait(CacheRedis.SYNC_WAIT);
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
            return null;
        }
        return cmd;
    }

    /**
     * set the value of given key
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command in bits
     * @param value
     *      The given value of the given key in bits            
     * @param seconds
     *      The expire time of given key, the unit is seconds
     * @return String
     *      OK if success
     */

    public String set(String namespace, byte[] key, byte[] value, int seconds) {
        try {
            // Byte keys route through the byte overload, and the physical key is written in its
            // serialized form, not the string form.
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // SETEX sets value and expiry in one command, as the String set does.
                    return jedis.setex(phyKey.serialize(), seconds, value);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * get the value of given key
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command in bits    
     * @return byte[]
     *      the value of the given key
     */
    public byte[] get(String namespace, byte[] key) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.get(phyKey.serialize());
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }
    
    /**
     * set timeout for the given key
     * @param namespace
     *  The namespace of given key
     * @param key
     *  The given key of command in bits
     * @param seconds 
     *  expired time
     * @return Boolean
     *  True, success
     */
    public Boolean expire(String namespace,byte[] key,int seconds) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // Compared with == 1, so false covers both a missing key and any other reply.
                    return (jedis.expire(phyKey.serialize(), seconds) == 1);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }


    
    /**
     * delete the value of the given key
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command in bits            
     * @return Long
     *      The number of deleted(0 or 1).
     */
    public Long del(String namespace,byte[] key){
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // Returns 1 when the key existed, 0 otherwise.
                    return jedis.del(phyKey.serialize());
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }
    
    /**
     * delete the value of the given key
     * @param namespace
     *      The namespace of given key
     * @param key
     *      The given key of command
     * @return Long
     *      The number of deleted(0 or 1)
     */
    public Long del(String namespace, String key) {
        try {
            RouteEntry entry = routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    return jedis.del(phyKey.marshal());
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }
    
    /**
     * Update the value, if the original value match one of the given original values
     * @param namespace
     *        The namespace of given key
     * @param key
     *        The given key of command
     * @param expectingOriginVals
     *        The original values, if one matches the current value, update succeed 
     * @param toBe
     *        The value which is expected to set for given key
     * @return CASResult<String>
     *         Whether the update succeeded, and the value of the key after the command
     */
    public CASResult<String> cas(String namespace, String key, Set<String> expectingOriginVals, String toBe) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // Capacity: the key plus each expected value plus the new value.
                    List<String> args = new ArrayList<String>(expectingOriginVals.size() + 2);
                    args.add(phyKey.marshal());
                    // Set iteration order does not matter, since the script only tests membership.
                    args.addAll(expectingOriginVals);
                    args.add(toBe);
                    // The connection is borrowed only after the arguments are built, so a failure
                    // while building them never holds a connection.
                    jedis = jedisPool.getResource();
                    List<String> response = (List<String>) (jedis.evalsha(entry.getCASKey(), 1,
                            args.toArray(new String[0])));
                    String succStr = response.get(0);
                    String val = response.get(1);
                    return new CASResult<String>(("T".equals(succStr)), val);
                } catch (JedisDataException e) {
                    // The connection is not flagged broken here, so the finally block returns it
                    // to the pool as healthy.
                    entry.reloadCASScript();
                    return null;
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * Do atomic substract update: set the key to minuend and return minuend minus the old value.
     * 
     * @param minuend
     *            The new value of the key.
     * @param namespace
     *            The namespace of given key
     * @param key
     *            Key.
     */
    public Long substractedAndSet(long minuend, String namespace, String key) {
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // The SHA is looked up through this same connection.
                    return (Long) (jedis.evalsha(entry.getSubsKey(jedis), 1, phyKey.marshal(),
                            String.valueOf(minuend)));
                } catch (JedisDataException e) {
                    // On a data error the script is reloaded through the same borrowed connection,
                    // which is then returned healthy. This call still returns null, and the caller
                    // must retry.
                    entry.reloadSubsScript(jedis);
                    return null;
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }


    /**
     * rpush
     * @param namespace
     *  The namespace of given key
     * @param key
     *  The given key of command in bits
     * @param members
     *  The given member in bits            
     * @return Long
     *  Total count of the list
     */
    public Long rpush(String namespace, byte[] key, byte[]... members){
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // Several members are appended in one command, in the order given.
                    return jedis.rpush(phyKey.serialize(), members);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }

    /**
     * get member of list by index
     * @param namespace
     *  The namespace of given key
     * @param key
     *  The given key of command in bits
     * @param index
     *  The index of the member in the list
     * @return byte[]
     *  The member at the given index
     */
     
    public byte[] lindex(String namespace, byte[] key, long index){
        try {
            RouteEntry entry = this.routeTable.route(key);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), namespace, key);
                    // Negative indexes count from the tail. Null when out of range.
                    return jedis.lindex(phyKey.serialize(), index);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                    return null;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
        }
        return null;
    }
    

    /**
     * set hash fields on multiple keys
     * @param cmd
     *  The MultiKeyCommandWithParas object, each param represent a request to one instance of Redis
     * @return MultiKeyCommandWithParas<Map<String, String>, Boolean>
     *  A MultiKeyCommandWithParas object contains  all the response
     */
    
    public MultiKeyCommandWithParas<Map<String, String>, Boolean> batchHsets(MultiKeyCommandWithParas<Map<String, String>, Boolean> cmd){
        // Parallel HMSET over many keys, with the same fan-out, 10 s wait and partial-result rules
        // as del(MultiKeyCommand).
        Object syn = new Object();
        try {
            synchronized (syn) {
                for (int i = 0; i < cmd.getKeyNum(); i++) {
                    MultiKeyHmsetExecutor impl = new MultiKeyHmsetExecutor(this, cmd, cmd.getNameSpace(i), cmd.getKey(i), syn);
                    threadPool.execute(impl);
                }
                syn.wait(CacheRedis.SYNC_WAIT);
            }
        } catch (Throwable t) {
            logger.warn("Cache redis exception catched: ", t);    
            return null;
        }
        return cmd;
    }


    /**
     * select operation, param dimension 
     * 
     * @param resultNamespace
     *            The result namespace of result of olapselect command
     * @param resultKey
     *            The resultKey of command, besides, this key determine which instance will treat the command
     * @param dSelect
     *            The dimension param, which applied to select the key list
     * @param filterExp
     *            The filter expression, which will make each dimension query satisfiable. This param can be empty, which means select everything
     * @param filterFieldLens
     *            The field length of each namespace, which concluded in filter expression
     * @return The calculation result, which is a json format str, it is a record array, and each record contains a hashField and all the factor value of that hash field
     *      Example:
     *          [{"f":"61693926",	"factor":[0,	33,	25,	0,	0,	0,	0,	0,	0,	0,	26,	50,	0,	8,	4,	0,	0,	0,	0,	-1,	0,	0]},{"f":"0",	"factor":[0,	130,	130,	0,	0,	0,	0,	0,	0,	0,	130,	65,	0,	0,	4,	0,	0,	0,	0,	0,	0,	-2]}] 
     * 
     */
    public String olapSelect(String resultNamespace, String resultKey, OLAPSelectDimensionParam dSelect, OLAPSelectFilterParam filterExp, Map<String, Integer> filterFieldLens) {
        String result = null;
        try {
            RouteEntry entry = this.routeTable.route(resultKey);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), resultNamespace, resultKey);
                    HashMap<String, Integer> lens = new HashMap<String, Integer>();
                    
                    Iterator<String> it = filterFieldLens.keySet().iterator();
                    while(it.hasNext()){
                        String namespace = it.next();
                        // Keys are rewritten to physical form so the server sees the same
                        // versioned names used for the data.
                        PhysicalKey phy = new PhysicalKey(entry.getVer(), namespace, resultKey);
                        lens.put(phy.marshal(), filterFieldLens.get(namespace));
                    }
                    
                    OlapCommands.FilterOpArg filterOpArg = null;
                    if(filterExp != null){
                        filterOpArg = filterExp.toFilterOpArg(resultKey, entry.getVer());
                    }
                    
                    result = ((OlapCommands) jedis).olapselect(phyKey.marshal(), dSelect.toDimensionOpArg(resultKey, entry.getVer()), 
                                       filterOpArg, lens);
                    
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.error("Cache redis exception catched: ", t);
        }
        return result;
    }
    
    /**
     * Calculate a factor on each dimension, this method can calculate multiple dimension and factor combination for one calculation.
     * 
     * @param factorOffsetListStoreNamespace
     *            The namespace of Factor Offset List Storing
     * @param factorOffsetListStoreKey
     *            Where the factor offset vector will be stored. The key place where result locate 
     * @param paras
     *            The param for calculate. One param represent a Dimension and Factor down to that dimension
     * @return
     *            The result of calculation, so many arrays of count result, each array is a one dimension factor down result with their hash fields
     *          e.g
     *             [
     *              [ 
     *                 [hash field]:[ [str type calculation value] * factor.length]
     *              ]
     *             ,   
     *               ...              
     *             ]
     *             
     *             [ [ 139249440: [7245]], [ : [2140], [ killcityid: [595 420 341 173 68 43 34 20 4 3 1]], [ assign_create_flag: [2600 1053 860]]], [ [ assign_create_flag: [860]]]] 
     * 
     */
    public List<List<Long>>  olapCount(String factorOffsetListStoreNamespace, String factorOffsetListStoreKey, OLAPCountParam... paras){
        List<List<Long>> result = null;
        try {
            RouteEntry entry = this.routeTable.route(factorOffsetListStoreKey);
            Pool<Jedis> jedisPool = null;
            Jedis jedis = null;
            if (entry != null && (jedisPool = entry.getJedisPool()) != null) {
                boolean broken = false;
                try {
                    jedis = jedisPool.getResource();
                    PhysicalKey phyKey = new PhysicalKey(entry.getVer(), factorOffsetListStoreNamespace, factorOffsetListStoreKey);
                    OlapCommands.OlapcountArg[] args = new OlapCommands.OlapcountArg[paras.length];
                    for(int i=0; i<paras.length; i++){
                        args[i] = paras[i].toOlapCountArg(factorOffsetListStoreKey, entry.getVer());
                    }
                    result = ((OlapCommands) jedis).olapcount(phyKey.marshal(), args);
                } catch (JedisConnectionException e) {
                    if (jedis != null) {
                        jedisPool.returnBrokenResource(jedis);
                        jedis = null;
                    }
                    broken = true;
                } finally {
                    if (jedis != null && !broken) {
                        jedisPool.returnResource(jedis);
                    }
                }
            }
        } catch (Throwable t) {
            logger.error("Cache redis exception catched: ", t);
        }
        return result;
    }

}
