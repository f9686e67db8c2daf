/*
 * Toolbar action for the stock report panel that hands each click to the panel's runAbcAnalysis.
 * It is enabled only while the panel's session allows it, and it re-checks that whenever the panel
 * notifies its observers.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

class AbcAction extends DefaultAction implements Observer {

	final ProductStockReportPanel report;
	
	AbcAction(ProductStockReportPanel panel)	{
		  report=panel;
		  super();
	}

	  protected void init() {
	    setEnabled(checkEnabled());
	    report.registerObserver(this);

	    putValue(Action.NAME, "Clasificación ABC");
	    putValue(Action.SHORT_DESCRIPTION, "Ejecutar clasificación ABC de los productos utilizando el principio de Pareto");
	    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/spellcheck.png"));
	  }

	  protected boolean checkEnabled() {
	    return report.getSession().isAllowed();
	}

	  public void doAction(ActionEvent evt) {
		  report.runAbcAnalysis();
	  }

  /**
   * The panel calls this on each notification; it recomputes the enabled state from the current
   * session permission.
   */
  public void update(Observable o, Object arg) {
	    setEnabled(checkEnabled());
	  }
	}
