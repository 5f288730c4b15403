package com.lorsavia.framework.fusion.persistent.cluster.zk;

/**
 * Callback fired when the slots-and-masters node of a cluster the listener is registered for
 * changes; ZKManager calls it outside ZooKeeper's event thread.
 */
public interface ZKListener {

    /**
     * 绑定的集群路由表信息发生变化，通知重新从zk获取最新的数据
     */
    public void routeTableChanged();

}
