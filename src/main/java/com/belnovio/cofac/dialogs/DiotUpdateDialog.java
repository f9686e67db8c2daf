/*
 * Modal form that shows a DIOT third party's name, RFC and derived third-party type read-only, and
 * lets the user pick a service type. loadContribuyente builds the layout, fills the fields, fills
 * the service-type combo with the options for national or foreign parties, and shows the dialog.
 * The getters read the chosen values back after the dialog closes.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class DiotUpdateDialog extends FormDialog {
  JTextField contribuyenteField;
  JTextField rfcField;
  JTextField tipoTerceroField;
  JComboBox tipoServicioCombo;

  public DiotUpdateDialog(Window owner) {
    super(owner);
    setTitle("Actualizar");
    setFormTitle("Actualizar");
    setFormDescription("Seleccione los datos para la DIOT");
  }

  @Override
  protected JComponent createContent() {
    contribuyenteField = GuiUtils.createTextField();
    rfcField = GuiUtils.createTextField();
    tipoTerceroField = GuiUtils.createTextField();
    tipoServicioCombo = GuiUtils.createComboBox();
    // Column 1 holds labels and column 3 a 250dlu field; odd rows hold content, even rows are
    // gaps, and row 9 spans all three columns for the buttons.
    final FormLayout layout = new FormLayout("p, 3dlu, 250dlu",
        "p, 3dlu, p, 3dlu, p, 3dlu, p, 10dlu, p"
    );
    final PanelBuilder builder = new PanelBuilder(layout);
    final CellConstraints cc = new CellConstraints();
    builder.setDefaultDialogBorder();
    builder.addLabel("Contribuyente", cc.xy(1, 1));
    builder.add(GuiUtils.setReadOnly(contribuyenteField), cc.xy(3, 1));
    builder.addLabel("RFC", cc.xy(1, 3));
    builder.add(GuiUtils.setReadOnly(rfcField), cc.xy(3, 3));

    builder.addLabel("Tipo de Tercero", cc.xy(1, 5));
    builder.add(GuiUtils.setReadOnly(tipoTerceroField), cc.xy(3, 5));
    builder.addLabel("Tipo de Servicio", cc.xy(1, 7));
    builder.add(tipoServicioCombo, cc.xy(3, 7));
    builder.add(createAcceptCancelPanel(), cc.xyw(1, 9, 3, "c, c"));
    return builder.getPanel();
  }

  /**
   * buildLayout must precede the setText calls so the fields exist. The result is whatever
   * showDialog reports.
   */
  public boolean loadContribuyente(String contribuyente, String rfc, String tipoTercero, String tipoServicio) {
    buildLayout();
    contribuyenteField.setText(contribuyente);
    rfcField.setText(rfc);
    // The generic foreign RFC marks a foreign third party
    tipoTerceroField.setText("XEXX010101000".equals(rfc) ? "Extranjero" : "Nacional");
    // Clearing first keeps items from accumulating when the dialog is loaded again with another
    // RFC.
    tipoServicioCombo.removeAllItems();
    // National parties get five service types; the foreign RFC gets three, including import of
    // goods or services.
    if (!"XEXX010101000".equals(rfc)) {
      tipoServicioCombo.addItem("Enajenación de Bienes");
      tipoServicioCombo.addItem("Prestación de Servicios Profesionales");
      tipoServicioCombo.addItem("Uso o Goce Temporal de Bienes");
      tipoServicioCombo.addItem("Importaión por Transferencia Virtual");
      tipoServicioCombo.addItem("Otros");
    } else {
      tipoServicioCombo.addItem("Enajenación de Bienes");
      tipoServicioCombo.addItem("Prestación de Servicios Profesionales");
      tipoServicioCombo.addItem("Importación de Bienes o Servicios");
    }
    // Adding to an empty combo selects the first item. If the combo is not editable and
    // tipoServicio is not in the list, that first option stays selected.
    tipoServicioCombo.setSelectedItem(tipoServicio);
    tipoServicioCombo.requestFocus();
    return showDialog();
  }

  /**
   * Returns the derived "Extranjero" or "Nacional" label, not text the user typed.
   */
  public String getTipoTercero() {
    return tipoTerceroField.getText();
  }

  public String getTipoServicio() {
    return (String) tipoServicioCombo.getSelectedItem();
  }
}
