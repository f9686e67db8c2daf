/*
 * Holds one row of an addenda editor: either free text typed by hand, or an element built from a
 * JSON description. In the JSON case the element's own value and its "atrs" entries become a
 * name-to-value map, with blank values stored as null. updateComplete marks the row incomplete
 * when any value is null, and the editor then renders the opening tag used as the row's display
 * text.
 */
package com.belnovio.cofac.Con.Transporte;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

final class AttributeRow {
      final AddendaPanel editor;
      boolean complete;
      JSONObject json;
      Map<String,String> attributes;
      String text;
      boolean manual;
   
      AttributeRow(AddendaPanel editor, String text) {
         this.editor = editor;
         this.complete = true;
         this.json = null;
         this.attributes = new HashMap<>();
         this.text = text;
         this.manual = true;
      }
   
      AttributeRow(AddendaPanel editor, JSONObject t) {
         this.editor = editor;
         this.complete = true;
         this.json = t;
         this.attributes = new HashMap<>();
         this.manual = false;
         // When "cv" is set, the element's own value is stored under its name "n", in the same map
         // as its attributes.
         if (t.getBoolean("cv")) {
            attributes.put(t.getString("n"),StringUtils.trimToNull(t.getString("v")));
         }
         if (t.getJSONArray("atrs").length() > 0) {
            JSONArray atrs = t.getJSONArray("atrs");
            for (int i = 0; i < atrs.length(); i++) {
               JSONObject jto = atrs.getJSONObject(i);
               // An attribute with the same name as the element, or a repeated attribute name,
               // overwrites the earlier entry.
               attributes.put(jto.getString("n"),StringUtils.trimToNull(jto.getString("v")));
            }
         }
         updateComplete();
         this.text = editor.toOpeningTag(this);
      }
   
      /**
       * Example: {"a"="1","b"=null} gives false, while an empty map, as in the manual-text
       * constructor, leaves the row complete.
       */
      final void updateComplete() {
         complete = true;
         for (String n : attributes.keySet()) {
            if (attributes.get(n) == null) {
               complete = false;
               break;
            }
         }
      }
      
      @Override
      public String toString() {
         return text;
      }
}
