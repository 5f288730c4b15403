/*
 * Declares the one callback through which a routing-table change is delivered.
 */
package com.lorsavia.framework.fusion.cache.cluster.zk;

public interface ZKListener {

    /**
     * 绑定的集群路由表信息发生变化，通知重新从zk获取最新的数据
     */
    public void routeTableChanged();

}
