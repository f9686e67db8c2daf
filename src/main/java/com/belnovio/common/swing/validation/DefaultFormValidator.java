/*
 * Combines element validators into one form-level flag that is true only when every registered
 * element reports validated. Adding an element subscribes this object to it, so each element
 * change recomputes the flag. Form listeners hear only actual transitions of that flag.
 */
package com.belnovio.common.swing.validation;

import java.util.ArrayList;
import java.util.List;

public class DefaultFormValidator implements FormValidator,ElementValidationListener {

	List<ElementValidator> elements;
	List<FormValidatorListener> listeners;
	boolean validated ;
	
	
	public DefaultFormValidator(){
		elements = new ArrayList<ElementValidator>();
		listeners = new ArrayList<FormValidatorListener>();
		// Stays false even with no elements until an add or remove triggers the first
		// recomputation.
		validated = false;
	}
	
	public void addElement(ElementValidator validator) {
		if (! elements.contains(validator)){
			elements.add(validator);
			validator.addValidationListener(this);
			notifyValidatedIfChanged();
		}
	}


	public void removeElement(ElementValidator validator) {
		if (elements.contains(validator)){
			elements.remove(validator);
			validator.removeValidationListener(this);
			notifyValidatedIfChanged();
		}
	}
	
	public boolean isValid() {
		return validated;
	}


	public void addFormValidatorListener(FormValidatorListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeFormValidatorListener(FormValidatorListener listener) {
		if (listeners.contains(listener))
			listeners.remove(listener);
	}


	public void elementValidationChanged(ElementValidator validator) {
		notifyValidatedIfChanged();
	}

	/**
	 * The loop stops at the first invalid element; an empty list leaves validate true, so removing
	 * the last element makes the form valid.
	 */
	private void notifyValidatedIfChanged(){
		boolean validate = true;
		for (ElementValidator v : elements){
			validate &=v.isValidated(); 
			if (!validate)
				break;
		}
		if (validated != validate){
			this.validated = validate;
			for (FormValidatorListener l : listeners){
				l.formValidatedChanged(this);
			}
		}
	}
	

}
