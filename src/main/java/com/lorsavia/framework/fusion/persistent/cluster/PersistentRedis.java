/*
 * Client for a Redis-backed storage cluster whose membership and route table are kept in
 * ZooKeeper. The constructors only build the ZooKeeper connection string, a ZKManager and a random
 * client id, so init() must run before any command. init() connects, checks that the cluster
 * exists, registers this object as a listener, loads the route table, publishes an ephemeral
 * client node and starts a ClusterMonitor. Each data method hands CmdExecuteEnv two callbacks:
 * execute runs the plain Redis command, and executeUpdateOnly runs a guarded variant that throws
 * NothingToUpdateButNopException when it answers "NOP". routeTableChanged replaces the shared
 * route field when ZooKeeper reports a change.
 */
package com.lorsavia.framework.fusion.persistent.cluster;

import com.lorsavia.framework.fusion.persistent.cluster.mgr.ClusterManager;
import com.lorsavia.framework.fusion.persistent.cluster.migrate.ClientInfo;
import com.lorsavia.framework.fusion.persistent.cluster.monitor.ClusterMonitor;
import com.lorsavia.framework.fusion.persistent.cluster.olap.OLAPCountParam;
import com.lorsavia.framework.fusion.persistent.cluster.olap.OLAPSelectDimensionParam;
import com.lorsavia.framework.fusion.persistent.cluster.olap.OLAPSelectFilterParam;
import com.lorsavia.framework.fusion.persistent.cluster.route.RedisConnectionPool;
import com.lorsavia.framework.fusion.persistent.cluster.route.RouteTable;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKListener;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKLock;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKLockProtectedTask;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKManager;
import com.lorsavia.framework.fusion.persistent.cluster.zk.ZKPathUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.OlapCommands;
import redis.clients.jedis.Pipeline;

/**
 * 基于ZK的持久化redis客户端
 */

public class PersistentRedis implements ZKListener {
	private static Logger logger = LoggerFactory.getLogger(PersistentRedis.class);
	
	/**
	 * Fixed placeholder argument for the del-if-exist scripts, which take one ARGV value even
	 * though delete needs none; NOTHING below is the String form.
	 */
	private static final byte [] NOTHING_BIN = "nothing".getBytes();
	private static final String NOTHING = "nothing";

	private String zkConnStr;
	private String clusterName;
	/**
	 * Used both as the route table download timeout and as the two pool timeouts in
	 * getRedisConnectionPool.
	 */
	private long timeoutMill = 2000L;
	/**
	 * Passed for all three sizing arguments of each per-instance connection pool.
	 */
	private int maxConnPerInst = 10;
	private ZKManager zkMan;
	private RouteTable route;
	private ClusterManager clusterManager;
	private ClusterMonitor monitor;
	/**
	 * Random per instance; it names this client's ephemeral ZooKeeper node and is sent in
	 * ClientInfo and to the monitor.
	 */
	private UUID id;
	
	/**
	 * Delegates first so the connection string, ZKManager and id are built, then overrides the
	 * 2000 ms and 10-connection defaults.
	 */
	public PersistentRedis(String zkConnStr, String clusterName, long timeoutMill, int maxConnPerInst) {
		this(zkConnStr, clusterName);
		this.timeoutMill = timeoutMill;
		this.maxConnPerInst = maxConnPerInst;
	}
	
	public PersistentRedis(String zkConnStr, String clusterName) {
		this.zkConnStr = zkConnStr;
		this.clusterName = clusterName;
		this.zkMan = new ZKManager(this.zkConnStr);
		this.id = UUID.randomUUID();
	}
	
	public PersistentRedis(String [] zkIPs, int [] zkPorts, String clusterName, long timeoutMill, int maxConnPerInst) {
		this(zkIPs, zkPorts, clusterName);
		this.timeoutMill = timeoutMill;
		this.maxConnPerInst = maxConnPerInst;
	}
	
	/**
	 * Joins the parallel arrays into "host:port,host:port"; for example ips {a, b} and ports {1,
	 * 2} give "a:1,b:2". zkIPs must be non-empty and zkPorts at least as long, or an index goes
	 * out of bounds.
	 */
	public PersistentRedis(String [] zkIPs, int [] zkPorts, String clusterName) {
		this.zkConnStr = "";
		for (int i = 0; i < zkIPs.length - 1; i++)
			this.zkConnStr += zkIPs[i] + ":" + zkPorts[i] + ",";
		this.zkConnStr += zkIPs[zkIPs.length - 1] + ":" + zkPorts[zkIPs.length - 1];
		this.clusterName = clusterName;
		this.zkMan = new ZKManager(this.zkConnStr);
		this.id = UUID.randomUUID();
	}
	
	/**
	 * Publishes this client under the cluster's client path; it reads clusterManager and route, so
	 * it runs only after init() has set both.
	 */
	private void regToZK() throws Exception {
		final String path = ZKPathUtil.clientPath(clusterName, id.toString());
		
		// The create runs under the cluster sync lock, and only while the cluster still exists
		// according to ClusterManager.
		zkMan.getLockEnv().run(clusterName, ZKPathUtil.clusterSyncPath(clusterName), new ZKLockProtectedTask(){
			@Override
			public Object execute(ZKLock lock, ZKManager zk) throws Exception {
				if (clusterManager.clusterExists(clusterName)) {
					try {
						// Any failure to create the ephemeral node makes the task return FALSE
						// instead of propagating.
						zkMan.createEphemeral(path);
					} catch (Exception e) {					
						return Boolean.FALSE;
					}
					return Boolean.TRUE;
				}
				return Boolean.FALSE;
			}});

		// Records the route table version this client currently uses, so callers must assign route
		// before calling; both init and routeTableChanged do.
		ClientInfo lc = new ClientInfo(clusterName, id, route.getVersion());
		try {
			zkMan.set(path, lc.toJSON().toJSONString().getBytes("UTF8"));
		} catch (UnsupportedEncodingException e) {
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Order matters: zkMan must be initialised before ClusterManager uses it, and route must be
	 * loaded before regToZK and the monitor start.
	 */
	public void init() throws Exception {
		this.zkMan.init();
		this.clusterManager = new ClusterManager(this.zkMan);
		List<String> clusters = this.clusterManager.listAllClusterNames();
		
		// An unknown cluster name fails here, before any listener, route or client node is set up.
		if (clusters.contains(clusterName)) {
			this.zkMan.regListener(this, clusterName);
			this.route = this.clusterManager.getClusterRouteTable(clusterName, timeoutMill);
			// A null route table stops init before the client node is published or the monitor
			// started.
			if (this.route == null)
				throw new PersistentRedisClusterException("Cluster route table is null");
			regToZK();
			monitor = new ClusterMonitor(id, this, clusterName, this.zkMan, this.clusterManager);
			monitor.start();
		} else
			throw new PersistentRedisClusterException("Persistent cluster " + this.clusterName + " not exist on zk " + this.zkConnStr);
	}
	
	/**
	 * Called on a ZooKeeper change notification; makes up to 10 download attempts with no pause
	 * between them, keeping the first non-null table and ignoring exceptions from each attempt.
	 */
	@Override
	public void routeTableChanged() {
		RouteTable newRouteTab = null;
		for (int i = 0; i < 10; i++) {
			try {
				newRouteTab = this.clusterManager.getClusterRouteTable(clusterName, this.timeoutMill);
				if (newRouteTab != null)
					break;
			} catch (Exception e) {}
		}
		
		try {
			// If all 10 attempts fail, the previous route table stays in use and only an error is
			// logged.
			if (newRouteTab != null) {
				// The new table is assigned before the monitor is told and before re-registration,
				// so regToZK publishes the new version.
				this.route = newRouteTab;
				monitor.routeTableChanged();
				regToZK();
			} else
				logger.error("ZK notification received, but failed to download route table, newRouteTab = " + newRouteTab);
		} catch (Exception e) {
			logger.error("ZK notification received, but failed to download route table", e);
		}
	}
	
	/**
	 * Pools are keyed by ip, port and db in RedisConnectionPool; any failure there is wrapped so
	 * callers see only PersistentRedisClusterException.
	 */
	public RedisConnectionPool getRedisConnectionPool(byte [] ip, int port, int db) throws PersistentRedisClusterException {
		try {
			return RedisConnectionPool.getRedisConnPool(ip, port, db, 
					maxConnPerInst, maxConnPerInst, maxConnPerInst, 
					timeoutMill, timeoutMill);
		} catch (Exception e) {
			throw new PersistentRedisClusterException(e);
		}
	}
	
	public RouteTable getRoute() {
		return this.route;
	}
	
	/**
	 * ZooKeeper is shut down first, then the monitor; both are null-checked, so this can be called
	 * even if init never completed.
	 */
	public void destory() {
		if (this.zkMan != null)
			this.zkMan.destory();
		if (this.monitor != null)
			this.monitor.destory();
	}
	
	/**
	 * Runs OLAPCOUNT on the node that owns the store key, building one OlapcountArg per parameter
	 * (zero parameters give an empty array); jedis must implement OlapCommands for the cast to
	 * work.
	 */
	public List<List<Long>> olapCount(final String factorOffsetListStoreNamespace, 
			final String factorOffsetListStoreKey,
			final OLAPCountParam... paras) throws PersistentRedisClusterException {
		Object result = new CmdExecuteEnv(this, new CmdExecuteEnv.StringCmdExecutor() {
			@Override
			public Object execute(Jedis jedis, String key, Object val) {
				OlapCommands.OlapcountArg [] args = new OlapCommands.OlapcountArg[paras.length];
				for (int i = 0; i < paras.length; i++)
					args[i] = paras[i].toOlapCountArg(factorOffsetListStoreKey);
				return ((OlapCommands) jedis).olapcount(key, args);
			}

			@Override
			public Object executeUpdateOnly(Jedis jedis, ScriptManager sm,
					String key, Object val) throws NothingToUpdateButNopException {
				try {
					OlapCommands.OlapcountArg [] args = new OlapCommands.OlapcountArg[paras.length];
					for (int i = 0; i < paras.length; i++)
						args[i] = paras[i].toOlapCountArg(factorOffsetListStoreKey);
					return ((OlapCommands) jedis).olapcount(key, args);
				} catch (Exception e) {
					// Any failure in the guarded path, including a failed cast, is reported as a
					// NOP.
					throw new NothingToUpdateButNopException();
				}
			}}, factorOffsetListStoreNamespace, factorOffsetListStoreKey, null).execute();

		// Anything other than a List, including null, is turned into an exception.
		if (result != null && (result instanceof List))
			return (List<List<Long>>)result;
		else
			throw new PersistentRedisClusterException("OLAPCOUNT failed, result = [" + result + "]");
	}
	
	/**
	 * Runs OLAPSELECT into the result key; filterFieldLens is keyed by namespace, and each entry
	 * is rewritten to the physical key of that namespace and resultKey before sending.
	 */
	public String olapSelect(final String resultNamespace, 
			final String resultKey,
			final OLAPSelectDimensionParam dSelect,
			final OLAPSelectFilterParam filterExp,
			final Map<String, Integer> filterFieldLens) throws PersistentRedisClusterException {
		
		Object result = new CmdExecuteEnv(this, new CmdExecuteEnv.StringCmdExecutor() {
			@Override
			public Object execute(Jedis jedis, String key, Object val) {
				HashMap<String, Integer> lens = new HashMap<String, Integer>();
				Iterator<String> nsit = filterFieldLens.keySet().iterator();
				while (nsit.hasNext()) {
					String ns = nsit.next();
					lens.put(PhysicalKey.strPhysicalKey(ns, resultKey), filterFieldLens.get(ns));
				}
				
				OlapCommands.FilterOpArg filterOpArg = null;
				// The filter is optional; a null filterExp sends a null FilterOpArg.
				if (filterExp != null)
					filterOpArg = filterExp.toFilterOpArg(resultKey);
				return ((OlapCommands) jedis).olapselect(key, dSelect.toDimensionOpArg(resultKey), filterOpArg, lens);
			}

			@Override
			public Object executeUpdateOnly(Jedis jedis, ScriptManager sm,
					String key, Object val) throws NothingToUpdateButNopException {
				String selectResult = null;
				try {
					HashMap<String, Integer> lens = new HashMap<String, Integer>();
					Iterator<String> nsit = filterFieldLens.keySet().iterator();
					while (nsit.hasNext()) {
						String ns = nsit.next();
						lens.put(PhysicalKey.strPhysicalKey(ns, resultKey), filterFieldLens.get(ns));
					}
					
					OlapCommands.FilterOpArg filterOpArg = null;
					if (filterExp != null)
						filterOpArg = filterExp.toFilterOpArg(resultKey);
					selectResult = ((OlapCommands) jedis).olapselect(key, dSelect.toDimensionOpArg(resultKey), filterOpArg, lens);
				} catch (Exception e) {
					throw new NothingToUpdateButNopException();
				}
					
				// The guarded path accepts only the reply "OK"; any other reply is reported as a
				// NOP.
				if (selectResult != null && selectResult.equals("OK"))
					return selectResult;

				throw new NothingToUpdateButNopException();
			}}, resultNamespace, resultKey, null).execute();
		
		if (result != null && (result instanceof String))
			return (String)result;
		else
			throw new PersistentRedisClusterException("OLAPSELECT fialed, result = [" + result + "]");
	}
	
	/**
	 * Sets the expiry only after a successful append and returns the expire result; a failed
	 * append returns false without touching the TTL.
	 */
	public boolean olapAppend(String nameSpace, String logicKey, byte [] value,
			int expireSec) throws PersistentRedisClusterException {
		
		if (this.olapAppend(nameSpace, logicKey, value)) {
			return this.expire(nameSpace, logicKey, expireSec);
		} else
			return false;
	}
	
	/**
	 * Appends to a value through the routed node; the guarded path uses the append-if-exist
	 * script, whose NOP reply may come back as bytes or as a String.
	 */
	public boolean olapAppend(String nameSpace, String logicKey, byte [] value) throws PersistentRedisClusterException {
		Object result = new CmdExecuteEnv(this, new CmdExecuteEnv.BinaryCmdExecutor() {

			@Override
			public Object executeUpdateOnly(Jedis jedis, ScriptManager sm,
					byte[] key, Object val)
					throws NothingToUpdateButNopException {
				Object ret = jedis.evalsha(sm.getOlapAppendIfExistScriptIDBinary(), 1, key, (byte[])val);
				if (ret != null) {
					if (ret instanceof byte[]) {
						if (new String((byte[])ret).equals("NOP"))
							throw new NothingToUpdateButNopException();
					} else if (ret instanceof String) {
						if (((String)ret).equals("NOP"))
							throw new NothingToUpdateButNopException();
					}
				}
				return ret;
			}

			@Override
			public Object execute(Jedis jedis, byte[] key, Object val) {
				return ((OlapCommands) jedis).olapappend(key, (byte[])val);
			}}, nameSpace, logicKey.getBytes(), value).execute();

		// Success means a non-null reply whose text, if it is bytes or a String, parses as a long:
		// "42" gives true, "ERR" gives false, and a reply of another type also gives true.
		if (result != null) {
			String str = null;
			if (result instanceof byte[])
				str = new String((byte []) result);
			else if (result instanceof String)
				str = (String)result;
			
			if (str != null) {
				try {
					Long.parseLong(str);
				} catch(Exception e) {
					return false;
				}
			}
			return true;
		} else
			return false;
	}
	
	/**
	 * Binary SET; the guarded path runs the set-if-exist script by SHA, which answers "NOP" when
	 * there is nothing to update.
	 */
	public boolean set(String namespace, byte [] logicKey, byte [] value) throws PersistentRedisClusterException {
		Object result = new CmdExecuteEnv(this, new CmdExecuteEnv.BinaryCmdExecutor() {

			@Override
			public Object execute(Jedis jedis, byte[] key, Object val) {
				return jedis.set(key, (byte[])val);
			}

			@Override
			public Object executeUpdateOnly(Jedis jedis, ScriptManager sm,
					byte[] key, Object val)
					throws NothingToUpdateButNopException {
				Object ret = jedis.evalsha(sm.getSetIfExistScriptIDBinary(), 1, key, (byte[])val);
				if (ret != null) {
					if (ret instanceof byte[]) {
						if (new String((byte[])ret).equals("NOP"))
							throw new NothingToUpdateButNopException();
					}
				}
				return ret;
			}}, namespace, logicKey, value).execute();
		
		// The update-only path answers the bytes of "OK".
		if (result != null)
			return "OK".equals(result instanceof byte[] ? new String((byte[])result) : result);
		else
			return false;
	}
	
	/**
	 * String SET; the NOP check compares the reply with equals, so only a String "NOP" matches.
	 */
	public boolean set(String namespace, String logicKey, String value) throws PersistentRedisClusterException {
		Object result = new CmdExecuteEnv(this, new CmdExecuteEnv.StringCmdExecutor() {

			@Override
			public Object executeUpdateOnly(Jedis jedis, ScriptManager sm,
					String key, Object val)
					throws NothingToUpdateButNopException {
				Object ret = jedis.evalsha(sm.getSetIfExistScriptID(), 1, key, (String)val);
				if (ret != null) {
					if (ret.equals("NOP"))
						throw new NothingToUpdateButNopException();
				}
				return ret;
			}

			@Override
			public Object execute(Jedis jedis, String key, Object val) {
				return jedis.set(key, (String)val);
			}}, namespace, logicKey, value).execute();
		
		// A plain SET answers "OK"; any other reply or null gives false.
		if (result != null)
			return result.equals("OK");
		else
			return false;
	}
	
	/**
	 * GET through the routed node; in the guarded path a missing key (null reply) is reported as a
	 * NOP, while the plain path returns null.
	 */
	public String get(String namespace, String logicKey) throws PersistentRedisClusterException {
		
		Object result = new CmdExecuteEnv(this, new CmdExecuteEnv.StringCmdExecutor() {

			@Override
			public Object executeUpdateOnly(Jedis jedis, ScriptManager sm,
					String key, Object val)
					throws NothingToUpdateButNopException {
				String ret = jedis.get(key);
				if (ret == null)
					throw new NothingToUpdateButNopException();
				return ret;
			}

			@Override
			public Object execute(Jedis jedis, String key, Object val) {
				return jedis.get(key);
			}}, namespace, logicKey, null).execute();
		
		if (result != null)
			return (String)result;
		else
			return null;
	}
	
	/**
	 * Binary GET with the same null-as-NOP rule in the guarded path.
	 */
	public byte [] get(String namespace, byte [] logicKey) throws PersistentRedisClusterException {
		Object result = new CmdExecuteEnv(this, new CmdExecuteEnv.BinaryCmdExecutor() {
			@Override
			public Object execute(Jedis jedis, byte[] key, Object val) {
				return jedis.get(key);
			}

			@Override
			public Object executeUpdateOnly(Jedis jedis, ScriptManager sm,
					byte[] key, Object val)
					throws NothingToUpdateButNopException {
				byte [] ret = jedis.get(key);
				if (ret == null)
					throw new NothingToUpdateButNopException();
				return ret;
			}}, namespace, logicKey, null).execute();

		if (result != null)
			return (byte [])result;
		else
			return null;
	}
	
	/**
	 * Returns the deleted-key count; the reply must be a Long, and null is turned into an
	 * exception.
	 */
	public long del(String namespace, byte [] logicKey) throws PersistentRedisClusterException {
		Object result = new CmdExecuteEnv(this, new CmdExecuteEnv.BinaryCmdExecutor() {
			@Override
			public Object executeUpdateOnly(Jedis jedis, ScriptManager sm,
					byte[] key, Object val)
					throws NothingToUpdateButNopException {
				Object ret = jedis.evalsha(sm.getDelIfExistScriptIDBinary(), 1, key, NOTHING_BIN);
				if (ret != null) {
					if (ret instanceof byte[]) {
						if (new String((byte[])ret).equals("NOP"))
							throw new NothingToUpdateButNopException();
					}
				}
				return ret;
			}

			@Override
			public Object execute(Jedis jedis, byte[] key, Object val) {
				return jedis.del(key);
			}}, namespace, logicKey, null).execute();

		if (result != null)
			return (Long)result;
		else
			throw new PersistentRedisClusterException("Cmd execute failed: del(" + logicKey + ") = " + result);
	}
	
	/**
	 * String DEL; the guarded path passes NOTHING only to satisfy the script's single argument.
	 */
	public long del(String namespace, String key) throws PersistentRedisClusterException {
		Object result = new CmdExecuteEnv(this, new CmdExecuteEnv.StringCmdExecutor() {

			@Override
			public Object executeUpdateOnly(Jedis jedis, ScriptManager sm,
					String key, Object val)
					throws NothingToUpdateButNopException {
				Object ret = jedis.evalsha(sm.getDelIfExistScriptID(), 1, key, NOTHING);
				if (ret != null) {
					if (ret.equals("NOP"))
						throw new NothingToUpdateButNopException();
				}
				return ret;
			}

			@Override
			public Object execute(Jedis jedis, String key, Object val) {
				return jedis.del(key);
			}}, namespace, key, null).execute();

		if (result != null)
			return (Long)result;
		else
			throw new PersistentRedisClusterException("Cmd execute failed: del(" + key + ") = " + result);
	}
	
	/**
	 * Queues EXPIRE on the given pipeline or, when pl is null, on a new pipeline from the routed
	 * connection; per Jedis pipelining the command is only sent when the pipeline is synced.
	 */
	public Pipeline expirePipeline(final Pipeline pl, final String namespace, final String key, final int seconds) 
			throws PersistentRedisClusterException {
		
		Object result = new CmdExecuteEnv(this, new CmdExecuteEnv.StringCmdExecutor() {

			@Override
			public Object executeUpdateOnly(Jedis jedis, ScriptManager sm,
					String key, Object val)
					throws NothingToUpdateButNopException {
				// The guarded path does nothing here and returns null.
				return null;
			}

			@Override
			public Object execute(Jedis jedis, String key, Object val) {
				Pipeline pipeline = pl;
				if (pipeline == null)
					pipeline = jedis.pipelined();
				pipeline.expire(key, (Integer)val);
				return pipeline;
			}}, namespace, key, new Integer(seconds)).execute();
		
		if (result != null && (result instanceof Pipeline))
			return (Pipeline)result;
		else
			throw new PersistentRedisClusterException("Cmd execute failed: expire(" + 
					key + ", " + seconds + ") = " + result);
	}
	
	/**
	 * Redis EXPIRE answers 1 when the timeout was set and 0 when the key does not exist, giving
	 * true and false; a null reply throws.
	 */
	public boolean expire(String namespace, String key, int seconds) throws PersistentRedisClusterException {
		Object result = new CmdExecuteEnv(this, new CmdExecuteEnv.StringCmdExecutor() {

			@Override
			public Object executeUpdateOnly(Jedis jedis, ScriptManager sm,
					String key, Object val)
					throws NothingToUpdateButNopException {
				return null;
			}

			@Override
			public Object execute(Jedis jedis, String key, Object val) {
				return jedis.expire(key, (Integer)val);
			}}, namespace, key, new Integer(seconds)).execute();
		
		if (result != null) {
			if (((Long)result).longValue() == 1L)
				return true;
			else
				return false;
		} else
			throw new PersistentRedisClusterException("Cmd execute failed: expire(" + 
					key + ", " + seconds + ") = " + result);
	}
	
	/**
	 * Binary form of expire with the same 1 means true rule.
	 */
	public boolean expire(String namespace, byte [] key, int seconds) throws PersistentRedisClusterException {
		Object result = new CmdExecuteEnv(this, new CmdExecuteEnv.BinaryCmdExecutor() {

			@Override
			public Object executeUpdateOnly(Jedis jedis, ScriptManager sm,
					byte[] key, Object val)
					throws NothingToUpdateButNopException {
				return null;
			}

			@Override
			public Object execute(Jedis jedis, byte[] key, Object val) {
				return jedis.expire(key, (Integer)val);
			}}, namespace, key, new Integer(seconds)).execute();
		
		if (result != null) {
			if (((Long)result).longValue() == 1L)
				return true;
			else
				return false;
		} else
			throw new PersistentRedisClusterException("Cmd execute failed: expire(" + 
					key + ", " + seconds + ") = " + result);
	}
	
	/**
	 * count is autoboxed to an Integer for the plain call; the guarded script receives it as text
	 * through toString.
	 */
	public List<String> srandmember(String namespace, String logicKey, int count) throws PersistentRedisClusterException {
		Object result = new CmdExecuteEnv(this, new CmdExecuteEnv.StringCmdExecutor() {

			@Override
			public Object executeUpdateOnly(Jedis jedis, ScriptManager sm,
					String key, Object val)
					throws NothingToUpdateButNopException {
				Object ret = jedis.evalsha(sm.getSrandmemIfExistScriptID(), 1, key, (val.toString()));
				if (ret != null) {
					if (ret instanceof String) {
						if (((String)ret).equals("NOP"))
							throw new NothingToUpdateButNopException();
					} else if (ret instanceof byte[]) {
						if (new String((byte[])ret).equals("NOP"))
							throw new NothingToUpdateButNopException();
					}
				}
				return ret;
			}

			@Override
			public Object execute(Jedis jedis, String key, Object val) {
				return jedis.srandmember(key, (Integer) val);
			}}, namespace, logicKey, count).execute();
				
		// The reply must be a List; null or any other type throws.
		if (result != null && (result instanceof List))
			return (List<String>) result;
		else
			throw new PersistentRedisClusterException("srandmember failed, result = [" + result + "]");
	}
	
	/**
	 * Pops a random member; per Redis SPOP a missing key or empty set answers null, which is
	 * returned as null, while a non-String reply throws.
	 */
	public String spop(String namespace, String logicKey) throws PersistentRedisClusterException {
		Object result = new CmdExecuteEnv(this, new CmdExecuteEnv.StringCmdExecutor() {

			@Override
			public Object executeUpdateOnly(Jedis jedis, ScriptManager sm,
					String key, Object val)
					throws NothingToUpdateButNopException {
				Object ret = jedis.evalsha(sm.getSpopIfExistScriptID(), 1, key);
				if (ret != null) {
					if (ret instanceof String) {
						if (((String)ret).equals("NOP"))
							throw new NothingToUpdateButNopException();
					} else if (ret instanceof byte[]) {
						if (new String((byte[])ret).equals("NOP"))
							throw new NothingToUpdateButNopException();
					}
				}
				return ret;
			}

			@Override
			public Object execute(Jedis jedis, String key, Object val) {
				return jedis.spop(key);
			}}, namespace, logicKey, null).execute();

		if (result == null)
			return null;
		else if (result instanceof String)
			return (String)result;
		else
			throw new PersistentRedisClusterException("spop failed, result = [" + result + "]");
	}
	
	/**
	 * Adds members through the routed node; the guarded script gets the key list and the members
	 * as its argument list.
	 */
	public boolean sadd(String namespace, String logicKey, String [] members) throws PersistentRedisClusterException {
		Object result = new CmdExecuteEnv(this, new CmdExecuteEnv.StringCmdExecutor() {

			@Override
			public Object executeUpdateOnly(Jedis jedis, ScriptManager sm,
					String key, Object val)
					throws NothingToUpdateButNopException {
				Object ret = jedis.evalsha(sm.getSaddIfExistScriptID(), Arrays.asList(key), Arrays.asList((String[])val));
				if (ret != null) {
					if (ret.equals("NOP"))
						throw new NothingToUpdateButNopException();
				}
				return ret;
			}

			@Override
			public Object execute(Jedis jedis, String key, Object val) {
				return jedis.sadd(key, (String[])val);
			}}, namespace, logicKey, members).execute();
			
		// Any Long reply counts as success, including 0 when every member was already present;
		// anything else returns false.
		if (result != null && (result instanceof Long))
			return true;
		else
			return false;
	}
}
