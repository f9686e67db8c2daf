/*
 * TextProvider that turns a value into display text by casting it to NamedDescription and
 * returning its toString.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.ui.TextProvider;
import com.belnovio.common.util.NamedDescription;

class NamedDescriptionConverter implements TextProvider{
	final PaymentDialog owner;
	final PaymentInputPanel context;
	
	NamedDescriptionConverter(PaymentInputPanel context,PaymentDialog paymentDialog){
		this.context=context;
		this.owner=paymentDialog;
	}
	
	public String describe(NamedDescription desc){
		return desc.toString();
	}
	@Override
	public String text(Object value) {
		// A value of another type makes this cast throw ClassCastException, and a null value makes
		// describe throw NullPointerException.
		return describe((NamedDescription)value);
	}		
}
