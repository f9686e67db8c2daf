/*
 * Modal form that creates or edits a student (alumno) belonging to one persona. createContent
 * builds name fields, combos for sex, birth date and birth state, and a CURP split into a
 * 16-character body and a 2-character check part; any combo action recomputes the body through
 * generateCurp. loadAlumno is the public method that builds the layout, fills the fields from an
 * optional dto and shows the dialog. onConfirm validates by throwing RuntimeException with a
 * message, assembles an AlumnoDto and hands it to the record service, and the resulting id stays
 * readable through getAlumnoId.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.AlumnoDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CurpGenerator;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class AlumnoDialog extends FormDialog {
  RecordService recordService;
  int personaId;
  /**
   * Stays 0 until a dto is loaded or a save returns an id; onConfirm uses 0 to mean a new record.
   */
  int alumnoId;
  JTextField nombreField;
  JTextField paternoField;
  JTextField maternoField;
  JTextField curpField;
  JTextField digitoField;
  JComboBox sexoCombo;
  JComboBox estadoCombo;
  JComboBox mesCombo;
  JComboBox diaCombo;
  JComboBox anioCombo;

  public AlumnoDialog(Window window, RecordService recordService, int personaId) {
    super(window);
    this.recordService = recordService;
    this.personaId = personaId;
    setTitle("Alumno");
    setFormTitle("displayName");
    setFormDescription("Los campos con asterisco (*) son obligatorios");
  }

  @Override
  protected JComponent createContent() {
    List sexos = new ArrayList();
    sexos.add("Hombre");
    sexos.add("Mujer");
    // Day ids run from 1 to 31 and match the id values passed to generateCurp and to Calendar's
    // day-of-month field.
    List dias = new ArrayList();
    for (int i = 1; i <= 31; ++i) {
      dias.add(new NamedObject(i, FormatUtils.TwoDigitsFormat.format(i)));
    }
    // Month ids are zero-based (Enero is 0), matching java.util.Calendar's MONTH field, which both
    // loadAlumno and onConfirm read and write directly.
    List meses = new ArrayList();
    meses.add(new NamedObject(0, "Enero"));
    meses.add(new NamedObject(1, "Febrero"));
    meses.add(new NamedObject(2, "Marzo"));
    meses.add(new NamedObject(3, "Abril"));
    meses.add(new NamedObject(4, "Mayo"));
    meses.add(new NamedObject(5, "Junio"));
    meses.add(new NamedObject(6, "Julio"));
    meses.add(new NamedObject(7, "Agosto"));
    meses.add(new NamedObject(8, "Septiembre"));
    meses.add(new NamedObject(9, "Octubre"));
    meses.add(new NamedObject(10, "Noviembre"));
    meses.add(new NamedObject(11, "Diciembre"));
    List anios = new ArrayList();
    // Years run from 1930 up to and including PayrollReport.currentYear; a stored birth year
    // outside this range cannot be selected.
    for (int i = 1930; i <= PayrollReport.currentYear; ++i) {
      anios.add(i);
    }

    nombreField = GuiUtils.createTextField();
    paternoField = GuiUtils.createTextField();
    maternoField = GuiUtils.createTextField();
    curpField = GuiUtils.createTextField();
    digitoField = GuiUtils.createTextField();
    sexoCombo = GuiUtils.createComboBox(sexos);
    estadoCombo = GuiUtils.createComboBox(GeographyCatalog.mexicanStatesDifCatalog().getDescriptions());
    diaCombo = GuiUtils.createComboBox(dias);
    mesCombo = GuiUtils.createComboBox(meses);
    anioCombo = GuiUtils.createComboBox(anios);
    GuiUtils.makeAutocompletionComboBox(sexoCombo);
    GuiUtils.makeAutocompletionComboBox(diaCombo);
    GuiUtils.makeAutocompletionComboBox(mesCombo);
    GuiUtils.makeAutocompletionComboBox(anioCombo);
    GuiUtils.makeAutocompletionComboBox(estadoCombo);

    final JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[40!]2[90!]2[60!]2[35!]2[]"));
    panel.add(GuiUtils.createBoldLabel("Nombre (*)"), "r");
    panel.add(nombreField, "span 3, growx, wrap");
    panel.add(GuiUtils.createBoldLabel("A. Paterno (*)"), "r");
    panel.add(paternoField, "span 3, growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("A. Materno"), "r");
    panel.add(maternoField, "span 3, growx, wrap");

    panel.add(GuiUtils.createBoldLabel("Sexo (*)"), "r");
    panel.add(sexoCombo, "span 2, growx, wrap");

    panel.add(GuiUtils.createBoldLabel("Fecha de Nacimiento (*)"), "r");
    panel.add(diaCombo, "growx, w 35!");
    panel.add(mesCombo, "growx, w 85!");
    panel.add(anioCombo, "growx, w 50!, wrap");

    panel.add(GuiUtils.createBoldLabel("Estado de Nacimiento (*)"), "r");
    panel.add(estadoCombo, "span 2, growx, wrap");

    panel.add(GuiUtils.createBoldLabel("CURP (*)"), "r");
    panel.add(curpField, "span 3, growx");
    panel.add(digitoField, "growx");
    panel.add(GuiUtils.createSimpleLabel("(D\u00edgito Verificador)"), "l, wrap 15");

    panel.add(createAcceptCancelPanel(), "span, center");

    // Text fields get the key listener and every combo gets the CURP listener, so changing sex,
    // date or state overwrites whatever the user typed in curpField.
    final SearchKeyListener keyListener = new SearchKeyListener(this);
    final AlumnoComboListener listener = new AlumnoComboListener(this);
    nombreField.addKeyListener(keyListener);
    paternoField.addKeyListener(keyListener);
    maternoField.addKeyListener(keyListener);
    sexoCombo.addActionListener(listener);
    diaCombo.addActionListener(listener);
    mesCombo.addActionListener(listener);
    anioCombo.addActionListener(listener);
    estadoCombo.addActionListener(listener);
    bindEnterNavigation(nombreField, paternoField);
    bindEnterNavigation(paternoField, maternoField);
    bindEnterNavigation(maternoField, sexoCombo);
    // For combos the Enter binding goes on the editor component, which is where typed keys land
    // when the combo is editable.
    bindEnterNavigation((JComponent) sexoCombo.getEditor().getEditorComponent(), diaCombo);
    bindEnterNavigation((JComponent) diaCombo.getEditor().getEditorComponent(), mesCombo);
    bindEnterNavigation((JComponent) mesCombo.getEditor().getEditorComponent(), anioCombo);
    bindEnterNavigation((JComponent) anioCombo.getEditor().getEditorComponent(), estadoCombo);
    bindEnterNavigation((JComponent) estadoCombo.getEditor().getEditorComponent(), curpField);
    bindEnterNavigation(curpField, digitoField);
    bindEnterNavigation(digitoField, getAcceptButton());
    return panel;
  }

  /**
   * Names are trimmed and upper-cased before being passed on, the day id is 1-31, and the month id
   * is zero-based. Every date combo must have a selection, because a null item makes dia.getId,
   * mes.getId or anio.intValue throw. The result replaces the 16-character body only; digitoField
   * is left untouched.
   */
  final void generateCurp() {
    final String nombre = StringUtils.upperCase(StringUtils.trimToEmpty(this.nombreField.getText()));
    final String paterno = StringUtils.upperCase(StringUtils.trimToEmpty(this.paternoField.getText()));
    final String materno = StringUtils.upperCase(StringUtils.trimToEmpty(this.maternoField.getText()));
    final Integer anio = (Integer) anioCombo.getSelectedItem();
    final NamedObject mes = (NamedObject) mesCombo.getSelectedItem();
    final NamedObject dia = (NamedObject) diaCombo.getSelectedItem();
    final String sexo = (String) this.sexoCombo.getSelectedItem();
    final String estado = (String) estadoCombo.getSelectedItem();
    final String curp = CurpGenerator.generate(nombre, paterno, materno, sexo, dia.getId(), mes.getId(), anio.intValue(), estado);
    curpField.setText(curp);
  }

  /**
   * buildLayout runs first so the fields exist before they are filled. A null dto opens an empty
   * form and leaves alumnoId at its previous value, 0 for a fresh dialog.
   */
  public boolean loadAlumno(AlumnoDto dto) {
    buildLayout();
    if (dto != null) {
      alumnoId = dto.getId();
      nombreField.setText(dto.getNombre());
      paternoField.setText(dto.getPaterno());
      maternoField.setText(dto.getMaterno());
      // The first 16 CURP characters and the 2 check characters are edited in separate fields
      if (StringUtils.trimToNull(dto.getCurp()) == null) {
        curpField.setText(null);
        digitoField.setText(null);
      } else {
        // For an 18-character CURP, characters 0-15 go to curpField and 16-17 go to digitoField; a
        // 10-character value fills curpField and leaves digitoField empty, because substring past
        // the end gives "".
        curpField.setText(StringUtils.substring(dto.getCurp(), 0, 16));
        digitoField.setText(StringUtils.substring(dto.getCurp(), 16));
      }
      sexoCombo.setSelectedItem(dto.getSexo());
      estadoCombo.setSelectedItem(dto.getEstadoNacimiento());
      Calendar cal = DateUtils.getCalendar();
      // The dto must carry a birth date, because Calendar.setTime throws on null.
      cal.setTime(dto.getFechaNacimiento());
      // Calendar constants 5, 2 and 1 are DAY_OF_MONTH, MONTH (zero-based) and YEAR.
      int dia = cal.get(5);
      int mes = cal.get(2);
      int anio = cal.get(1);
      // New NamedObject instances are built with the same id and label as the combo entries; the
      // selection only changes if NamedObject equality matches them against the list items.
      diaCombo.setSelectedItem(new NamedObject(dia, FormatUtils.TwoDigitsFormat.format(dia)));
      mesCombo.setSelectedItem(new NamedObject(mes, CatalogConstants.monthNameByIndex(mes)));
      anioCombo.setSelectedItem(anio);
    }
    nombreField.requestFocus();
    return showDialog();
  }

  public int getAlumnoId() {
    return alumnoId;
  }

  /**
   * Each failed check throws with a message, and nothing is saved. Nombre and paterno need at
   * least 2 characters after trimming, while materno may be empty.
   */
  @Override
  public void onConfirm() {
    final String nombre = StringUtils.trimToEmpty(nombreField.getText());
    if (nombre.length() <= 1) {
      throw new RuntimeException("El nombre es inválido");
    }
    final String paterno = StringUtils.trimToEmpty(paternoField.getText());
    if (paterno.length() <= 1) {
      throw new RuntimeException("El apellido paterno es inválido");
    }
    final String materno = StringUtils.trimToEmpty(maternoField.getText());
    final String sexo = (String) sexoCombo.getSelectedItem();
    final Integer anio = (Integer) anioCombo.getSelectedItem();
    final NamedObject mes = (NamedObject) mesCombo.getSelectedItem();
    final NamedObject dia = (NamedObject) diaCombo.getSelectedItem();
    // Fields 1, 2, 5 set year, month and day; fields 11 to 14 zero hour, minute, second and
    // millisecond, giving midnight. If the calendar is lenient, an impossible date such as day 31
    // with month id 1 rolls into March instead of failing.
    final Calendar cal = DateUtils.getCalendar();
    cal.set(1, anio.intValue());
    cal.set(2, mes.getId());
    cal.set(5, dia.getId());
    cal.set(11, 0);
    cal.set(12, 0);
    cal.set(13, 0);
    cal.set(14, 0);
    final Date fechaNacimiento = cal.getTime();
    final String estado = (String) estadoCombo.getSelectedItem();
    final String curp = StringUtils.trimToEmpty(curpField.getText());
    final String digito = StringUtils.trimToEmpty(digitoField.getText());
    // The body and check part are checked separately for length (16 and 2), then together as one
    // 18-character CURP.
    if (curp.length() != 16) {
      throw new RuntimeException("El CURP debe ser de 16 caracteres");
    }
    if (digito.length() != 2) {
      throw new RuntimeException("El dígito verificador del curp debe ser de 2 caracteres");
    }
    if (!RfcValidator.isValidCurp(curp + digito)) {
      throw new RuntimeException("El CURP no tiene un formato válido");
    }
    final AlumnoDto dto = new AlumnoDto();
    dto.setId(alumnoId);
    dto.setNombre(nombre);
    dto.setPaterno(paterno);
    dto.setMaterno(materno);
    dto.setSexo(sexo);
    dto.setEstadoNacimiento(estado);
    dto.setFechaNacimiento(fechaNacimiento);
    dto.setCurp(curp + digito);
    dto.setPersonaId(personaId);
    // A new record gets its id from the service; an existing one is updated
    if (dto.getId() == 0) {
      // The id returned by saveAlumno is kept in alumnoId, which the caller reads through
      // getAlumnoId after the dialog closes.
      alumnoId = recordService.saveAlumno(dto);
    } else {
      recordService.deleteAlumno(dto);
    }
  }
}
