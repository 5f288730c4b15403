/*
 * Checked exception that ZKLock.verifyIfHeld throws once the ZooKeeper connection has gone LOST.
 */
package com.lorsavia.framework.fusion.persistent.cluster.zk;

public class ZKLockLostException extends Exception {

    public ZKLockLostException(String msg) {
        super(msg);
    }

}
