package com.belnovio.common.swing.validation;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Base for validators bound to one non-null component. Starts not validated, with no listeners and
 * without keeping focus.
 */
public abstract class AbstractValidator<T extends JComponent> implements ElementValidator<T>{

	private boolean validated;
	private List<ElementValidationListener> listeners;
	private boolean keepFocusOnNotValidated;
	private T component;
	
	
	public AbstractValidator(T component) {
		if (component==null)
			throw new NullPointerException("component is null");
		this.component = component;
		validated = false;
		listeners = new ArrayList<ElementValidationListener> ();
		keepFocusOnNotValidated = false;
	}

	
	
	public boolean isValidated() {
		return validated;
	}

	/**
	 * Listeners and the subclass notifyChange run only when the state actually changes, so setting
	 * the same state twice notifies nothing.
	 */
	protected void setValidated(boolean validated) {
		if (this.validated != validated){
			this.validated = validated;
			notifyChange();
		}
	}

	/**
	 * A listener is registered at most once, so repeated adds do not cause duplicate callbacks.
	 */
	public void addValidationListener(ElementValidationListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}
	
	public void removeValidationListener(ElementValidationListener l) {
		if (listeners.contains(l))
			listeners.remove(l);
	}
	

	public T getComponent() {
		return component;
	}

	/**
	 * Indica si se solicita foco cada vez que el componente no esta validado.
	 * @param focus Bandera indicando si el foco debe permanecer en el componente si el componente no 
	 * pasa la validación.
	 */
	public void setKeepFocusOnNotValidated(boolean focus){
		keepFocusOnNotValidated = focus;
	}
	
	
	protected boolean isKeepFocusOnNotValidated(){
		return keepFocusOnNotValidated;
	}

	/**
	 * Subclasses override this to repaint the component and must call super, or listeners are
	 * never told.
	 */
	protected void notifyChange(){
		for (ElementValidationListener l: listeners){
			l.elementValidationChanged(this);
		}
	}
}
