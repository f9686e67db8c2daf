/*
 * Holds the text templates for one movement type, read from a JSON configuration, and renders them
 * with a map of values: one set builds the póliza text and the other fills a movement's concepto.
 * Each set has an optional default plus conditional templates tried in the order they were read.
 * The first condition whose every key matches wins; otherwise the default is used, and an empty
 * string when there is no default.
 */
package com.belnovio.cofac.accounting2;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.util.CofacUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public final class PolizaTemplate{
    /**
     * These stay null when the movement or its section is absent, and rendering then falls back to
     * an empty string.
     */
    String defaultPolizaTemplate;
    LinkedHashMap<JSONObject, String> conditionalPolizaTemplates;
    String defaultAsientoTemplate;
    LinkedHashMap<JSONObject, String> conditionalAsientoTemplates;
    public PolizaTemplate(JSONObject json, String pMovimiento){
        if(!json.has(pMovimiento)) return;
        JSONObject movimiento = json.getJSONObject(pMovimiento);
        if(movimiento.has("Póliza")){
            JSONObject polizas = movimiento.getJSONObject("Póliza");
            // Entries are keyed "0", "1", … up to length()-1, and a missing index makes
            // getJSONObject throw. An entry without condicion becomes the default, and a later one
            // replaces an earlier one.
            for(int i =0; i< polizas.length(); i++){
                var object = polizas.getJSONObject(Integer.toString(i));
                if(!object.has("condicion")){
                    defaultPolizaTemplate = object.getString("plantilla");
                    continue;
                }
                if(conditionalPolizaTemplates==null)conditionalPolizaTemplates = new LinkedHashMap<>();
                conditionalPolizaTemplates.put(object.getJSONObject("condicion"), object.getString("plantilla"));
            }
        }
        if(movimiento.has("Asiento")){
            JSONObject asientos = movimiento.getJSONObject("Asiento");
            for(int i =0; i< asientos.length(); i++){
                var object = asientos.getJSONObject(Integer.toString(i));
                if(!object.has("condicion")){
                    defaultAsientoTemplate = object.getString("plantilla");
                    continue;
                }
                if(conditionalAsientoTemplates==null)conditionalAsientoTemplates = new LinkedHashMap<>();
                conditionalAsientoTemplates.put(object.getJSONObject("condicion"), object.getString("plantilla"));
            }
        }
    }
    public String renderPoliza(Map<String, Object > values){
        if(conditionalPolizaTemplates!=null) {
            for (var condition_vals : conditionalPolizaTemplates.keySet()) {
                boolean ok = true;
                for (String k : condition_vals.keySet()) {
                    // Compares with String.equals, so a non-String value such as Integer 5 never
                    // matches "5". A condition with no keys always matches.
                    ok = condition_vals.getString(k).equals(values.get(k));
                    if (!ok) break;
                }
                if (ok) return CofacUtils.replacePlaceholders(conditionalPolizaTemplates.get(condition_vals), values);
            }
        }
        if(defaultPolizaTemplate!=null)
            return CofacUtils.replacePlaceholders(defaultPolizaTemplate, values);
        return "";
    }

    public void fillConcepto(PolizaMovimientoDto item, Map<String, Object> values) {
        // A concepto that is already non-blank is kept, so templates only fill empty or
        // whitespace-only ones.
        if(StringUtils.trimToNull(item.getConcepto())!=null) return;
        if(conditionalAsientoTemplates!=null) {
            for (var condition_vals : conditionalAsientoTemplates.keySet()) {
                boolean ok = true;
                for (String k : condition_vals.keySet()) {
                    ok = condition_vals.getString(k).equals(values.get(k));
                    if (!ok) break;
                }
                if (ok) {
                    item.setConcepto(CofacUtils.replacePlaceholders(conditionalAsientoTemplates.get(condition_vals), values));;
                    return;
                }
            }
        }
        item.setConcepto(defaultAsientoTemplate!=null?CofacUtils.replacePlaceholders(defaultAsientoTemplate, values):"");
    }
}
