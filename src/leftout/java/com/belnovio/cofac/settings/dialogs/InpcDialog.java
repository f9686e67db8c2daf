/*
 * Edits the INPC value of one month and saves it through the config service. buildPanel creates
 * the year field, month combo and INPC field, and preselects the month before the configured one.
 * loadInpc either fills the form from an existing record and locks its year and month, or leaves
 * it open for a new entry, then shows the dialog. onAccept validates the fields and passes
 * buildDto's result to saveInpc.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.dto.global.fiscal.InpcDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.settings.base.BaseDialog;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class InpcDialog extends BaseDialog {
  ConfigService settings;
  JTextField yearField;
  JComboBox monthCombo;
  BigDecimalTextField inpcField;

  public InpcDialog(Window owner, ConfigService settings) {
    super(owner);
    this.settings = settings;
    setTitle("INPC");
    setDescription("Todos los campos son obligatorios");
  }

  @Override
  protected JComponent buildPanel() {
    yearField = GuiUtils.createTextField();
    monthCombo = GuiUtils.createComboBox();
    inpcField = GuiUtils.createBigDecimal(6, 6, FormatUtils.MillionFormatSixDigits);

    CofacUtils.fillMonthCombo(monthCombo);

    // Combo indexes match Calendar months, so the default is the month before the configured one:
    // a configured January gives December of the previous year, and a configured March (2) selects
    // index 1, February.
    if (AppHelpers.AnioConfig.month == Calendar.JANUARY) {
      yearField.setText(Integer.toString(AppHelpers.AnioConfig.year - 1));
      monthCombo.setSelectedIndex(Calendar.DECEMBER);
    } else {
      yearField.setText(Integer.toString(AppHelpers.AnioConfig.year));
      monthCombo.setSelectedIndex(AppHelpers.AnioConfig.month - 1);
    }

    final JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[120!]"));
    panel.add(GuiUtils.createBoldLabel("Año (*)"), "r");
    panel.add(yearField, "growx, wrap");
    panel.add(GuiUtils.createBoldLabel("Mes (*)"), "r");
    panel.add(monthCombo, "growx, wrap");
    panel.add(GuiUtils.createBoldLabel("INPC (*)"), "r");
    panel.add(inpcField, "growx, wrap 15");
    panel.add(createButtons(), "span, c");

    // Chains year, month, INPC and finally the save action, in the same order the fields are laid
    // out.
    link(yearField, monthCombo);
    link(monthCombo, inpcField);
    link(inpcField, createSaveAction());

    yearField.addKeyListener(new SoloNumerosKeyListener());
    return panel;
  }

  public boolean loadInpc(InpcDto inpc)
  {
    reset();

    // An existing record keeps its period: year and month come from its start date and are
    // disabled, so only the value can change and buildDto produces the same id again.
    if (inpc != null) {
      final Calendar calendar = DateUtils.getCalendar();
      calendar.setTime(inpc.getDesde());
      yearField.setText(Integer.toString(calendar.get(Calendar.YEAR)));
      monthCombo.setSelectedIndex(calendar.get(Calendar.MONTH));
      inpcField.setValue(inpc.getInpc());
      yearField.setEnabled(false);
      monthCombo.setEnabled(false);
      inpcField.requestFocus();
    } else {
      yearField.requestFocus();
    }

    return showDialog();
  }

  /**
   * Rebuilds the whole month from the form, from midnight on its first day to one millisecond
   * before the next month starts. The id is read after stepping back that millisecond, so it stays
   * in the chosen month: March 2024 gives id 202403, running from 1 March 00:00:00.000 to 31 March
   * 23:59:59.999.
   */
  public InpcDto buildDto() {
    final int year = Integer.parseInt(yearField.getText().trim());
    final NamedObject month = (NamedObject) monthCombo.getSelectedItem();
    final Calendar calendar = DateUtils.getCalendar();
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month.getId());
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    final Date firstDay = calendar.getTime();
    calendar.add(Calendar.MONTH, 1);
    calendar.add(Calendar.MILLISECOND, -1);
    final Date lastDay = calendar.getTime();
    final InpcDto inpc = new InpcDto();
    inpc.setId(calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1);
    inpc.setDesde(firstDay);
    inpc.setHasta(lastDay);
    inpc.setInpc((BigDecimal) inpcField.getValue());
    return inpc;
  }

  /**
   * Each failed check throws, so later checks and buildDto only see a non-blank year, a selected
   * month and a non-null INPC greater than zero, and saveInpc runs only if every check passes.
   */
  @Override
  protected void onAccept() {
    if (yearField.getText().trim().length() == 0) {
      throw new RuntimeException("El año es requerido");
    }
    final int year = Integer.parseInt(yearField.getText().trim());
    if (year <= 1980 || year >= 2050) {
      throw new RuntimeException("El año debe estar entre 1980 y 2050");
    }
    if (monthCombo.getSelectedItem() == null) {
      throw new RuntimeException("El mes es requerido");
    }
    if (inpcField.getValue() == null) {
      throw new RuntimeException("El INPC es requerido");
    }
    if (NumericUtils.lteZero((BigDecimal) inpcField.getValue())) {
      throw new RuntimeException("El INPC debe ser mayor que cero");
    }
    settings.saveInpc(buildDto());
  }
}
