/*
 * Edits or creates one row of the vacation table: a name, a seniority range, the number of
 * vacation days and a premium percentage. fillForm builds the layout, copies an existing
 * TablaVacacionesDto into the fields if one is given, and shows the dialog. onConfirm validates
 * the fields in form order and throws on the first failure. It then builds a new
 * TablaVacacionesDto and saves or updates it, with a zero id meaning an insert.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Un dialogo para datos de Rango de Vacaciones
 */
public class VacationRangeDialog extends FormDialog {

  // Servicio
  DataAccess service;

  // Campos del formulario
  JTextField nameField;
  JTextField startSeniorityField;
  JTextField endSeniorityField;
  JTextField daysField;
  BigDecimalTextField premiumField;

  /**
   * Zero for a new range; it is taken from fillForm when editing and replaced by the value
   * saveTablaVacaciones returns after an insert, so getId reports the stored key.
   */
  int id;

  /**
   * Crea un nuevo dialogo
   */
  public VacationRangeDialog(Window owner, DataAccess service) {
    super(owner);

    this.service = service;
    setTitle("Rango de Vacaciones");
    setFormDescription("Los campos con asterico (*) son obligatorios");
  }

  /**
   * Contenido
   */
  @Override
  protected JComponent createContent() {
    nameField = GuiUtils.createTextField();
    startSeniorityField = GuiUtils.createTextField();
    endSeniorityField = GuiUtils.createTextField();
    daysField = GuiUtils.createTextField();
    premiumField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);

    JPanel panelCenter = new JPanel(
      new MigLayout("insets 10",
        "[][200!]")
    );

    panelCenter.add(GuiUtils.createBoldLabel("Nombre (*)"), "r");
    panelCenter.add(nameField, "growx, wrap");

    panelCenter.add(GuiUtils.createBoldLabel("Antigüedad Inicial (*)"), "r");
    panelCenter.add(startSeniorityField, "w 80!, wrap");

    panelCenter.add(GuiUtils.createBoldLabel("Antigüedad Final (*)"), "r");
    panelCenter.add(endSeniorityField, "w 80!, wrap");

    panelCenter.add(GuiUtils.createBoldLabel("Días de Vacaciones (*)"), "r");
    panelCenter.add(daysField, "w 80!, wrap");

    panelCenter.add(GuiUtils.createBoldLabel("% de Prima (*)"), "r");
    panelCenter.add(premiumField, "w 80!, wrap 15");

    panelCenter.add(createAcceptCancelPanel(), "span, c");

    // Enter moves through the fields in form order and ends on the accept button.
    bindEnterNavigation(nameField, startSeniorityField);
    bindEnterNavigation(startSeniorityField, endSeniorityField);
    bindEnterNavigation(endSeniorityField, daysField);
    bindEnterNavigation(daysField, premiumField);
    bindEnterNavigation(premiumField, getAcceptButton());

    // habilita el filtro para aceptar solo numeros
    startSeniorityField.addKeyListener(new SoloNumerosKeyListener());
    endSeniorityField.addKeyListener(new SoloNumerosKeyListener());
    daysField.addKeyListener(new SoloNumerosKeyListener());

    return panelCenter;
  }

  /**
   * Llena los campos con informacion de una regla que se va a editar o nada si es una regla nueva
   */
  public boolean fillForm(TablaVacacionesDto range) {
    buildLayout();

    if (range != null) {
      id = range.getId();
      nameField.setText(range.getNombre());
      // The int values are written as text because these are plain text fields; onConfirm parses
      // them back with FormUtils.parseIntField.
      startSeniorityField.setText(Integer.toString(range.getAntiguedadInicial()));
      endSeniorityField.setText(Integer.toString(range.getAntiguedadFinal()));
      daysField.setText(Integer.toString(range.getDiasVacaciones()));
      premiumField.setValue(range.getPrima());
    }

    // Focus starts on the name field for both new and loaded ranges.
    nameField.requestFocus();
    return this.showDialog();
  }

  public int getId() {
    return id;
  }

  /**
   * Cuando se acepta
   */
  @Override
  protected void onConfirm() {
    // The name is trimmed before the check, so a name made only of spaces is rejected.
    String name = nameField.getText().trim();

    if (name.length() == 0) {
      throw new RuntimeException("El nombre es requerido");
    }

    int startSeniority = FormUtils.parseIntField(startSeniorityField);
    int endSeniority = FormUtils.parseIntField(endSeniorityField);
    // Equal ends form a one-value range and pass: start 5 with end 5 is accepted, while start 6
    // with end 5 is rejected.
    if (startSeniority > endSeniority) {
      throw new RuntimeException("La antiguedad inicial debe ser menor o igual que la final");
    }

    int days = FormUtils.parseIntField(daysField);
    if (days == 0) {
      throw new RuntimeException("Los dias de vacaciones deben ser mayor que cero");
    }

    BigDecimal premium = NumericUtils.safeBg(premiumField.getValue());
    // Zero and negative premiums are both rejected, so a premium of 0 fails while 0.01 passes.
    if (NumericUtils.lteZero(premium)) {
      throw new RuntimeException("El porcentaje de prima debe ser mayor que cero");
    }

    // Arma la regla de vacaciones con la informacion proporcionada;
    // un id en cero indica una insercion

    TablaVacacionesDto rule = new TablaVacacionesDto();
    // The id is carried over so that an update targets the loaded row; it is still zero for a new
    // range.
    rule.setId(this.id);
    rule.setNombre(name);
    rule.setAntiguedadInicial(startSeniority);
    rule.setAntiguedadFinal(endSeniority);
    rule.setDiasVacaciones(days);
    rule.setPrima(premium);

    if (rule.getId() == 0) {
      id = service.saveTablaVacaciones(rule);
    } else {
      service.updateTablaVacaciones(rule);
    }
  }
}
