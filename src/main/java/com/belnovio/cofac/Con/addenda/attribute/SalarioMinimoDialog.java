/*
 * Create-or-edit form for a minimum-wage entry: zone, year, date range and wage amount. load
 * copies a SalarioMinimoDto into the controls and shows the dialog. onConfirm checks each input in
 * turn and throws a RuntimeException with a Spanish message at the first bad one. It then builds a
 * new dto and saves it when id is 0 or updates it otherwise. The id field carries the record's
 * identity between load, onConfirm and getId.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public
class SalarioMinimoDialog extends FormDialog {
  DataAccess service;
  /**
   * Zero marks a new record; after saveSalarioMinimo it holds the returned id, which getId
   * reports.
   */
  int id;
  JComboBox zonaCombo;
  JTextField anioField;
  DatePickerField desdeField;
  DatePickerField hastaField;
  BigDecimalTextField salarioField;
  public
  SalarioMinimoDialog(Window owner, DataAccess dataAccess) {
    super(owner);
    service = dataAccess;
    setTitle("Salario Mínimo");
    setFormTitle("displayName");
    setFormDescription("Los campos con asterico (*) son obligatorios");
  }

  @Override
  protected
  JComponent createContent() {
    // The zone choices are fixed to the three letters listed, and onConfirm rejects a blank or
    // null selection.
    zonaCombo = GuiUtils.createComboBox(CollectionUtils.toList(new String[]{"A", "B", "F"}));
    anioField = GuiUtils.createTextField();
    desdeField = new DatePickerField();
    hastaField = new DatePickerField();
    salarioField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    JPanel panel = new JPanel(new MigLayout("insets 10", "[][100!]"));
    panel.add(GuiUtils.createSimpleLabel("Zona (*)"), "r");
    panel.add(zonaCombo, "w 100!, wrap");
    panel.add(GuiUtils.createSimpleLabel("Año (*)"), "r");
    panel.add(anioField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Desde (*)"), "r");
    panel.add(desdeField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Hasta (*)"), "r");
    panel.add(hastaField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Salario (*)"), "r");
    panel.add(salarioField, "growx, wrap");
    panel.add(createAcceptCancelPanel(), "span, c");
    // onConfirm still parses the year itself, so an empty field shows up there as a format error.
    anioField.addKeyListener(new SoloNumerosKeyListener());
    bindEnterNavigation(zonaCombo, anioField);
    bindEnterNavigation(anioField, desdeField);
    bindEnterNavigation(desdeField.getEditor(), hastaField);
    bindEnterNavigation(hastaField.getEditor(), salarioField);
    bindEnterNavigation(salarioField, getAcceptButton());
    return panel;
  }

  public
  boolean load(SalarioMinimoDto dto) {
    buildLayout();
    // dto is dereferenced at once, so callers pass one even for a new record; a year of 0 or less
    // is shown as an empty field.
    id = dto.getId();
    zonaCombo.setSelectedItem(dto.getZona());
    anioField.setText(dto.getAnio() > 0 ? Integer.toString(dto.getAnio()) : null);
    desdeField.setLocalDate(dto.getDesde());
    hastaField.setLocalDate(dto.getHasta());
    salarioField.setValue(dto.getSalario());
    zonaCombo.requestFocus();
    return showDialog();
  }

  public
  int getId() {
    return id;
  }

  @Override
  protected
  void onConfirm() {
    String zona = StringUtils.trimToNull((String)zonaCombo.getSelectedItem());
    if (zona == null) {
      throw new RuntimeException("La zona es inválida");
    }
    // Empty or non-numeric text such as "20a4" throws NumberFormatException and gives the format
    // message. "0" parses but fails the positive check, and that RuntimeException is not a
    // NumberFormatException, so it passes through the catch unchanged.
    int anio = 0;
    try {
      anio = Integer.parseInt(anioField.getText());
      if (anio <= 0) {
        throw new RuntimeException("El año debe ser mayor que 0");
      }
    } catch (NumberFormatException ex) {
      throw new RuntimeException("El año tiene un formato inválido");
    }
    // Each date must be picked; a null from either picker stops the confirm with its own message.
    LocalDate desde = desdeField.getLocalDate();
    if (desde == null) {
      throw new RuntimeException("La fecha desde es inválida");
    }
    LocalDate hasta = hastaField.getLocalDate();
    if (hasta == null) {
      throw new RuntimeException("La fecha hasta es inválida");
    }
    // The value is converted to a BigDecimal before the positivity test, so a wage of 0.00 or a
    // negative one is rejected.
    BigDecimal salario = NumericUtils.safeBg(salarioField.getValue());
    if (NumericUtils.lteZero(salario)) {
      throw new RuntimeException("El salario debe ser mayor que cero");
    }
    SalarioMinimoDto dto = new SalarioMinimoDto();
    dto.setId(id);
    dto.setZona(zona);
    dto.setAnio(anio);
    dto.setDesde(desde);
    dto.setHasta(hasta);
    dto.setSalario(salario);
    // A new record stores its generated id, so later confirms on the same dialog update that
    // record instead of inserting another.
    if (dto.getId() == 0) {
      id = service.saveSalarioMinimo(dto);
    } else {
      service.updateSalarioMinimo(dto);
    }
  }
}
