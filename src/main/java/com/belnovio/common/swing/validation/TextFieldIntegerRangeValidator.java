/*
 * Keeps a text field's integer input checked against an inclusive range and paints the field pink
 * while it fails. Key releases and focus loss both re-run doValidate, which reads the value
 * through getObject and passes the result to setValidated. notifyChange repaints the background
 * and, when keep-focus is on, pulls focus back to a failing field.
 */
package com.belnovio.common.swing.validation;

import com.belnovio.common.swing.action.SoloNumerosKeyListener;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * Valid when the trimmed text is an integer from minimum to maximum, both inclusive. Example with
 * 1..12: "0" fails, "12" passes, blank fails.
 */
public class TextFieldIntegerRangeValidator extends AbstractValidator<JTextField> {
	
	int minimum;
	int maximum;
	/**
	 * Read before the constructor's first notifyChange, so it holds the field's own color for
	 * restoring once valid.
	 */
	Color originalBackground;
	
	
	public TextFieldIntegerRangeValidator(int minimum, int maximum) {
		this(new JTextField(), minimum, maximum);
	}

	public TextFieldIntegerRangeValidator(JTextField field, int minimum, int maximum) {
		super(field);
		this.minimum = minimum;
		this.maximum = maximum;
		originalBackground = getComponent().getBackground();
		field.addKeyListener(new SoloNumerosKeyListener());
		field.addFocusListener(new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent e) {
				doValidate();
			}
		});
		
		field.addKeyListener(new KeyAdapter(){
			@Override
			public void keyReleased(KeyEvent e) {
				doValidate();
			}
		});
		// Paints the field for its starting validated state right away.
		notifyChange();
	}


	private void doValidate(){
		Integer val = (Integer)getObject();
		boolean valid = val!=null;
		if (val!=null) {
			if (val<minimum)
				valid = false;
			// The upper bound is checked only after the lower one passed.
			if (valid && val > maximum)
				valid = false;
		}
		setValidated(valid);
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
		// Any Number is cut down with intValue, so 3.7 is shown as "3".
		if (object!=null)
			getComponent().setText(Integer.toString(((Number)object).intValue()));
		else
			getComponent().setText(null);
		doValidate();
	}

	public Object getObject() {
		// Blank or whitespace-only text yields null, which doValidate treats as invalid.
		try {
			// Text too large for an int, such as "99999999999", throws and is caught, so it also
			// yields null.
			return getComponent().getText().trim().length()==0?null:Integer.parseInt(getComponent().getText().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	
}
