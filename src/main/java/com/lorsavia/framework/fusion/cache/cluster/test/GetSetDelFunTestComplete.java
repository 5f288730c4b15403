/*
 * Runs random set, overwrite, two-key delete and read operations against a cache client, and keeps
 * an in-memory map of what each compound name should hold so that reads can be scored against it.
 * create and update write to the cache first and record the value only when the reply is "OK".
 * delete removes entries from the map and queues their compounds. retrieve either sweeps the whole
 * map or drains that queue. The operation methods are synchronized on the instance, so the map and
 * the queue change under one lock, and init must run before any of them because it creates both
 * collections.
 */
package com.lorsavia.framework.fusion.cache.cluster.test;

import com.lorsavia.framework.fusion.cache.cluster.client.CacheRedis;
import com.lorsavia.framework.fusion.cache.cluster.client.MultiKeyCommand;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

/**
 * 对比本地记录与缓存内容，校验set、get、del的正确性
 */
public class GetSetDelFunTestComplete extends FunTest {
    /**
     * Maps each compound name, built by doCompound from a namespace and a key, to the value last
     * confirmed written, so it holds the expected cache contents.
     */
    private HashMap<String, String> contrast;
    /**
     * Compounds sent in a del command and not yet checked; retrieve swaps the list out and expects
     * a cache miss for each entry.
     */
    private LinkedList<String> delSet;

    public GetSetDelFunTestComplete(String[] args) {
        super(args);
    }

    @Override
    public void init() throws Exception {
        // The base setup runs first; both collections stay null until this point.
        super.init();

        contrast = new HashMap<>();
        delSet = new LinkedList<>();
    }

    /**
     * Picks a random key from contrast, or null when it is empty.
     */
    private synchronized String randCompoundFromContrast() {
        String result = null;

        synchronized (contrast) {
            if (contrast.size() > 0) {
                // Range is 1 to size; with 10 entries, Math.random() of 0.37 gives ptr 4, which
                // returns the fourth key.
                int ptr = (int) (contrast.size() * Math.random()) + 1;
                Iterator<String> keys = contrast.keySet().iterator();
                // The iterator is advanced ptr times and the last key read is the pick, so each
                // pick costs time in proportion to the map size.
                while (ptr > 0 && keys.hasNext()) {
                    result = keys.next();
                    ptr--;
                }
            }
        }

        return result;
    }

    @Override
    public synchronized void create(CacheRedis cr) {
        // The namespace has 16 random characters and the key is a fresh UUID, so a new entry does
        // not overwrite a recorded one; the value length runs from 0 to 1023.
        final String namespace = generateRandomString(16);
        final String key = UUID.randomUUID().toString();
        final String value = generateRandomString((int) (Math.random() * 1024));

        String result = cr.set(namespace, key, value);

        // Only an "OK" reply records the pair and counts a create, so a failed set leaves no
        // expectation behind.
        if (result != null && result.equals("OK")) {
            contrast.put(doCompound(namespace, key), value);
            countCreate();
        }
    }

    @Override
    public synchronized void update(CacheRedis cr) {

        String compound = randCompoundFromContrast();
        if (compound != null) {

            String value = generateRandomString((int) (Math.random() * 1024));

            // Index 0 is the namespace and index 1 is the key, the order cr.set and cr.get take
            // them in.
            final String[] decompound = deCompound(compound);

            final String cacheResult = cr.set(decompound[0], decompound[1], value);
            if (cacheResult != null && cacheResult.equals("OK")) {// YEP, update to cache success
                countUpdate();

                // The map changes only after the cache confirms the write, so it never expects a
                // value the cache refused.
                contrast.put(compound, value);
            }

        }

    }

    @Override
    protected synchronized void delete(CacheRedis cr) {
        // The command deletes two entries. Each pick is removed from contrast before the next one,
        // so the same compound cannot be picked twice.
        String[] namespaces = new String[2];
        String[] keys = new String[2];
        for (int i = 0; i < keys.length; i++) {
            final String compound = randCompoundFromContrast();
            // If contrast runs dry partway, the loop returns without sending the command; a
            // compound already removed here is then dropped, not checked.
            if (compound == null)
                return;

            contrast.remove(compound);

            final String[] decompound = deCompound(compound);

            namespaces[i] = decompound[0];
            keys[i] = decompound[1];
        }

        // The parallel arrays pair namespaces[i] with keys[i].
        final MultiKeyCommand<Long> cmd = new MultiKeyCommand<>(namespaces, keys);
        cr.del(cmd);
        // Queued once the command is sent, so retrieve expects a miss even if del fails.
        delSet.add(doCompound(namespaces[0], keys[0]));
        delSet.add(doCompound(namespaces[1], keys[1]));

        // One delete is counted per command, which means once per two keys.
        countDel();

    }

    @Override
    public synchronized void retrieve(CacheRedis cr) {
        // A seed above 0.8 happens on about one call in five, and that call sweeps the whole map;
        // the other calls check pending deletions.
        double seed = Math.random();
        if (seed > 0.8) {
            Iterator<String> keys = contrast.keySet().iterator();
            while (keys.hasNext()) {
                String contrastResult = null;
                String cacheResult = null;

                final String compound = keys.next();

                final String[] decomp = deCompound(compound);

                contrastResult = contrast.get(compound);

                // The compound comes from the key set, so null here means a null value was stored;
                // such entries are skipped without counting a retrieval.
                if (contrastResult == null) {// content not prepared in contrast, ERROR
                    continue;
                }

                // get cache
                cacheResult = cr.get(decomp[0], decomp[1]);

                // Every cache read is counted before its outcome is scored.
                countRet();

                // verify
                if (cacheResult == null) {// miss
                    // After a miss the expected value is written back so that later sweeps can
                    // compare it again; the result of that set is not checked.
                    countMiss();

                    // sync contrast to cache
                    cr.set(decomp[0], decomp[1], contrastResult);
                } else {// hit cache
                    if (contrastResult.equals(cacheResult)) {// equal
                        countPass();
                    } else {// error
                        // The mismatched entry is counted as wrong, and the expected value then
                        // overwrites it in the cache.
                        countWrong();

                        // sync contrast to cache
                        cr.set(decomp[0], decomp[1], contrastResult);
                    }
                }
            }

        } else {// delection check
            // Compounds queued after the swap go into the new list and are checked on a later
            // call, so each queued compound is read back once.
            LinkedList<String> deleted = delSet;// exchange, avoid block

            delSet = new LinkedList<>();

            for (int i = 0; i < deleted.size(); i++) {
                final String compound = deleted.get(i);
                final String[] decomp = deCompound(compound);
                String cacheResult = cr.get(decomp[0], decomp[1]);
                // A non-null value for a deleted compound counts as wrong; a miss counts as a
                // pass.
                if (cacheResult != null) {// still visible, ERROR
                    countRet();
                    countWrong();
                } else {// deleted
                    countRet();
                    countPass();
                }
            }

        }

    }

    @Override
    protected void report(long interval) {
        // Prints the map size and the pending-delete count before the base report, without taking
        // the instance lock.
        System.out.println("CONTRAST SIZE = " + contrast.size() + ", DEL SIZE = " + delSet.size());
        super.report(interval);
    }

    /**
     * Builds the test from the command-line arguments, then calls init and then startTest; any
     * exception is printed and main returns.
     */
    public static void main(String[] args) {
        try {
            final GetSetDelFunTestComplete test = new GetSetDelFunTestComplete(args);
            test.init();
            test.startTest();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
