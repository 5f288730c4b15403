/*
 * Turns the text of a Redis INFO "Clients" section into four counters. parse reads the text line
 * by line, splits each line at the colon and stores the value when the name matches one of the
 * four fields. Unmatched lines are ignored, and fields whose lines are missing stay zero. The
 * setters let callers overwrite any value afterwards.
 */
package com.lorsavia.framework.fusion.persistent.cluster.redis;

import java.util.Scanner;

public class ClientsInfo {
    private int connectedClients;
    private long clientLongestOutputList;
    private long clientBiggestInputBuf;
    private int blockedClients;

    private ClientsInfo() {

    }

    private ClientsInfo(int connectedClients, long clientLongestOutputList,
                        long clientBiggestInputBuf, int blockedClients) {
        this.connectedClients = connectedClients;
        this.clientLongestOutputList = clientLongestOutputList;
        this.clientBiggestInputBuf = clientBiggestInputBuf;
        this.blockedClients = blockedClients;
    }

    public static ClientsInfo parse(String section) {
        ClientsInfo result = new ClientsInfo();
        Scanner scanner = new Scanner(section);
        // hasNext stops once only whitespace remains, so trailing blank lines end the loop; a
        // blank line in the middle yields an empty string with no colon and is skipped.
        while (scanner.hasNext()) {
            String ln = scanner.nextLine();
            if (ln.contains(":")) {
                // Example: "connected_clients:12" splits to ["connected_clients", "12"] and sets
                // connectedClients to 12. A matching name with nothing, or non-numeric text, after
                // the colon throws out of parse.
                String[] parts = ln.split(":");
                switch (parts[0]) {
                    case "connected_clients":
                        result.connectedClients = Integer.parseInt(parts[1]);
                        break;
                    case "client_longest_output_list":
                        result.clientLongestOutputList = Long.parseLong(parts[1]);
                        break;
                    case "client_biggest_input_buf":
                        result.clientBiggestInputBuf = Long.parseLong(parts[1]);
                        break;
                    case "blocked_clients":
                        result.blockedClients = Integer.parseInt(parts[1]);
                        break;
                }
            }
        }
        scanner.close();
        return result;
    }

    public int getConnectedClients() {
        return connectedClients;
    }

    public void setConnectedClients(int connectedClients) {
        this.connectedClients = connectedClients;
    }

    public long getClientLongestOutputList() {
        return clientLongestOutputList;
    }

    public void setClientLongestOutputList(long clientLongestOutputList) {
        this.clientLongestOutputList = clientLongestOutputList;
    }

    public long getClientBiggestInputBuf() {
        return clientBiggestInputBuf;
    }

    public void setClientBiggestInputBuf(long clientBiggestInputBuf) {
        this.clientBiggestInputBuf = clientBiggestInputBuf;
    }

    public int getBlockedClients() {
        return blockedClients;
    }

    public void setBlockedClients(int blockedClients) {
        this.blockedClients = blockedClients;
    }
}
