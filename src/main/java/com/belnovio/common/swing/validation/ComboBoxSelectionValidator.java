/*
 * Validates a JComboBox by requiring a non-null selected item. It rechecks on focus loss, on each
 * action event and on setObject. Validity changes flow through setValidated into notifyChange,
 * which recolors the combo and then informs listeners.
 */
package com.belnovio.common.swing.validation;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComboBox;

public class ComboBoxSelectionValidator extends AbstractValidator<JComboBox>{

	boolean validated;
	ElementValidationListener listener;
	Color originalBackground;
	
	
	public ComboBoxSelectionValidator(){
		this(new JComboBox());
	}
	
	public ComboBoxSelectionValidator(JComboBox component) {
		super(component);
		// Captured before the first notifyChange, so a later valid state restores the real
		// original color rather than pink.
		originalBackground = getComponent().getBackground();
		getComponent().addFocusListener(new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent e) {
				doValidate();
			}
		});
		
		getComponent().addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				doValidate();
			}
		});
		// Validated starts false, so this paints the combo pink before any selection; no listener
		// is registered yet to hear it.
		notifyChange();
	}


	private void doValidate(){
		setValidated(getObject()!=null);
	}
	


	protected void notifyChange(){
    	if (isValidated())
    		getComponent().setBackground(originalBackground);
    	else{
    		getComponent().setBackground(Color.pink);
        	if (isKeepFocusOnNotValidated())
        		getComponent().requestFocus();
    	}
		super.notifyChange();
	}

	public void setObject(Object object) {
		getComponent().setSelectedItem(object);
		doValidate();
	}

	public Object getObject() {
		return getComponent().getSelectedItem();
	}
}
