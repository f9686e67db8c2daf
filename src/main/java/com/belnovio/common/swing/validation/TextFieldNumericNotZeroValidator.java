/*
 * Validates a BigDecimalTextField by requiring a value that is present and not zero according to
 * NumericUtils.eqZero. Focus loss, key release and setObject all trigger revalidation.
 * notifyChange paints the field pink while invalid before telling listeners.
 */
package com.belnovio.common.swing.validation;

import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.NumericUtils;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

public class TextFieldNumericNotZeroValidator extends AbstractValidator<BigDecimalTextField> {

	Color originalBackground;

	/**
	 * Takes an existing field only; the constructor ends with notifyChange, so the field starts
	 * pink until a check passes.
	 */
	public TextFieldNumericNotZeroValidator(BigDecimalTextField component) {
		super(component);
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


	private void doValidate(){
		BigDecimal val = (BigDecimal)getObject();
		// An empty field gives null and is invalid; the zero check runs only on a present value.
		boolean valid = val!=null;
		if (val!=null) {
			valid = !NumericUtils.eqZero(val);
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
		getComponent().setValue((BigDecimal)object);
		doValidate();
	}

	public Object getObject() {
		return getComponent().getValue();
	}

}
