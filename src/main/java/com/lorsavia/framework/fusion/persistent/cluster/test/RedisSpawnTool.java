/*
 * Starts procNum redis-server processes on consecutive ports beginning at startPort, one after
 * another. Each is run with 100M maxmemory and 32768 databases.
 */
package com.lorsavia.framework.fusion.persistent.cluster.test;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RedisSpawnTool {
  private int startPort;
  private int procNum;

  private RedisSpawnTool(int startPort, int procNum) {
    this.startPort = startPort;
    this.procNum = procNum;
  }

  public void execute() {
    try {
      for (int i = startPort; i < procNum+startPort; i++) {
        List<String> cmdLine = new ArrayList<>();
        cmdLine.add("redis-server");
        cmdLine.add("--port");
        cmdLine.add(i+"");
        cmdLine.add("--maxmemory");
        cmdLine.add("100M");
        cmdLine.add("--databases");
        // 32768 databases equals RouteTable.SLOTS_NUM, so one server can hold a database for every
        // slot.
        cmdLine.add("32768");

        Process process = new ProcessBuilder(cmdLine).start();

        System.out.println("[CMDLINE]" + cmdLine);

        InputStream is = process.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line = null;
        // Echoes the server output until a ready line appears, so the next server starts only
        // after this one accepts connections. If the process exits first, readLine returns null
        // and the loop moves on.
        while ( (line = br.readLine()) != null) {
          System.out.println(line);
          if (line.contains("The server is now ready to accept connections on port") || line.contains("Ready to accept connections")) {
            br.close();
            isr.close();
            is.close();
            break;
          }
        }
        br.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void main(String[] args) {
    // The arguments are the first port and the number of servers; for example, 7000 and 3 starts
    // ports 7000 to 7002.
    RedisSpawnTool tool = new RedisSpawnTool(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
    tool.execute();
  }
}
