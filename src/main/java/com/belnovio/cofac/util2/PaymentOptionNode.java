/*
 * Holds a named, ordered node with lists of child and dependent payment options; nodes are equal
 * by name and sort by their order number.
 */
package com.belnovio.cofac.util2;

import java.util.ArrayList;
import java.util.List;

final class PaymentOptionNode implements Comparable {
    String name;
    int order;
    List<PaymentOption> children;
    List<PaymentOption> dependents;

    public PaymentOptionNode(String name, int order) {
      this.name = name;
      this.order = order;
      this.children = new ArrayList<>();
      this.dependents = new ArrayList<>();
    }

    public String getName() {
      return name;
    }

    public int getOrder() {
      return order;
    }

    public List<PaymentOption> getChildren() {
      return children;
    }

    public List<PaymentOption> getDependents() {
      return dependents;
    }

    /**
     * Hash and equality use only the name, so two nodes with the same name but a different order
     * or different lists count as the same in a set or a map key.
     */
    @Override
    public int hashCode() {
      return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this) return true;
      if (obj instanceof PaymentOptionNode) {
        return name.equals(((PaymentOptionNode) obj).getName());
      }
      return false;
    }

    public int compareOrder(PaymentOptionNode record) {
      // The sign follows the order difference: order 3 against order 5 gives -2, so the lower
      // order sorts first; compareTo throws ClassCastException for other types.
      return order - record.getOrder();
    }

    @Override
    public int compareTo(Object obj) {
      return compareOrder((PaymentOptionNode) obj);
    }
}
