/*
 * Button that carries a JSON option. SelectorOpcionDialog's listener casts the event source to
 * this type and reads opcion from it.
 */
package com.belnovio.cofac.ventas.dialogs;

import javax.swing.JButton;

import org.json.JSONObject;

final class OpcionBoton extends JButton {

    JSONObject opcion;
    final SelectorOpcionDialog owner;

    OpcionBoton(SelectorOpcionDialog owner, String text, JSONObject opcion) {
        super(text);
        this.owner = owner;
        this.opcion = opcion;
    }

}
