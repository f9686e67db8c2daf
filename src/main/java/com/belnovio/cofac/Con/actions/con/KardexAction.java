/*
 * Action that opens the kardex report for the stock panel's selected row. It is enabled only while
 * the session allows it and exactly one row is selected, and it re-checks this on panel
 * notifications and on table selection changes.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

class KardexAction extends DefaultAction implements Observer {

	final ProductStockReportPanel report;
	
	KardexAction(ProductStockReportPanel panel)
	{
		report=panel;
		super();
	}

  protected void init()
  {
    setEnabled(checkEnabled());
    report.registerObserver(this);

    putValue(Action.NAME, "Kardex");
    putValue(Action.SHORT_DESCRIPTION, "Generar el kardex de movimientos del producto");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calendar_view_month.png"));

    // Events are skipped while the selection is still adjusting, so a drag selection updates the
    // enabled state once, when it settles.
    report.getTable().getSelectionModel().addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting()) 
        setEnabled(checkEnabled());
    });
  }

  protected boolean checkEnabled()
  {
    return report.getSession().isAllowed() && report.getTable().getSelectedRowCount() == 1;
  }

  public void doAction(ActionEvent evt)
  {
	  report.showKardex();
  }

  public void update(Observable o, Object arg)
  {
    setEnabled(checkEnabled());
  }
}
