/*
 * Pairs a template label with its JSON data; toString returns the label, so Swing lists and combo
 * boxes display it.
 */
package com.belnovio.cofac.Con.actions2;

import org.json.JSONObject;

final class TemplateEntry {
  String label;
  JSONObject data;

  TemplateEntry(String tplName, JSONObject data) {
    this.label = tplName;
    this.data = data;
  }

  @Override
  public String toString() {
    return label;
  }
}
