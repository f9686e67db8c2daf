/*
 * Choice entry with an internal name and a display label; equals and hashCode use only the name
 * and toString returns the label, so a combo box lists labels while entries with the same name
 * count as equal.
 */
package com.belnovio.cofac.ui;

class NamedItem {
  String name, label;

  final CronPanel owner;

  NamedItem(CronPanel owner, String name, String label) {
    this.owner = owner;
    this.name = name;
    this.label = label;
  }

  public String getName() {
    return name;
  }

  public boolean equals(Object obj) {
    if (obj instanceof NamedItem) {
      return ((NamedItem) obj).getName().equals(getName());
    } else {
      return false;
    }
  }

  public int hashCode() {
    return name.hashCode();
  }

  public String toString() {
    return label;
  }

}
