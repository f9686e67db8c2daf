/*
 * Swing action asking the panel to open the XML of the selected egreso; init registers a
 * TABLE_ROW_SELECTION listener that recomputes the enabled state on each such event.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class XmlAction extends DefaultAction {
   final ComprobantesRecibidosPanel panel;
   
   XmlAction(ComprobantesRecibidosPanel panel) {
    this.panel = panel;
   }

   public void init() {
    setEnabled(checkEnabled());
    putValue(NAME,"XML");
    putValue(SHORT_DESCRIPTION,"Mostrar archivo XML");
    putValue(SMALL_ICON,ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/xml_icon.png"));
    panel.addListener("TABLE_ROW_SELECTION",new XmlEnableListener(this));
   }

   @Override
   protected boolean checkEnabled() {
	   if (panel.getSession().isActive()) {
		   // Exactly one row is required: with two rows selected this returns false without
		   // reading any row, and getSelectedPojo is called only in the single-selection case.
		   if (panel.getTable() != null && panel.getTable().getSelectedRowCount() == 1) {
			   final EgresoDto dto = panel.getTable().getSelectedPojo();// single selection
			   return dto.getXmlId() > 0;
		   }
	   }
	   return false;
   }

   /**
    * Shows the XML file of the selected egreso
    */
   protected void doAction(ActionEvent e) {
	   panel.abrirXml();
   }
}
