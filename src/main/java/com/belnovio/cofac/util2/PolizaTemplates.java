/*
 * Reads text templates for a póliza and its entries (asientos) from one key of a JSON config, and
 * fills them with placeholder values taken from a map. Each section holds entries keyed "0", "1"
 * and so on; an entry with a "condicion" object goes into an insertion-ordered map of conditional
 * templates, and an entry without one becomes the default. Rendering picks the first conditional
 * template whose conditions all match the map, otherwise the default, otherwise an empty string.
 * Missing sections leave the fields null.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.util.FormUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public final class PolizaTemplates {
  String polizaTemplate;
  LinkedHashMap<JSONObject, String> polizaConditionalTemplates;
  String asientoTemplate;
  LinkedHashMap<JSONObject, String> asientoConditionalTemplates;

  public PolizaTemplates(JSONObject json, String key) {
    // Without the key, every template stays null, so rendering gives "" and hasPolizaTemplate is
    // false.
    if (!json.has(key)) return;
    JSONObject plantillas = json.getJSONObject(key);
    if (plantillas.has("Póliza")) {
      JSONObject plantillasPoliza = plantillas.getJSONObject("Póliza");
      for (int i = 0; i < plantillasPoliza.length(); i++) {
        // Entries are read by the keys "0" up to length-1; a gap in that numbering makes
        // getJSONObject throw JSONException.
        JSONObject plantillaPoliza = plantillasPoliza.getJSONObject(Integer.toString(i));
        if (!plantillaPoliza.has("condicion")) {
          // With several unconditional entries the last one read wins.
          polizaTemplate = plantillaPoliza.getString("plantilla");
        } else {
          if (polizaConditionalTemplates == null) polizaConditionalTemplates = new LinkedHashMap<>();
          polizaConditionalTemplates.put(plantillaPoliza.getJSONObject("condicion"), plantillaPoliza.getString("plantilla"));
        }
      }
    }
    if (plantillas.has("Asiento")) {
      JSONObject plantillasAsiento = plantillas.getJSONObject("Asiento");
      for (int i = 0; i < plantillasAsiento.length(); i++) {
        JSONObject plantillaAsiento = plantillasAsiento.getJSONObject(Integer.toString(i));
        if (!plantillaAsiento.has("condicion")) {
          asientoTemplate = plantillaAsiento.getString("plantilla");
        } else {
          if (asientoConditionalTemplates == null) asientoConditionalTemplates = new LinkedHashMap<>();
          asientoConditionalTemplates.put(plantillaAsiento.getJSONObject("condicion"), plantillaAsiento.getString("plantilla"));
        }
      }
    }
  }
  public boolean hasPolizaTemplate() {
    return polizaTemplate != null;
  }

  public String renderPolizaTemplate(Map<String, Object> map) {
    if (polizaConditionalTemplates != null) {
      for (JSONObject json : polizaConditionalTemplates.keySet()) {
        boolean conditionsMatched = true;
        for (String key : json.keySet()) {
          // A condition matches only when the map holds an equal String; Integer 5 does not match
          // "5", and a condition with no keys matches every map.
          if (!json.getString(key).equals(map.get(key))) {
            conditionsMatched = false;
            break;
          }
        }
        if (conditionsMatched) {
          // Conditions are tried in the order they appeared in the JSON, so an earlier match hides
          // later ones.
          return FormUtils.replacePlaceholders(polizaConditionalTemplates.get(json), map);
        }
      }
    }
    return polizaTemplate != null ? FormUtils.replacePlaceholders(polizaTemplate, map) : "";
  }

  public void applyAsientoTemplate(PolizaMovimientoDto asiento, Map<String, Object> map) {
    // An entry whose concepto already has non-blank text keeps it; only blank or null conceptos
    // get a template.
    if (StringUtils.trimToNull(asiento.getConcepto()) !=  null) return;
    if (asientoConditionalTemplates != null) {
      for (JSONObject json : asientoConditionalTemplates.keySet()) {
        boolean conditionsMatched = true;
        for (String key : json.keySet()) {
          if (!json.getString(key).equals(map.get(key))) {
            conditionsMatched = false;
            break;
          }
        }
        if (conditionsMatched) {
          asiento.setConcepto(FormUtils.replacePlaceholders(asientoConditionalTemplates.get(json), map));
          return;
        }
      }
    }
    // With no matching condition and no default, the concepto is set to "" rather than left null.
    asiento.setConcepto(asientoTemplate != null ? FormUtils.replacePlaceholders(asientoTemplate, map) : "");
  }
}
