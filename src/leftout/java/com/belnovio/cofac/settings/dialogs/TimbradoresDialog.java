/*
 * Shows five checkboxes, each loaded from a settings flag with its own fixed key, and writes the
 * choices back when accepted. The first checkbox is disabled and onAccept writes only the other
 * four flags, so this dialog never changes the first flag's stored value.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.settings.base.BaseDialog;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TimbradoresDialog extends BaseDialog {
  ConfigService settings;
  JCheckBox invoicingCheck;
  JCheckBox pointOfSaleCheck;
  JCheckBox payrollCheck;
  JCheckBox accountingCheck;
  JCheckBox taxesCheck;

  public TimbradoresDialog(Window owner, ConfigService settings) {
    super(owner);
    this.settings = settings;
    setTitle("Timbradores");
    setHeader("Timbradores");
    setDescription("Indique los timbradores");
  }

  @Override
  protected JComponent buildPanel() {
    invoicingCheck = GuiUtils.createCheckBox("Facturación");
    pointOfSaleCheck = GuiUtils.createCheckBox("Punto de Venta");
    payrollCheck = GuiUtils.createCheckBox("Cálculo de Nómina");
    accountingCheck = GuiUtils.createCheckBox("Contabilidad");
    taxesCheck = GuiUtils.createCheckBox("Impuestos");
    // Each checkbox is paired with its own key here; onAccept must use the same key for each box,
    // or a change would land on a different flag.
    invoicingCheck.setSelected(settings.getFlag("__511__"));
    pointOfSaleCheck.setSelected(settings.getFlag("__512__"));
    payrollCheck.setSelected(settings.getFlag("__513__"));
    accountingCheck.setSelected(settings.getFlag("__514__"));
    taxesCheck.setSelected(settings.getFlag("__515__"));

    final JPanel panel = new JPanel(new MigLayout("insets 10", "[][]"));
    panel.add(DefaultComponentFactory.getInstance().createSeparator("Configuraciones de Timbrado"), "span 3, grow, wrap 10");
    panel.add(invoicingCheck, "span, align left, wrap");
    panel.add(pointOfSaleCheck, "span, align left, wrap");
    panel.add(payrollCheck, "span, align left, wrap");
    panel.add(accountingCheck, "span, align left, wrap");
    panel.add(taxesCheck, "span, align left, wrap 10");
    panel.add(createButtons(), "span, align center");
    // It is disabled after layout, so it still shows the stored flag but cannot be toggled.
    invoicingCheck.setEnabled(false);
    return panel;
  }

  /**
   * There are no checks, so accepting always writes all four remaining flags with whatever the
   * boxes currently show.
   */
  @Override
  protected void onAccept() {
    settings.setFlag("__512__", pointOfSaleCheck.isSelected());
    settings.setFlag("__513__", payrollCheck.isSelected());
    settings.setFlag("__514__", accountingCheck.isSelected());
    settings.setFlag("__515__", taxesCheck.isSelected());
  }
}
