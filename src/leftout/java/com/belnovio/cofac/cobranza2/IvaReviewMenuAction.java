/*
 * Toolbar drop-down that offers DeductibleIvaExportAction and AllIvaPaymentsExportAction for the
 * IVA review export. init sets the starting enabled state and registers with the owner panel as an
 * Observer. Each later notification re-runs checkEnabled, so the button stays enabled only while
 * the owner's access allows editing.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class IvaReviewMenuAction extends ShowDropDownMenuAction implements Observer {
   final PagoPolizaPanel owner;

   IvaReviewMenuAction(PagoPolizaPanel owner) {
      super(new Action[]{new DeductibleIvaExportAction(owner), new AllIvaPaymentsExportAction(owner)});
      this.owner = owner;
   }

   @Override
   public void init() {
      setEnabled(checkEnabled());
      owner.addObserver(this);
      putValue(NAME, "Revisión Contable-Fiscal IVA");
      putValue(SHORT_DESCRIPTION,
            "Exporta a excel un reporte comparativo entre los egresos registrados y sus pólizas de egreso");
      putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/edit-find.png"));
   }

   @Override
   protected boolean checkEnabled() {
      return owner.getAccess().allowsEdit();
   }

   @Override
   public void update(Observable o, Object arg) {
      setEnabled(checkEnabled());
   }
}
