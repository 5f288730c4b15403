/*
 * Adds nothing to APITest and only inherits its static main.
 */
package com.lorsavia.framework.fusion.persistent.cluster.test;

public class MigratingAPITest extends APITest {
}
