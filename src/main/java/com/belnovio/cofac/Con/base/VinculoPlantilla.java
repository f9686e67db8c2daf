/*
 * Caret listener that writes the caret's one-based line and column into a label. The constructor
 * registers it on the text area and shows the current position at once.
 */
package com.belnovio.cofac.Con.base;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;

/**
 * Links a template text area with a label that shows the line and column of the caret, so the
 * width of each ticket line can be checked while the template is edited.
 */
public class VinculoPlantilla implements CaretListener {

	private final JTextArea plantilla;
	private final JLabel etiqueta;

	public VinculoPlantilla(JTextArea plantilla, JLabel etiqueta) {
		this.plantilla = plantilla;
		this.etiqueta = etiqueta;
		plantilla.addCaretListener(this);
		mostrarPosicion(plantilla.getCaretPosition());
	}

	@Override
	public void caretUpdate(CaretEvent e) {
		mostrarPosicion(e.getDot());
	}

	private void mostrarPosicion(int posicion) {
		try {
			int linea = plantilla.getLineOfOffset(posicion);
			// For example, offset 12 on a line starting at offset 10 is shown as column 3.
			int columna = posicion - plantilla.getLineStartOffset(linea);
			etiqueta.setText("Línea " + (linea + 1) + ", Columna " + (columna + 1));
		} catch (BadLocationException ex) {
			// An offset outside the text clears the label.
			etiqueta.setText(null);
		}
	}
}
