/*
 * Static helpers that each open a fresh Jedis connection to one node, given as a raw IP byte array
 * and a port. Each helper runs a single command through operate and then closes the connection; no
 * connection is shared or pooled. The INFO helpers pass the section text to ClientsInfo,
 * KeySpaceStat, StatsInfo or ReplicationLink for parsing. info builds a flat name-to-value map of
 * the full reply.
 */
package com.lorsavia.framework.fusion.persistent.cluster.redis;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import redis.clients.jedis.Jedis;

public class RedisOperator {

    /**
     * The byte array must be 4 or 16 bytes for getByAddress, and getHostName may do a reverse DNS
     * lookup to get the host passed to Jedis. On success the finally block sends QUIT and closes.
     * On failure the catch tries QUIT, ignores its error, closes, and rethrows the original
     * exception.
     */
    private static Object operate(byte[] ip, int port, RedisOperation op) throws Exception {
        Object result = null;
        Jedis r = null;
        boolean broken = false;
        try{
            r = new Jedis(InetAddress.getByAddress(ip).getHostName(), port);
            if (r != null) {
                result = op.operate(r);
            }
        } catch (Exception e){
            if (r != null) {
                try {
                    r.quit();
                } catch (Exception qe) {
                    // a broken connection fails quit too; close still releases it
                }
                r.close();
            }
            // Tells the finally block that the catch already released the connection, so QUIT and
            // close do not run twice.
            broken = true;
            throw e;
        } finally{
            if((r != null) && !broken){
                r.quit();
                r.close();
            }
        }

        return result;
    }

    public static int getDatabaseNum(byte[] ip, int port) throws Exception {
        Object obj = operate(ip, port, new RedisOperation() {
            @Override
            public Object operate(Jedis jedis) {
                // CONFIG GET replies with name and value alternating, e.g. ["databases", "16"], so
                // index 1 holds the count 16; an empty reply makes get(1) throw.
                List<String> cfgs = jedis.configGet("databases");
                return new Integer(cfgs.get(1));
            }
        });

        return ((Integer)obj).intValue();
    }

    public static String flushAll(byte[] ip, int port) throws Exception {
        System.out.println();
        Object obj = operate(ip, port, new RedisOperation() {
            @Override
            public Object operate(Jedis jedis) {
                return jedis.flushAll();
            }
        });

        return (String)obj;
    }

    public static boolean ping(byte[] ip, int port) throws Exception {
        Object obj = operate(ip, port, new RedisOperation() {
            @Override
            public Object operate(Jedis jedis) {
                return jedis.ping();
            }
        });

        if (obj == null) {
            return false;
        } else {
            // True only for a reply of PONG in any letter case; a null reply gives false.
            return "pong".equalsIgnoreCase((String)obj);
        }
    }

    public static String slaveOfNoOne(byte[] ip, int port) throws Exception {
        Object obj = operate(ip, port, new RedisOperation() {
            @Override
            public Object operate(Jedis jedis) {
                return jedis.slaveofNoOne();
            }
        });

        return obj != null? (String)obj : null;
    }

    public static String slaveOf(byte[] ip, int port, final byte[] masterIP, final int masterPort) throws Exception {
        Object obj = operate(ip, port, new RedisOperation() {
            @Override
            public Object operate(Jedis jedis) throws Exception {
                // The master address is turned into text with getHostAddress, which does no name
                // lookup, unlike the node address in operate.
                return jedis.slaveof(InetAddress.getByAddress(masterIP).getHostAddress(), masterPort);
            }
        });

        return obj != null? (String)obj : null;
    }

    public static ReplicationLink infoReplication(byte[] ip, int port) throws Exception {
        Object obj = operate(ip, port, new RedisOperation() {
            @Override
            public Object operate(Jedis jedis) throws Exception {
                // A null reply is returned as null rather than parsed; the other INFO helpers do
                // the same.
                String resp = jedis.info("Replication");
                if (resp != null) {
                    return ReplicationLink.parseReplicationSection(resp);
                } else {
                    return null;
                }
            }
        });

        return obj != null? (ReplicationLink)obj : null;
    }

    public static KeySpaceStat infoKeyspace(byte[] ip, int port) throws Exception {
        Object obj = operate(ip, port, new RedisOperation() {
            @Override
            public Object operate(Jedis jedis) throws Exception {
                String resp = jedis.info("Keyspace");
                if (resp != null) {
                    return KeySpaceStat.parse(resp);
                } else {
                    return null;
                }
            }
        });

        return obj != null? (KeySpaceStat)obj : null;
    }

    public static ClientsInfo infoClients(byte[] ip, int port) throws Exception {
        Object obj = operate(ip, port, new RedisOperation() {
            @Override
            public Object operate(Jedis jedis) throws Exception {
                String resp = jedis.info("Clients");
                if (resp != null) {
                    return ClientsInfo.parse(resp);
                } else {
                    return null;
                }
            }
        });

        return obj != null? (ClientsInfo)obj : null;
    }

    public static StatsInfo infoStats(byte[] ip, int port) throws Exception {
        Object obj = operate(ip, port, new RedisOperation() {
            @Override
            public Object operate(Jedis jedis) throws Exception {
                String resp = jedis.info("Stats");
                if (resp != null) {
                    return StatsInfo.parse(resp);
                } else {
                    return null;
                }
            }
        });

        return obj != null? (StatsInfo)obj : null;
    }

    public static Map<String, String> info(byte[] ip, int port) throws Exception {
        Object obj = operate(ip, port, new RedisOperation() {
            @Override
            public Object operate(Jedis jedis) throws Exception {
                String resp = jedis.info();
                if (resp != null) {
                    Map<String, String> result = new HashMap<>();
                    Scanner s = new Scanner(resp);
                    while(s.hasNext()) {
                        String ln = s.nextLine();
                        // Section headers like "# Server" have no colon and are skipped. Lines
                        // whose value holds another colon split into more than two parts and are
                        // dropped too. Example: "uptime_in_seconds:3600" maps "uptime_in_seconds"
                        // to "3600".
                        if (ln.contains(":")) {
                            String[] parts = ln.split(":");
                            if (parts.length == 2) {
                                result.put(parts[0], parts[1]);
                            }
                        }
                    }

                    s.close();
                    return result;
                } else {
                    return null;
                }
            }
        });

        return obj != null? (Map<String, String>)obj : null;
    }

    /**
     * Prints this machine's address and host name as resolved by InetAddress.getLocalHost.
     */
    public static void main(String[] args) {
        try {
            System.out.println(InetAddress.getLocalHost().getHostAddress());
            System.out.println(InetAddress.getLocalHost().getHostName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
