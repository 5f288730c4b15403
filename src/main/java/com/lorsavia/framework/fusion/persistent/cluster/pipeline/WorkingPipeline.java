package com.lorsavia.framework.fusion.persistent.cluster.pipeline;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * A pipeline together with the connection it was opened on.
 */
public class WorkingPipeline {
    private Pipeline pipeline;
    private Jedis jedis;

    /**
     * Stores both as given, without checking that the pipeline belongs to this connection.
     */
    public WorkingPipeline(Pipeline pipeline, Jedis jedis) {
        this.pipeline = pipeline;
        this.jedis = jedis;
    }

    public Pipeline getPipeline() {
        return pipeline;
    }
}
