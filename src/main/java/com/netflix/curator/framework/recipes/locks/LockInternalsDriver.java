/*
 * Extends LockInternalsSorter with two operations: a string transform that also takes a lock name,
 * and a check over child names, a node name and a lease limit that returns PredicateResults.
 */
package com.netflix.curator.framework.recipes.locks;

import com.netflix.curator.framework.CuratorFramework;

import java.util.List;

/**
 * Abstracts the operations for locking
 */
interface LockInternalsDriver extends LockInternalsSorter
{
    public String  fixForSorting(String str, String lockName);

    public PredicateResults   getsTheLock(CuratorFramework client, List<String> children, String sequenceNodeName, int maxLeases) throws Exception;
}
