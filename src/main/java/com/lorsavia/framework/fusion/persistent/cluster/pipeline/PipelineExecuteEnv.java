/*
 * Pairs a key with an executor of matching key type, plus a namespace and a value, and finds the
 * cluster slot for that key through the route held by the PersistentRedis. The constructor accepts
 * either a byte[] key with a BinaryPipelineExecutor or a String key with a StringPipelineExecutor,
 * and throws for any other mix. execute then routes whichever key was kept and stores the slot. A
 * static map shared by every instance holds one pipelined Jedis connection per host and port.
 */
package com.lorsavia.framework.fusion.persistent.cluster.pipeline;

import com.lorsavia.framework.fusion.persistent.cluster.PersistentRedis;
import com.lorsavia.framework.fusion.persistent.cluster.PersistentRedisClusterException;
import com.lorsavia.framework.fusion.persistent.cluster.ScriptManager;
import com.lorsavia.framework.fusion.persistent.cluster.route.Slot;

import java.net.InetAddress;
import java.util.HashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class PipelineExecuteEnv {
    /**
     * Executor for byte[] keys: execute gets a Pipeline and the key, while executeUpdateOnly gets
     * a Jedis connection, a ScriptManager and a script.
     */
    public interface BinaryPipelineExecutor {
        Object execute(Pipeline pl, byte[] bKey, Object param);
        Object executeUpdateOnly(Jedis jedis, ScriptManager sm, String script, Object param);
    }

    public interface StringPipelineExecutor {
        Object execute(Pipeline pl, String strKey, Object param);
        Object executeUpdateOnly(Jedis jedis, ScriptManager sm, String script, Object param);
    }

    private static HashMap<String, WorkingPipeline> pipelines = new HashMap<>();

    private PersistentRedis pr;
    private String nameSpace;
    private String strPhyKey;
    private byte[] binPhyKey;
    /**
     * Tells which pair the constructor filled: binKey and binExe when true, strKey and strExe when
     * false; the other pair stays null.
     */
    private boolean isBin;

    private byte[] binKey;
    private BinaryPipelineExecutor binExe;

    private String strKey;
    private StringPipelineExecutor strExe;

    private Object value;

    private Slot slot;

    /**
     * Key and executor must match as in CmdExecuteEnv: byte[] with BinaryPipelineExecutor, or
     * String with StringPipelineExecutor.
     */
    public PipelineExecuteEnv(PersistentRedis pr, Object executor, String nameSpace, Object key, Object value)
            throws PersistentRedisClusterException {
        this.pr = pr;
        this.nameSpace = nameSpace;
        this.value = value;
        // The key type and the executor type must agree; a null key, or a String key with a
        // BinaryPipelineExecutor, ends in the exception.
        if ((key instanceof byte[]) && (executor instanceof BinaryPipelineExecutor)) {
            this.isBin = true;
            this.binKey = (byte[]) key;
            this.binExe = (BinaryPipelineExecutor) executor;
        } else if ((key instanceof String) && (executor instanceof StringPipelineExecutor)) {
            this.isBin = false;
            this.strKey = (String) key;
            this.strExe = (StringPipelineExecutor) executor;
        } else {
            throw new PersistentRedisClusterException("Can not execute command: cmd = " + executor + ", key = " + key);
        }
    }

    /**
     * Lookup and creation happen under one lock, so concurrent callers for the same host and port
     * share one connection; entries are never removed here.
     */
    private static Pipeline getPipeline(InetAddress ip, int port) {
        String key = ip.getHostAddress();
        key = key + ":" + port;
        WorkingPipeline wpl = null;
        synchronized (pipelines) {
            wpl = pipelines.get(key);
            if (wpl == null) {
                Jedis jedis = new Jedis(ip.getHostAddress(), port);
                Pipeline pl = jedis.pipelined();
                wpl = new WorkingPipeline(pl, jedis);

                pipelines.put(key, wpl);
            }
        }

        return wpl.getPipeline();
    }

    public void execute() throws PersistentRedisClusterException {
        Slot slot = null;
        if (isBin) {
            slot = pr.getRoute().route(binKey);
        } else {
            slot = pr.getRoute().route(strKey);
        }

        if (slot != null) {
            // The field changes only when routing succeeds; a failed route leaves its earlier
            // value.
            this.slot = slot;
        } else {
            throw new PersistentRedisClusterException("PipelineExecuteEnv route failed, "
                + "isBin = " + isBin + ", new String(binKey) = " + (binKey == null ? null : new String(binKey))
                + ", strKey = " + strKey);
        }

    }
}
