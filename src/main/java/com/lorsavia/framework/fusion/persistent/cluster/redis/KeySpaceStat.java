/*
 * Parses a Redis INFO "Keyspace" section, one line per database such as
 * "db0:keys=5,expires=1,avg_ttl=0", appending each value to one of three lists. List position
 * therefore follows line order, not the database number.
 */
package com.lorsavia.framework.fusion.persistent.cluster.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class KeySpaceStat {
    private List<Long> keys = new ArrayList<Long>();
    private List<Long> expires = new ArrayList<Long>();
    private List<Long> avgTTL = new ArrayList<Long>();

    private KeySpaceStat() {

    }

    /**
     * Positions past the end yield 0; a negative index throws.
     */
    public long getKey(int index) {
        if (index < keys.size()) {
            return keys.get(index);
        } else {
            return 0;
        }
    }

    public long getKeyInTotal() {
        long count = 0;
        for(Long no : keys) {
            count += no;
        }
        return count;
    }

    public static KeySpaceStat parse(String section) {
        KeySpaceStat result = new KeySpaceStat();
        Scanner scanner = new Scanner(section);
        while (scanner.hasNext()) {
            String ln = scanner.nextLine();
            // Drops everything up to the first colon. A header such as "# Keyspace" has no colon,
            // so indexOf gives -1 and the whole line is kept; it has no "=" pairs, so it adds
            // nothing.
            ln = ln.substring(ln.indexOf(":") + 1);
            String[] parts = ln.split(",");
            for (String part : parts) {
                String[] pair = part.split("=");
                if (pair.length == 2) {
                    switch (pair[0]) {
                        case "keys":
                            result.keys.add(Long.valueOf(pair[1]));
                            break;
                        case "expires":
                            result.expires.add(Long.valueOf(pair[1]));
                            break;
                        case "avg_ttl":
                            result.avgTTL.add(Long.valueOf(pair[1]));
                            break;
                    }
                }
            }
        }
        scanner.close();
        return result;
    }
}
