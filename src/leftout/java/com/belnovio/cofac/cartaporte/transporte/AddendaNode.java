/*
 * Tree node payload for AddendaEditor, of two kinds: a literal that only shows fixed tag text, or
 * an element backed by a JSON definition. An element keeps its value and attributes by name in a
 * map. Its text is the tag rendered by the owner, and complete stays false while any mapped value
 * is null.
 */
package com.belnovio.cofac.cartaporte.transporte;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

final class AddendaNode {

    // El nodo es completo si es una literal, o si todos sus valores y
    // atributos tienen un valor definido.
    boolean complete;
    // Información de un elemento
    JSONObject element;
    /**
     * Keys are the element name (when "cv") and each attribute name; null means not yet assigned.
     */
    Map<String, String> attributes;
    // Información de una literal
    String xml;
    boolean literal;

    final AddendaEditor owner;

    AddendaNode(AddendaEditor owner, String xml) {
        this.owner = owner;
        this.complete = true;
        this.element = null;
        this.attributes = new HashMap<>();
        this.xml = xml;
        this.literal = true;
    }

    /**
     * trimToNull turns blank definition values into null, so they count as unassigned. The map is
     * filled before updateComplete and renderTag, which both read it.
     */
    AddendaNode(AddendaEditor owner, JSONObject element) {
        this.owner = owner;
        this.complete = true;
        this.element = element;
        this.attributes = new HashMap<>();
        this.literal = false;
        if (element.getBoolean("cv")) {
            this.attributes.put(element.getString("n"),
                    StringUtils.trimToNull(element.getString("v")));
        }
        if (element.getJSONArray("atrs").length() > 0) {
            JSONArray attrs = element.getJSONArray("atrs");
            for (int j = 0; j < attrs.length(); j++) {
                JSONObject attr = attrs.getJSONObject(j);
                this.attributes.put(attr.getString("n"), StringUtils.trimToNull(attr.getString("v")));
            }
        }
        updateComplete();
        this.xml = owner.renderTag(this);
    }

    /**
     * An empty map, as for an element with neither a value nor attributes, leaves complete true.
     */
    final void updateComplete() {
        this.complete = true;
        for (String key : this.attributes.keySet()) {
            if (this.attributes.get(key) == null) {
                this.complete = false;
                break;
            }
        }
    }

    @Override
    public String toString() {
        return xml;
    }
}
