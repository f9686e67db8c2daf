/*
 * Action that stamps the selected cobros through the editor's stampSelected. Its enabled state is
 * computed in init and recomputed on each settled selection change through the attached listener.
 * It is also recomputed whenever an Observable calls update.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class StampAction
        extends DefaultAction implements Observer {

  final CobroRealizadoEditor owner;

  StampAction(CobroRealizadoEditor owner) {
    this.owner = owner;
  }

  public void init() {
    this.setEnabled(checkEnabled());
    owner.registerAction(this);
    putValue(NAME, "Timbrar");
    putValue(SHORT_DESCRIPTION, "Realizar el timbrado de los cobros seleccionados");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/award_star_gold_1.png"));
    owner.getTable().getSelectionModel().addListSelectionListener(new SelectionEnablerListenerC(this));
  }

  protected void doAction(ActionEvent evt) {
    owner.stampSelected();
  }

  @Override
  protected boolean checkEnabled() {
    // The license is checked here because this action extends DefaultAction rather than
    // LicensedAction. An empty selection disables it.
    if (owner.getCalculoModel().isLicensed() && owner.getTable().getSelectedRowCount() > 0) {
      for (CobroRealizadoDto dto : owner.getSelectedDtos()) {
        // Every selected row must be of type CxC or Factoraje, have a nonzero emitido id and no
        // emitido XML yet. A CxC row with emitidoId 5 and emitidoXmlId 0 passes, while one with
        // emitidoXmlId 3 disables the action for the whole selection.
        if (!("CxC".equals(dto.getTipoDocumento())||"Factoraje".equals(dto.getTipoDocumento())) || dto.getEmitidoId() == 0 || dto.getEmitidoXmlId() > 0) {
          return false;
        }
      }
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void update(Observable o, Object arg) {
    this.setEnabled(checkEnabled());
  }
}
