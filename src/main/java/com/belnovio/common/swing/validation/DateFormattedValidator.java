/*
 * Validates a JFormattedTextField that holds a masked date string, accepting it only when the
 * committed text parses with the given date pattern. A MaskFormatter restricts typing to the mask,
 * and focus loss and each key release trigger revalidation. notifyChange recolors the field before
 * listeners are told.
 */
package com.belnovio.common.swing.validation;

import com.belnovio.common.util.FormatUtils;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

public class DateFormattedValidator extends AbstractValidator<JFormattedTextField> {

	Color originalBackground;
	SimpleDateFormat dateFormat;
	
	public DateFormattedValidator() {
		this(new JFormattedTextField(),"dd/MM/yyyy","##/##/####");
	}
	
	
	public DateFormattedValidator(JFormattedTextField component, String dateFormatPattern, String maskPattern) {
		super(component);
		try {
			dateFormat = new SimpleDateFormat(dateFormatPattern);
			MaskFormatter formatter = new MaskFormatter(maskPattern);
			formatter.setPlaceholderCharacter('_');
			component.setFormatterFactory(new DefaultFormatterFactory(formatter));
		} catch (ParseException e) {
			// An invalid mask pattern makes MaskFormatter throw ParseException; it is rethrown
			// unchecked, so construction fails outright.
			throw new RuntimeException(e);
		}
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
		// The stored value is the formatted String, not the Date, because getObject later casts
		// getValue to String; null clears the field, and a non-Date object fails the cast.
		getComponent().setValue(object!=null?dateFormat.format((Date) object):null);
		doValidate();
	}

	public Object getObject() {
		try {
			// Commit first so getValue reflects the text typed so far; text the formatter rejects
			// fails the commit and yields null, which counts as invalid.
			getComponent().commitEdit();
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		return FormatUtils.parse(dateFormat, (String)getComponent().getValue());
	}

}
