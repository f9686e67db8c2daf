/*
 * Edits or creates a holiday for one company, made of a date and a reason. fillForm builds the
 * layout, loads an existing DiaFestivoDto if one is given, and shows the dialog. onConfirm checks
 * both fields, builds a new DiaFestivoDto stamped with the company id, and saves or updates it
 * depending on whether the id is zero.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.time.LocalDate;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Un dialogo para datos de Dia Festivo
 */
public class HolidayDialog extends FormDialog {
  // Servicio
  DataAccess service;
  /**
   * Copied onto every record that onConfirm sends to the service.
   */
  int companyId;

  // Campos del formulario
  DatePickerField datePicker;
  JTextField reasonField;

  /**
   * Zero for a new holiday; it is set from fillForm when editing and from the value saveDiaFestivo
   * returns after an insert, so getId reports the stored key.
   */
  int id;

  /**
   * Crea un nuevo dialogo
   */
  public HolidayDialog(Window owner, DataAccess service, int companyId) {
    super(owner);

    this.service = service;
    this.companyId = companyId;

    setTitle("Dia Festivo");
    setFormDescription("Los campos con asterico (*) son obligatorios");
  }

  /**
   * Contenido
   */
  @Override
  protected JComponent createContent() {
    datePicker = new DatePickerField();
    reasonField = GuiUtils.createTextField();

    JPanel panelCenter = new JPanel(
      new MigLayout("insets 10",
        "[][600!]")
    );

    panelCenter.add(GuiUtils.createBoldLabel("Fecha (*)"), "r");
    panelCenter.add(datePicker, "w 100!, wrap");

    panelCenter.add(GuiUtils.createBoldLabel("Motivo (*)"), "r");
    panelCenter.add(reasonField, "growx, wrap 15");

    panelCenter.add(createAcceptCancelPanel(), "span, c");

    bindEnterNavigation(datePicker.getEditor(), reasonField);
    bindEnterNavigation(reasonField, getAcceptButton());

    return panelCenter;
  }

  /**
   * Llena los campos con informacion
   */
  public boolean fillForm(DiaFestivoDto holiday) {
    buildLayout();

    if (holiday != null) {
      this.id = holiday.getId();
      this.datePicker.setLocalDate(holiday.getFecha());
      this.reasonField.setText(holiday.getMotivo());

      // no puede cambiar la fecha
      datePicker.setEditable(false);
    }

    // Focus goes to the date picker in both cases, even when it was made read-only for an edit.
    datePicker.requestFocus();
    return this.showDialog();
  }

  public int getId() {
    return id;
  }

  public LocalDate getDate() {
    return datePicker.getLocalDate();
  }

  public String getReason() {
    // Blank text becomes null, so "   " gives null, which onConfirm rejects as a missing reason.
    return StringUtils.trimToNull(reasonField.getText());
  }

  @Override
  protected void onConfirm() {
    LocalDate date = getDate();
    String cause = getReason();

    // The date is checked before the reason, so when both are missing the date message is the one
    // thrown.
    if (date == null) {
      throw new RuntimeException("La fecha es inválida");
    }

    if (cause == null) {
      throw new RuntimeException("El motivo es requerido");
    }

    // Arma la entidad con la informacion proporcionada;
    // un id en cero indica una insercion

    DiaFestivoDto holiday = new DiaFestivoDto();
    holiday.setId(this.id);
    holiday.setFecha(date);
    holiday.setMotivo(cause);
    holiday.setEmpresaId(companyId);

    if (holiday.getId() == 0) {
      id = service.saveDiaFestivo(holiday);
    } else {
      service.updateDiaFestivo(holiday);
    }
  }
}
