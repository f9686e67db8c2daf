/*
 * "Partidas" action for a CobroRealizadoEditor that shows the details of the selected charges
 * through showDetails. It observes the editor, so each notification re-runs checkEnabled through
 * update. It also adds a SelectionCheckListener2 to the table's selection model. The action is
 * enabled only while the context is available and every selected row has a document type that
 * carries line items.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.ListSelectionModel;

final class PartidasAction extends DefaultAction implements Observer {
  final CobroRealizadoEditor panel;

  PartidasAction(final CobroRealizadoEditor panel) {
    super();
    this.panel = panel;
  }

  public void init() {
    setEnabled(checkEnabled());
    panel.registerObserver(this);
    putValue(Action.NAME, "Partidas");
    putValue(Action.SHORT_DESCRIPTION, "Mostrar partidas del CFDI que ampara el cobro");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_view_columns.png"));
    final ListSelectionModel selectionModel = panel.getTable().getSelectionModel();
    selectionModel.addListSelectionListener(new SelectionCheckListener2(this));
  }

  protected void doAction(final ActionEvent event) {
    panel.showDetails();
  }

  @Override
  protected boolean checkEnabled() {
    if (!panel.getContext().isAvailable()) {
      return false;
    }
    // At least one row must be selected; unlike single-row actions, several rows are allowed.
    if (panel.getTable().getSelectedRowCount() <= 0) {
      return false;
    }
    final List<CobroRealizadoDto> selection = panel.getSelectedDtos();
    // Every selected row must be CxC, CfdiEmitido or CfdiRecibido. Two CxC rows plus one row of
    // any other type disable the action, and the first disallowed row ends the loop early.
    for (final CobroRealizadoDto dto : selection) {
      final String tipoDocumento = dto.getTipoDocumento();
      if (!"CxC".equals(tipoDocumento) && !"CfdiEmitido".equals(tipoDocumento) && !"CfdiRecibido".equals(
        tipoDocumento
      )) {
        return false;
      }
    }
    // This is reached only when every selected row has passed the type check.
    return true;
  }

  @Override
  public void update(final Observable observable, final Object arg) {
    setEnabled(checkEnabled());
  }

}
