/*
 * Holds seven labels, each starting with the placeholder text "P/A", tied to a ProgressDialog
 * owner. The instance initializer runs before the constructor body, so the labels exist before
 * owner is set.
 */
package com.belnovio.cofac.articulo69;

import javax.swing.JLabel;

final class LabelHolder {
  JLabel firstLabel;
  JLabel secondLabel;
  JLabel thirdLabel;
  JLabel fourthLabel;
  JLabel fifthLabel;
  JLabel sixthLabel;
  JLabel seventhLabel;

  {
    firstLabel = new JLabel("P/A");
    secondLabel = new JLabel("P/A");
    thirdLabel = new JLabel("P/A");
    fourthLabel = new JLabel("P/A");
    fifthLabel = new JLabel("P/A");
    sixthLabel = new JLabel("P/A");
    seventhLabel = new JLabel("P/A");
  }

  final ProgressDialog owner;

  LabelHolder(final ProgressDialog owner) {
    this.owner = owner;
  }
}
