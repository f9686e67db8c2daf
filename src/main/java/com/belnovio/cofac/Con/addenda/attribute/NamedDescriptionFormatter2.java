/*
 * Text provider that renders a NamedDescription as name, spaced hyphen, description; e.g. "A" and
 * "Alfa" give "A - Alfa".
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.ui.TextProvider;
import com.belnovio.common.util.NamedDescription;

class NamedDescriptionFormatter2 implements TextProvider {
  final ConceptoNominaDialog renderer;

  NamedDescriptionFormatter2(ConceptoNominaDialog renderer) {
    super();
    this.renderer = renderer;
  }

  public String format(NamedDescription item) {
    return item.getName() + " - " + item.getDescription();
  }

  @Override
  public String text(Object context) {
    // The cast means any context that is not a NamedDescription throws ClassCastException.
    return format((NamedDescription)context);
  }
}
