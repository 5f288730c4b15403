/*
 * Finds running redis-server processes by parsing the output of netstat -tulpn and can kill each
 * one with kill -9.
 */
package com.lorsavia.framework.fusion.persistent.cluster.test;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

public class RedisKillTools {

  public HashMap<Integer, Integer> listAllRedisProcess() throws Exception {
    HashMap<Integer, Integer> result = new HashMap<>();

    Process process = new ProcessBuilder("netstat", "-tulpn").start();

    InputStream is = process.getInputStream();
    InputStreamReader isr = new InputStreamReader(is);
    BufferedReader br = new BufferedReader(isr);
    String line = null;
    // Produces a map from port to pid; a server that listens on several lines gives the same port,
    // so only one entry is kept.
    while ((line = br.readLine()) != null) {
      if (line.contains("/redis-server")) {
        String[] parts = line.split(" ");
        int port = -1;
        int pid = -1;
        int index = -1;
        for (String part : parts) {
          // A token such as 1234/redis-server yields pid 1234 from the text before the slash.
          if ((index = part.indexOf("/redis-server")) > -1) {
            try {
              pid = Integer.parseInt(part.substring(0, index));
            } catch (Exception e) {}
          } else if (port == -1 && (index = part.lastIndexOf(":")) > -1) {
            try {
              port = Integer.parseInt(part.substring(index+1));
            } catch (Exception e) {}
          }

          if (port > -1 && pid > -1) {
            break;
          }
        }

        if (port > -1 && pid > -1) {
          result.put(port, pid);
        }
      }
    }
    br.close();
    process.waitFor();

    return result;
  }

  public int killAllRedisProcess() throws Exception {
    HashMap<Integer, Integer> list = listAllRedisProcess();

    Iterator<Integer> it = list.keySet().iterator();
    int count = 0;
    while (it.hasNext()) {
      int port = it.next();
      int pid = list.get(port);

      // Each kill is run and waited for in turn, with its output sent to this process's console.
      new ProcessBuilder("kill", "-9", pid+"").inheritIO().start().waitFor();
      count++;
    }

    return count;
  }

  public static void main(String[] args) {
    try {
      RedisKillTools tool = new RedisKillTools();
      // args[0] must be kill or list; with no arguments, the index error is caught and printed.
      if (args[0].equals("kill")) {
        System.out.println(tool.killAllRedisProcess() + " Redis Servers got killed.");
      } else if (args[0].equals("list")) {
        System.out.println("All Redis Servers(port = pid): " + tool.listAllRedisProcess() + ".");
      } else {
        System.out.println("Invalid parameter: kill or list?");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
