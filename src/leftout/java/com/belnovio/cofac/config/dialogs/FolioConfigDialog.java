/*
 * Edits three CFDI series values from a SerieConfig: cash and credit series for invoices to
 * clients, and a cash series for invoices to the public. loadConfig fills the fields from the
 * config, or leaves them reset when it is null, then shows the dialog. Callers read the trimmed
 * values back through the getters.
 */
package com.belnovio.cofac.config.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.SerieConfig;
import com.belnovio.cofac.gui.common.BaseDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class FolioConfigDialog extends BaseDialog {
  JTextField cashClientSeriesField;
  JTextField publicSeriesField;
  JTextField creditClientSeriesField;

  public FolioConfigDialog(Window owner) {
    super(owner);
    setTitle("Configurar Folio");
    setHeaderTitle("displayName");
    setHeaderMessage("Indique la configuración");
  }

  @Override
  protected JComponent buildContent() {
    this.cashClientSeriesField = GuiUtils.createTextField();
    this.publicSeriesField = GuiUtils.createTextField();
    this.creditClientSeriesField = GuiUtils.createTextField();

    // A label column plus two 70px columns headed Contado and Crédito. The public series sits only
    // under the Contado column.
    var panel = new JPanel(new MigLayout("insets 10", "[]3[70!]3[70!]"));
    // "skip 1" leaves the label cell empty so the headers line up above the two field columns.
    panel.add(GuiUtils.createSimpleLabel("Contado"), "skip 1, al c");
    panel.add(GuiUtils.createSimpleLabel("Crédito"), "al c, wrap");
    panel.add(GuiUtils.createSimpleLabel("Serie para CFDI's a Clientes"), "r");
    panel.add(cashClientSeriesField, "growx");
    panel.add(creditClientSeriesField, "growx, wrap");

    panel.add(GuiUtils.createSimpleLabel("Serie para CFDI's al Público"), "r");
    panel.add(publicSeriesField, "growx, wrap 15");

    panel.add(createButtonPanel(), "span, al c");
    // Focus moves across the client row, cash then credit, before dropping to the public series.
    chainFocus(cashClientSeriesField, creditClientSeriesField);
    chainFocus(creditClientSeriesField, publicSeriesField);
    chainFocus(publicSeriesField, getAcceptButton());
    return panel;
  }

  public String getCashClientSeries() {
    return cashClientSeriesField.getText().trim();
  }

  public String getPublicSeries() {
    return publicSeriesField.getText().trim();
  }

  public String getCreditClientSeries() {
    return creditClientSeriesField.getText().trim();
  }

  /**
   * The class adds no validation of its own, so any text, including empty text, comes back through
   * the getters.
   */
  public boolean loadConfig(SerieConfig seriesConfig) {
    resetDialog();
    if (seriesConfig != null) {
      cashClientSeriesField.setText(seriesConfig.getSerieClientesContado());
      publicSeriesField.setText(seriesConfig.getSeriePublicoContado());
      creditClientSeriesField.setText(seriesConfig.getSerieClientesCredito());
    }
    return showDialog();
  }
}
