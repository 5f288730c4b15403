/*
 * Parses a Redis INFO "Replication" section into the node's role, its replication offsets, the
 * master-link fields a replica reports, and one ReplicationSlave entry per connected replica.
 * parseReplicationSection makes two passes over the text. The first is a line scan of name:value
 * pairs. The second runs once per the connected_slaves count and does a substring search of the
 * raw text for that replica's line and its fields. Fields whose lines are absent keep their zero
 * or null defaults.
 */
package com.lorsavia.framework.fusion.persistent.cluster.redis;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class ReplicationLink {
    /**
     * One connected replica; parseReplicationSection fills ip, port, state and offset from its
     * "slaveN:" line.
     */
    public static class ReplicationSlave {
        private InetAddress ip;
        private int port;
        private String state;
        private long offset;
        private long lag;

        protected ReplicationSlave() {

        }
    }

    private InetAddress ip;
    private int port;
    /**
     * False only for role "master"; any other role value sets it true.
     */
    private boolean isSlave;

    /**
     * Filled from master_repl_offset, which the line scan reads for any role.
     */
    private long masterReplOffset;
    private List<ReplicationSlave> slaves = new ArrayList<ReplicationSlave>();

    // 以下字段属于“从”才会有的上报
    private InetAddress masterHost;
    private int masterPort;
    private String masterLinkStatus;
    private int masterLastIOSecondsAgo;
    private String masterSyncInProgress;

    private long slaveReplOffset;
    private int slavePriority;
    private String slaveReadOnly;
    private long masterSyncLeftBytes;
    private int masterSyncLastIOSecondsAgo;
    private int masterLinkDownSinceSeconds;

    private ReplicationLink() {

    }

    /**
     * Sets only the role; every other field keeps its default until assigned.
     */
    public ReplicationLink(boolean isSlave) {
        this();
        this.isSlave = isSlave;
    }

    public static ReplicationLink parseReplicationSection(String section) throws Exception {
        ReplicationLink result = new ReplicationLink();
        Scanner scanner = new Scanner(section);
        int connectedSlaves = 0;
        while (scanner.hasNext()) {
            String ln = scanner.nextLine();
            if (ln.contains(":")) {
                String[] parts = ln.split(":");
                // Only lines with exactly one colon are read, so a value holding colons, such as
                // an IPv6 master_host, is skipped and its field keeps its default.
                if (parts.length == 2) {
                    switch (parts[0]) {
                        case "role":
                            if ("master".equals(parts[1])) {
                                result.isSlave = false;
                            } else {
                                result.isSlave = true;
                            }
                            break;
                        case "connected_slaves":
                            connectedSlaves = Integer.parseInt(parts[1]);
                            break;
                        case "master_host":
                            // getByName takes a literal address or resolves a host name, and
                            // throws out of this method if it cannot.
                            result.masterHost = InetAddress.getByName(parts[1]);
                            break;
                        case "master_port":
                            result.masterPort = Integer.parseInt(parts[1]);
                            break;
                        case "master_link_status":
                            result.masterLinkStatus = parts[1];
                            break;
                        case "master_last_io_seconds_ago":
                            result.masterLastIOSecondsAgo = Integer.parseInt(parts[1]);
                            break;
                        case "master_link_down_since_seconds":
                            result.masterLinkDownSinceSeconds = Integer.parseInt(parts[1]);
                            break;
                        case "master_repl_offset":
                            result.masterReplOffset = Long.parseLong(parts[1]);
                            break;
                        case "master_sync_in_progress":
                            result.masterSyncInProgress = parts[1];
                            break;
                        case "slave_priority":
                            result.slavePriority = Integer.parseInt(parts[1]);
                            break;
                        case "slave_read_only":
                            result.slaveReadOnly = parts[1];
                            break;
                        case "master_sync_left_bytes":
                            result.masterSyncLeftBytes = Long.parseLong(parts[1]);
                            break;
                        case "master_sync_last_io_seconds_ago":
                            result.masterSyncLastIOSecondsAgo = Integer.parseInt(parts[1]);
                            break;
                        case "slave_repl_offset":
                            result.slaveReplOffset = Long.parseLong(parts[1]);
                            break;
                    }
                }
            }
        }
        scanner.close();

        if (connectedSlaves > 0) {
            for (int i = 0; i < connectedSlaves; i++) {
                ReplicationSlave rs = new ReplicationSlave();
                int index = section.indexOf("slave" + i);
                // A replica whose marker is not found is skipped, so slaves can end up shorter
                // than connected_slaves.
                if (index >= 0) {
                    int index1 = section.indexOf("ip=", index);
                    int index2 = section.indexOf(",", index1);
                    rs.ip = InetAddress.getByName(section.substring(index1 + "ip=".length(), index2));

                    index1 = section.indexOf("port=", index);
                    index2 = section.indexOf(",", index1);
                    rs.port = Integer.parseInt(section.substring(index1 + "port=".length(), index2));

                    index1 = section.indexOf("state=", index);
                    index2 = section.indexOf(",", index1);
                    rs.state = section.substring(index1 + "state=".length(), index2);

                    index1 = section.indexOf("offset=", index);
                    index2 = section.indexOf(",", index1);
                    rs.offset = Long.parseLong(section.substring(index1 + "offset=".length(), index2));

                    result.slaves.add(rs);
                }
            }
        }

        return result;
    }

    public boolean isSlave() {
        return isSlave;
    }

    public InetAddress getMasterHost() {
        return masterHost;
    }

    public int getMasterPort() {
        return masterPort;
    }

    public String getMasterLinkStatus() {
        return masterLinkStatus;
    }

    public int getMasterLastIOSecondsAgo() {
        return masterLastIOSecondsAgo;
    }

    /**
     * Stays 0 unless the reply carried master_link_down_since_seconds.
     */
    public int getMasterLinkDownSinceSeconds() {
        return masterLinkDownSinceSeconds;
    }

    public long getMasterReplOffset() {
        return masterReplOffset;
    }

    /**
     * Kept as raw text from the reply, like masterLinkStatus and slaveReadOnly.
     */
    public String getMasterSyncInProgress() {
        return masterSyncInProgress;
    }

    public int getSlavePriority() {
        return slavePriority;
    }

    public String getSlaveReadOnly() {
        return slaveReadOnly;
    }

    public long getMasterSyncLeftBytes() {
        return masterSyncLeftBytes;
    }

    /**
     * Stays 0 unless the reply carried master_sync_last_io_seconds_ago.
     */
    public int getMasterSyncLastIOSecondsAgo() {
        return masterSyncLastIOSecondsAgo;
    }

}
