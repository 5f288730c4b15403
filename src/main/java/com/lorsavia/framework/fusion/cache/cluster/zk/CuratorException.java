/*
 * A checked exception that carries either a message or a wrapped cause.
 */
package com.lorsavia.framework.fusion.cache.cluster.zk;

public class CuratorException extends Exception {

    public CuratorException(String msg) {
        super(msg);
    }

    public CuratorException(Exception e) {
        super(e);
    }

}
