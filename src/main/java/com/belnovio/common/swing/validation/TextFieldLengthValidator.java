/*
 * Validates a JTextField by the length of its trimmed text against optional bounds. It rechecks on
 * focus loss, key release and setObject, and recolors the field pink while invalid.
 */
package com.belnovio.common.swing.validation;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

public class TextFieldLengthValidator extends AbstractValidator<JTextField>{

	int min;
	int max;
	Color originalBackground;

	public TextFieldLengthValidator (int min, int max){
		this(new JTextField(), min, max);
	}

	public TextFieldLengthValidator(JTextField field, int min, int max){
		super(field);
		this.min = min;
		this.max = max;
		originalBackground = getComponent().getBackground();
		getComponent().addFocusListener(new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent e) {
				doValidate();
			}
		});

		getComponent().addKeyListener(new KeyAdapter (){

			@Override
			public void keyReleased(KeyEvent e) {
				doValidate();
			}});
		notifyChange();
	}



	/**
	 * A bound of zero or less is ignored; otherwise both bounds are inclusive. With min 3 and max
	 * 10, the text "  ab  " trims to length 2 and fails the minimum, so the maximum is never
	 * checked.
	 */
	public void doValidate(){
		boolean valid= true;
		int length = getComponent().getText().trim().length();

		if (min>0)
			valid = length >= min;

		if (valid){
			if (max>0)
				valid = length <=max;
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
		// Null becomes an empty string, which fails whenever min is above zero.
		getComponent().setText(object!=null?object.toString():"");
		doValidate();
	}

	public Object getObject() {
		return getComponent().getText().trim();
	}

}
