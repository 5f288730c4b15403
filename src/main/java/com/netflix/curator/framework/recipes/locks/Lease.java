package com.netflix.curator.framework.recipes.locks;

import java.io.Closeable;
import java.io.IOException;

/**
 * 返回一个Lease到acquire
 */
public interface Lease extends Closeable
{
    /**
     * Close the lease
     *
     * @throws IOException errors
     */
    @Override
    public void     close() throws IOException;
}
