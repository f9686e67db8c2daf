/*
 * Holds a public, mutable list of integers together with a separate int size.
 */
package com.belnovio.cofac.util.holder;

import java.util.ArrayList;
import java.util.List;

public class IntegerListHolder {
  public List<Integer> items = new ArrayList<>();
  public int size;
}
