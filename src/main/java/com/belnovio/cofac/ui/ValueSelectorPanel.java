/*
 * Shows a single value of type T in a read-only field, using formatter to produce the text and
 * "Seleccionar..." when there is no value. choose asks the supplier for a new value, and clear
 * removes the value; both report changes as "elemento" property events. setValue changes the value
 * without firing.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.util.GuiUtils;

import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * 
 * Un componente que permite agregar o quitar valores
 *
 */
public class ValueSelectorPanel<T> extends JPanel {

	JTextField textField = GuiUtils.createTextField();
	FindAction findAction;
	RemoveRecordAction removeAction;
	
	T value;
	Function<T,String> formatter;
	/**
	 * A null result from the supplier leaves the current value unchanged.
	 */
	Supplier<T> supplier;
	
	/**
	 * @param formatter El formateador para mostrar el elemento
	 * @param supplier El proveedor de nuevos valores.
	 */
	public ValueSelectorPanel( Function<T,String> formatter, Supplier<T> supplier){
		this.formatter = formatter;
		this.supplier = supplier;
		
		JButton findButton = GuiUtils.createButton(findAction = new FindAction(this));
		findButton.setFocusable(false);
		
		JButton removeButton = GuiUtils.createButton(removeAction = new RemoveRecordAction(this));
		removeButton.setFocusable(false);
		
		setLayout(new MigLayout("insets 0","[fill,grow]1[]1[]1[]"));
		
		add(GuiUtils.setReadOnly(textField));
		add(findButton);
		add(removeButton);
				
		textField.setText("Seleccionar...");
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The field is read-only, so disabling it here only changes its appearance and focus.
		textField.setEnabled(enabled);
		findAction.setEnabled(enabled);
		removeAction.setEnabled(enabled);
	}

	public JTextField getTextField() {
		return textField;
	}

	private void setValueAndNotify(T value, boolean notify) {
		Object prev = this.value;
		this.value = value;
		this.textField.setText( this.value != null ? formatter.apply(this.value): "Seleccionar...");
		// The caret goes to position 0 so the start of a long formatted value is visible.
		this.textField.setCaretPosition(0);
		// "elemento" fires only when the value really changes under equals; null to null fires
		// nothing.
		if(notify) {
			if (prev == null && value != null) {
				firePropertyChange("elemento", prev, value);
			} else  if (prev != null && value == null) {
				firePropertyChange("elemento", prev, value);
			} else if (prev != null && value != null && ! prev.equals(value)) {
				firePropertyChange("elemento", prev, value);
			}
		}		
	}
	
	public void setValue(T value) {
		setValueAndNotify(value, false);
	}

	public T getValue() {
		return value;
	}
	
	final void choose() {
		T newValue = supplier.get();
		if(newValue!=null) {
			setValueAndNotify(newValue, true);
		}
	}
	final void clear() {
		setValueAndNotify(null, true);
	}
}
