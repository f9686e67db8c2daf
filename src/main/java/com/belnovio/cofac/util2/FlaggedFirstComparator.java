package com.belnovio.cofac.util2;

import com.belnovio.cofac.util.sort.NaturalOrderComparator;

final class FlaggedFirstComparator extends NaturalOrderComparator {
  /**
   * Inactive options sort before active ones. Within the same flag, natural order of getName via
   * toText decides.
   */
  public int compareFlagged(PaymentOption o1, PaymentOption o2) {
    if (!o1.isActive() && !o2.isActive()) {
      return super.compare(o1, o2);
    } else if (o1.isActive() && o2.isActive()) {
      return super.compare(o1, o2);
    } else {
      // Los no activos van antes que los activos
      return o1.isActive() ? 1 : -1;
    }
  }

  public String sortKey(PaymentOption object) {
    return object.getName();
  }

  @Override
  public String toText(Object o) {
    return sortKey((PaymentOption) o);
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareFlagged((PaymentOption) o1, (PaymentOption) o2);
  }
}
