/*
 * Validates a BigDecimalTextField by requiring a value within optional minimum and maximum bounds,
 * compared with NumericUtils. Focus loss, key release and setObject trigger revalidation, and
 * notifyChange recolors the field before listeners are told.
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

public class TextFieldNumericRangeValidator extends AbstractValidator<BigDecimalTextField> {
	
	/**
	 * Either bound may be null, which disables that side of the check.
	 */
	BigDecimal minimum;
	BigDecimal maximum;
	Color originalBackground;
	
	
	
	public TextFieldNumericRangeValidator(BigDecimal minimum, BigDecimal maximum) {
		this(new BigDecimalTextField(), minimum, maximum);
	}

	public TextFieldNumericRangeValidator(BigDecimalTextField field, BigDecimal minimum, BigDecimal maximum) {
		super(field);
		this.minimum = minimum;
		this.maximum = maximum;
		originalBackground = getComponent().getBackground();
		getComponent().addFocusListener(new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent e) {
				doValidate();
			}
		});
		
		getComponent().addKeyListener(new KeyAdapter(){
			@Override
			public void keyReleased(KeyEvent e) {
				doValidate();
			}
		});
		notifyChange();
	}


	private void doValidate(){
		BigDecimal  val = (BigDecimal )getObject();
		// Null is invalid. The value fails when NumericUtils.lt(val, minimum) holds, and the
		// maximum test with NumericUtils.gt runs only if the minimum test passed.
		boolean valid = val!=null;
		if (val!=null) {
			if (minimum!=null && NumericUtils.lt(val, minimum))
				valid = false;
			if (valid && maximum !=null && NumericUtils.gt(val, maximum))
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
		// The cast means only a BigDecimal or null may be passed; the new value is revalidated at
		// once.
		getComponent().setValue((BigDecimal)object);
		doValidate();
	}

	public Object getObject() {
		return getComponent().getValue();
	}
}
