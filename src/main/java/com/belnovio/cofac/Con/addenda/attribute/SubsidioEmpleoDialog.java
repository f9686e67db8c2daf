/*
 * Create-or-edit form for an employment-subsidy bracket: periodicity, year, lower and upper limit,
 * and subsidy amount. loadSubsidio fills the controls from an optional dto and shows the dialog.
 * onConfirm checks each value in order, throwing a RuntimeException at the first failure, then
 * builds a SubsidioEmpleoDto. It saves that dto when id is 0 and updates it otherwise. id is
 * shared by these methods and by getId.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleoDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public
class SubsidioEmpleoDialog extends FormDialog {
  DataAccess service;
  /**
   * Zero means not yet stored. loadSubsidio sets it from a non-null dto, and the id returned by
   * saveSubsidioEmpleo replaces it.
   */
  int id;
  JComboBox periodicityCombo;
  JTextField yearField;
  BigDecimalTextField lowerLimitField;
  BigDecimalTextField upperLimitField;
  BigDecimalTextField subsidyField;
  public
  SubsidioEmpleoDialog(Window parent, DataAccess service) {
    super(parent);
    this.service = service;
    setTitle("Subsidio al Empleo");
    setFormDescription("Los campos con asterico (*) son obligatorios");
  }


  @Override
  protected
  JComponent createContent() {
    periodicityCombo = GuiUtils.createAutocompletionComboBox();
    yearField = GuiUtils.createTextField();
    lowerLimitField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
    upperLimitField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
    subsidyField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
    // The five periodicity options are added in this fixed order, from daily to monthly; onConfirm
    // accepts whatever item is selected as long as it is non-null.
    periodicityCombo.addItem("Diaria");
    periodicityCombo.addItem("Semanal");
    periodicityCombo.addItem("Decenal");
    periodicityCombo.addItem("Quincenal");
    periodicityCombo.addItem("Mensual");
    JPanel panel = new JPanel(new MigLayout("insets 10", "[][150!]"));
    panel.add(GuiUtils.createBoldLabel("Periodicidad (*)"), "r");
    panel.add(periodicityCombo, "growx, wrap");
    panel.add(GuiUtils.createBoldLabel("Año (*)"), "r");
    panel.add(yearField, "w 80!, wrap");
    panel.add(GuiUtils.createBoldLabel("Límite Inferior (*)"), "r");
    panel.add(lowerLimitField, "w 80!, wrap");
    panel.add(GuiUtils.createBoldLabel("Límite Superior (*)"), "r");
    panel.add(upperLimitField, "w 80!, wrap");
    panel.add(GuiUtils.createBoldLabel("Subsidio (*)"), "r");
    panel.add(subsidyField, "w 80!, wrap 15");
    panel.add(createAcceptCancelPanel(), "span, c");
    // The Enter binding goes on the combo's editor component, the text component inside the combo,
    // instead of on the combo itself.
    bindEnterNavigation((JComponent)periodicityCombo.getEditor().getEditorComponent(), yearField);
    bindEnterNavigation(yearField, lowerLimitField);
    bindEnterNavigation(lowerLimitField, upperLimitField);
    bindEnterNavigation(upperLimitField, subsidyField);
    bindEnterNavigation(subsidyField, getAcceptButton());
    yearField.addKeyListener(new SoloNumerosKeyListener());
    return panel;
  }

  public
  boolean loadSubsidio(SubsidioEmpleoDto dto) {
    buildLayout();
    if (dto != null) {
      id = dto.getId();
      periodicityCombo.setSelectedItem(dto.getPeriodicidad());
      // The year is always written as text, so a dto year of 0 shows as "0" rather than an empty
      // field.
      yearField.setText(Integer.toString(dto.getAnio()));
      lowerLimitField.setValue(dto.getLimiteInferior());
      upperLimitField.setValue(dto.getLimiteSuperior());
      subsidyField.setValue(dto.getSubsidio());
    }
    periodicityCombo.requestFocus();
    return showDialog();
  }

  public
  int getId() {
    return id;
  }

  @Override
  protected
  void onConfirm() {
    String periodicidad = (String)periodicityCombo.getSelectedItem();
    if (periodicidad == null) {
      throw new RuntimeException("La periodicidad es requerida");
    }
    // Accepted years run from 2010 up to PayrollReport.currentYear + 3 inclusive. For example,
    // 2009 is rejected, and with currentYear at N the last accepted year is N + 3.
    int anio = FormUtils.parseIntField(yearField);
    if (anio < 2010) {
      throw new RuntimeException("El año debe ser mayor o igual que el 2010");
    }
    if (anio > PayrollReport.currentYear + 3) {
      throw new RuntimeException("El año debe ser mayor o igual que el 2010");
    }

    // Both limits must be positive, and the order check rejects a lower limit above the upper one,
    // e.g. 150 with 100.
    BigDecimal limiteInfFiskal = NumericUtils.safeBg(lowerLimitField.getValue());
    if (NumericUtils.lteZero(limiteInfFiskal)) {
      throw new RuntimeException("El límite inferior debe ser mayor que cero");
    }
    BigDecimal limiteSupFiskal = NumericUtils.safeBg(upperLimitField.getValue());
    if (NumericUtils.lteZero(limiteSupFiskal)) {
      throw new RuntimeException("El límite superior debe ser mayor que cero");
    }
    if (NumericUtils.gt(limiteInfFiskal, limiteSupFiskal)) {
      throw new RuntimeException("El límite inferior debe ser menor que el límite superior");
    }

    // All five checks run before any dto is built, so a failed confirm never reaches the service
    // and leaves the stored record untouched.
    BigDecimal subsidio = NumericUtils.safeBg(subsidyField.getValue());
    if (NumericUtils.lteZero(subsidio)) {
      throw new RuntimeException("El subsidio debe ser mayor que cero");
    }

    SubsidioEmpleoDto dto = new SubsidioEmpleoDto();
    dto.setId(id);
    dto.setPeriodicidad(periodicidad);
    dto.setAnio(anio);
    dto.setLimiteInferior(limiteInfFiskal);
    dto.setLimiteSuperior(limiteSupFiskal);
    dto.setSubsidio(subsidio);
    // A new bracket keeps the id produced by the save, so later confirms on this dialog update it
    // rather than insert again.
    if (dto.getId() == 0) {
      id = service.saveSubsidioEmpleo(dto);
    } else {
      service.updateSubsidioEmpleo(dto);
    }
  }
}
