/*
 * Selection listener that refreshes the owning SalesViewerDialog's products table through
 * loadProducts once a selection change settles.
 */
package com.belnovio.cofac.ventas.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionChangeListener implements ListSelectionListener{
	final SalesViewerDialog owner;
	
	SelectionChangeListener(SalesViewerDialog salesViewerDialog){
		this.owner=salesViewerDialog;
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Skipping adjusting events avoids one DAO query per intermediate selection step, for
		// example while the mouse is dragged.
		if(!e.getValueIsAdjusting()){
			owner.loadProducts();
		}
	}		
}
