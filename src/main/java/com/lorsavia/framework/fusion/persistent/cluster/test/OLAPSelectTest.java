/*
 * Builds random ascending integer lists held in a static map, for select tests on dimension data.
 */
package com.lorsavia.framework.fusion.persistent.cluster.test;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class OLAPSelectTest {

  private static int setNum = 8;
  private static int setIntInit = 10;
  private static int setSize = 1000;
  private static int setIncr = 15;

  private static int setMax = setIntInit;


  private static HashMap<String, ArrayList<Integer>> sets;

  private static ArrayList<Integer> randomSet() {
    ArrayList<Integer> ret = new ArrayList<>();
    // The list starts below setIntInit and grows by a step from 1 to 15; for example, 3 plus 1
    // plus 0.5 * 15 truncates to 11.
    int dat = (int)(Math.random() * setIntInit);
    // The size falls between setSize and 2 * setSize - 1, so 1000 to 1999.
    int randSize = (int)(setSize + Math.random() * setSize);
    for (int i = 0; i < randSize; i++) {
      ret.add(dat);
      if (dat > setMax) {
        setMax = dat;
      }
      dat = (int) (dat + 1 + Math.random() * setIncr);
    }
    return ret;
  }

  private static void prepareRandomDimensionData() {
    System.out.println("PREPARE DATAS START: " + (new Date()).toLocaleString());
    sets = new HashMap<>();
    for (int i = 0; i < setNum; i++) {
      String keyName = "k" + i;
      sets.put(keyName, randomSet());
    }
    System.out.println("PREPARE DATAS END: " + (new Date()).toLocaleString());
    // Later sets start below the largest value generated so far, because setMax tracked it across
    // every set.
    setIntInit = setMax;
  }
}
