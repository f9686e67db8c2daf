/*
 * Orders PaymentOption entries so that inactive ones come before active ones, using the inherited
 * natural-order comparison inside each group and the option name as the text to compare.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.util.sort.NaturalOrderComparator;

final class PaymentOptionComparator extends NaturalOrderComparator {
    /**
     * Two options in the same state go to the parent's compare; mixed states give -1 when the
     * first is inactive and 1 otherwise. super.compare skips this class's compare override, which
     * avoids recursion.
     */
    public int compareNodes(PaymentOption so, PaymentOption so1) {
      if (!so.isActive() && !so1.isActive()) {
        return super.compare(so, so1);
      } else
      if (so.isActive() && so1.isActive()) {
        return super.compare(so, so1);
      } else
      if (!so.isActive()) {
        return -1;
      } else {
        return 1;
      }
    }

    public String nodeName(PaymentOption node) {
      return node.getName();
    }

    @Override
    public String toText(Object node) {
      return nodeName((PaymentOption) node);
    }

    @Override
    public int compare(Object node, Object node1) {
      return compareNodes((PaymentOption) node, (PaymentOption) node1);
    }
}
