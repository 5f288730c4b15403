/*
 * Declares an empty class with no members.
 */
package com.lorsavia.framework.fusion.persistent.cluster.test;

public class ContrastTest {
}
