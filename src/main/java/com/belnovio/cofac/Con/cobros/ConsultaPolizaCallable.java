/*
 * Wraps a contact lookup as a ComputeTask: compute() lays out the given ContactDialog, sizes it,
 * and returns the Boolean that the dialog's load gives for the stored name, type and key.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.util2.ComputeTask;

class ConsultaPolizaCallable 
extends ComputeTask {
	final StampAndMailTask parent;
	final ContactDialog dialog;
	final String nombre;
	final String tipo;
	final String clave;
	
	ConsultaPolizaCallable(StampAndMailTask parent, 
			ContactDialog dialog, 
			String nombre, String tipo, String clave) {
		// The fields are set before super() so that they are already in place if the ComputeTask
		// constructor reaches an overridden method.
		this.parent=parent;
		this.dialog=dialog;
		this.nombre=nombre;
		this.tipo=tipo;
		this.clave=clave;
		super();
	}
	
	public Boolean mostrar() {
		// The layout is built before the size is set and the data is loaded, so load works on a
		// dialog that is already assembled.
		dialog.buildLayout();
		dialog.setSize(900,650);
		return dialog.load( 
				nombre, 
				tipo, 
				clave );		
	}
	@Override
	public Object compute() {
		return mostrar();
	}	
}
