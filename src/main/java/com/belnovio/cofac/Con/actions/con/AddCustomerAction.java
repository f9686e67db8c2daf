/*
 * Action on the imported sales invoice screen that asks the screen to create a customer. It is
 * enabled only when the session allows it, a sale is loaded, and neither an income nor a customer
 * is set yet.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class AddCustomerAction extends DefaultAction implements Observer {

	 final ImportedSalesInvoiceScreen owner;
	  
	  AddCustomerAction(ImportedSalesInvoiceScreen screen) {
	    this.owner=screen;
	    super();
	}

	  public void init() {
	    setEnabled(checkEnabled());
	    owner.registerObserver(this);

	    putValue(Action.NAME, "Agregar");
	    putValue(Action.SHORT_DESCRIPTION, "Agregar cliente");
	    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
	    // A StampedEnabler is also registered for the screen's "actualizar" event, in addition to
	    // the observer registration above.
	    owner.addListener("actualizar", new StampedEnabler(this));
	  }

	  /**
	   * Example: once the sale has an income the action disables, even if no customer is set.
	   */
	  protected boolean checkEnabled() {
		  return owner.getSession().isAllowed() 
				  		&& owner.getIncome() == null 
				  		&& owner.getSale() != null
	                    && owner.getCustomer() == null;
	  }

	  protected void doAction(ActionEvent evt) {
		  owner.createCustomer();
	    }

	  public void update(Observable o, Object arg) {
		    setEnabled(checkEnabled());
	  }
}
