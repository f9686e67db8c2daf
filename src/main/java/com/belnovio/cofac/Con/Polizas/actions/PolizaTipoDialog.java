/*
 * Changes a policy's type and number. The header shows the current type, period and number, and
 * the type combo starts on the current type. On confirm, the policy id, the chosen type and the
 * entered number go to polizaService.setEstatusEjercicio. getTipoSeleccionado and
 * getNumeroIngresado read the choices back.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class PolizaTipoDialog extends FormDialog {

  RecordService polizaService;
  PolizaDto poliza;

  JComboBox comboTipo;
  JTextField campoNumero;

  public PolizaTipoDialog(Window owner, RecordService polizaService, PolizaDto poliza) {
    super(owner);
    this.polizaService = polizaService;
    this.poliza = poliza;
    setTitle("Modificar Tipo");
    setFormTitle("Póliza Actual: " + poliza.getTipoString() + ", " + poliza.getEjercicio() + "-"
        + FormatUtils.TwoDigitsFormat.format(poliza.getPeriodo()) + ":" + poliza.getNumero());
    setFormDescription("Indique el nuevo tipo y el nuevo número");
  }

  @Override
  protected JComponent createContent() {
    this.comboTipo = GuiUtils.createComboBox();
    this.campoNumero = GuiUtils.createTextField();
    // Ids 1 to 3 sit at indexes 0 to 2, so current type t is preselected at index t - 1; this
    // needs the policy's type to be between 1 and 3.
    comboTipo.addItem(new NamedObject(1, "Ingreso"));
    comboTipo.addItem(new NamedObject(2, "Egreso"));
    comboTipo.addItem(new NamedObject(3, "Diario"));
    comboTipo.setSelectedIndex(poliza.getTipo() - 1);
    campoNumero.setText(Integer.toString(poliza.getNumero()));

    JPanel pnl = new JPanel(new MigLayout("insets 10", "[]5[50!]0[100!][50!]"));
    pnl.add(GuiUtils.createBoldLabel("Tipo"), "al r");
    pnl.add(comboTipo, "span, growx, wrap");
    pnl.add(GuiUtils.createBoldLabel("Número"), "al r");
    pnl.add(campoNumero, "growx, wrap 15");
    pnl.add(createAcceptCancelPanel(), "span, al c");

    // Keystrokes are filtered to digits; Enter moves from the type combo to the number field and
    // then to the accept button.
    this.campoNumero.addKeyListener(new SoloNumerosKeyListener());

    bindEnterNavigation(comboTipo, campoNumero);
    bindEnterNavigation(campoNumero, getAcceptButton());

    return pnl;
  }

  @Override
  protected void afterLayout() {
    comboTipo.requestFocus();
  }

  public int getTipoSeleccionado() {
    return ((NamedObject) comboTipo.getSelectedItem()).getId();
  }

  public int getNumeroIngresado() {
    return CfdiReportUtils.parseIntOrZero(campoNumero.getText().trim());
  }

  @Override
  protected void onConfirm() {
    int tipoNuevo = getTipoSeleccionado();
    // Keeping the current type is rejected by throwing before the service call; only a changed
    // type, with whatever number was entered, reaches the service.
    if (tipoNuevo == poliza.getTipo()) {
      throw new RuntimeException("El nuevo tipo de la póliza es el mismo que el actual");
    }
    int numeroNuevo = getNumeroIngresado();
    polizaService.setEstatusEjercicio(poliza.getId(), tipoNuevo, numeroNuevo);
  }
}
