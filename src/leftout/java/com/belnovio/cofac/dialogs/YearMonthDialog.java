/*
 * Dialog asking for a year and a month through two autocompleting combo boxes. confirm prepares
 * and shows it and returns showDialog's result. getYear and getMonth return the ids of the
 * selected NamedObject entries. validateInput throws with a message when either combo has no
 * selection.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.dialogs.base.BaseDialog;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class YearMonthDialog extends BaseDialog {

  public YearMonthDialog(Window window) {
    super(window);
    setTitle("Seleccionar Año/Mes");
    setHeaderTitle("Seleccionar Año/Mes");
    setHeaderDescription("Seleccione un año y mes");
  }

  JComboBox yearCombo;
  JComboBox monthCombo;

  @Override
  protected JComponent createContentPanel() {
    yearCombo = GuiUtils.createAutocompletionComboBox();
    monthCombo = GuiUtils.createAutocompletionComboBox();
    // The year combo is filled by CofacUtils starting from 1990, and the month combo by its month
    // helper.
    CofacUtils.fillYearCombo(yearCombo, 1990, false);
    CofacUtils.fillMonthCombo(monthCombo);

    // The label column sizes to its content and the field column is fixed at 100 pixels, though
    // the year combo is narrowed to 60 with "w 60!".
    JPanel panel = new JPanel(new MigLayout("insets 10 50 10 50", "[][100!]"));
    panel.add(GuiUtils.createBoldLabel("Año *"), "al r");
    panel.add(yearCombo, "w 60!, wrap");
    panel.add(GuiUtils.createBoldLabel("Mes *"), "al r");
    panel.add(monthCombo, "growx, wrap 15");
    panel.add(createButtonPanel(), "span, al c");

    return panel;
  }

  public boolean confirm() {
    // prepareDialog runs before yearCombo is used, since createContentPanel is where it is set.
    prepareDialog();
    yearCombo.requestFocus();
    return showDialog();
  }

  public int getYear() {
    NamedObject object = (NamedObject) yearCombo.getSelectedItem();
    // Returns the entry's NamedObject id rather than its position, and needs a selection: a null
    // item makes getId throw.
    return object.getId();
  }

  /**
   * Relies on the month combo having a selection, which validateInput checks.
   */
  public int getMonth() {
    NamedObject object = (NamedObject) monthCombo.getSelectedItem();
    return object.getId();
  }

  @Override
  protected void validateInput() {
    // Each combo is checked separately, so the message names the year or the month when only one
    // of them lacks a selection.
    if (yearCombo.getSelectedItem() == null) {
      throw new RuntimeException("Seleccione un año válido");
    }
    if (monthCombo.getSelectedItem() == null) {
      throw new RuntimeException("Seleccione un mes válido");
    }
  }
}
