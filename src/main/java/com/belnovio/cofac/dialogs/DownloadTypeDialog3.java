/*
 * Form dialog that gathers the criteria for downloading CFDI's from the SAT in one of three modes,
 * chosen by radio buttons: a whole month, a date range with optional time of day, or a list of
 * UUID's. createContent builds and fills the widgets, lays them out and calls updateEnabledState,
 * so only the inputs of the selected mode are editable. onConfirm validates range or UUID input,
 * and callers then read the criteria through the getters. getStartDate and getEndDate throw in
 * UUID mode, so isModeSelected should be checked before calling them.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.aux.catalog.ComplementFilter;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;

import java.awt.Font;
import java.awt.Window;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

/**
 * Dialogo para seleccionar los tipos de descarga.
 */
@SuppressWarnings("serial") 
public class DownloadTypeDialog3 extends FormDialog{
  
  /**
   * Holds Integer years rather than NamedObjects, which is why getStartDate casts its selection to
   * Number.
   */
  JComboBox yearCombo;
  JComboBox monthCombo;
  JTextField rfcField;
  JComboBox complementCombo;
  JXDatePicker fromDatePicker;
  JXDatePicker toDatePicker;
  JCheckBox timeCheckBox;
  /**
   * The six time combos hold NamedObjects whose id is the numeric hour, minute or second and whose
   * label is two-digit padded.
   */
  JComboBox fromHourCombo;
  JComboBox fromMinuteCombo;
  JComboBox fromSecondCombo;
  JComboBox toHourCombo;
  JComboBox toMinuteCombo;
  JComboBox toSecondCombo;
  JTextArea uuidArea;
  
  /**
   * Groups the three mode radios so exactly one can be selected; monthRadio starts selected.
   */
  ButtonGroup modeGroup;
  JRadioButton monthRadio;
  JRadioButton rangeRadio;
  JRadioButton uuidRadio;
  
  public DownloadTypeDialog3(Window owner) {
    super(owner);
    setTitle("Seleccionar Tipo de Descarga");
    setFormTitle("Seleccionar Tipo de Descarga");
    setFormDescription("Indique la información para la descarga de CFDI's del SAT");
  }
  
  @Override
  protected JComponent createContent() { 
    yearCombo = GuiUtils.createAutocompletionComboBox();
    monthCombo = GuiUtils.createAutocompletionComboBox();
    rfcField = GuiUtils.createTextField();
    complementCombo = GuiUtils.createAutocompletionComboBox();
    fromDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
    toDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
    timeCheckBox = GuiUtils.createCheckBox("Tiempo");
    fromHourCombo = GuiUtils.createComboBox();
    fromMinuteCombo = GuiUtils.createComboBox();
    fromSecondCombo = GuiUtils.createComboBox();
    toHourCombo = GuiUtils.createComboBox();
    toMinuteCombo = GuiUtils.createComboBox();
    toSecondCombo = GuiUtils.createComboBox();
    uuidArea = GuiUtils.createTextArea();
    uuidArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    
    modeGroup = new ButtonGroup();
    monthRadio = GuiUtils.createRadioButton("Buscar por todo un mes");
    rangeRadio = GuiUtils.createRadioButton("Buscar por rango de fechas");
    uuidRadio = GuiUtils.createRadioButton("Buscar por listado de UUID's (uno por cada l\u00ednea)");
    
    YearMonth ym = YearMonth.now();
    // Lists years from the current one down to 2014, newest first; for example, if the current
    // year is 2016, the items are 2016, 2015, 2014.
    for(int i=ym.getYear(); i >= 2014; i--) {
      yearCombo.addItem(i);
    }
    
    yearCombo.setSelectedItem(ym.getYear());
    CatalogConstants.fillMonthComboFixed(monthCombo);
    // Index 0 is January, so subtracting 1 from the 1-based month value selects the current month.
    monthCombo.setSelectedIndex(ym.getMonthValue()-1);
    ComplementFilter.initializeComboBox(complementCombo);
    
    for(int i = 0; i < 24; i++) {
      // Each NamedObject instance is shared by the from and to hour combos; ids run 0 to 23.
      NamedObject number = new NamedObject(i, FormatUtils.TwoDigitsFormat.format(i));
      fromHourCombo.addItem(number);
      toHourCombo.addItem(number);
    }

  NamedObject number; 
    // Minutes and seconds share items with ids 0 to 59 across all four combos.
    for(int i = 0; i < 60; i++) {
      number = new NamedObject(i, FormatUtils.TwoDigitsFormat.format(i));
      fromMinuteCombo.addItem(number);
      fromSecondCombo.addItem(number);
      toMinuteCombo.addItem(number);
      toSecondCombo.addItem(number);
    }
    
    // Defaults span the whole day: the from time is 00:00:00 and the to time is 23:59:59, the last
    // items.
    fromHourCombo.setSelectedIndex(0);
    fromMinuteCombo.setSelectedIndex(0);
    fromSecondCombo.setSelectedIndex(0);
    toHourCombo.setSelectedIndex(toHourCombo.getItemCount() - 1);
    toMinuteCombo.setSelectedIndex(toMinuteCombo.getItemCount() - 1);
    toSecondCombo.setSelectedIndex(toSecondCombo.getItemCount() - 1);
    
    GuiUtils.makeAutocompletionComboBox(fromHourCombo);
    GuiUtils.makeAutocompletionComboBox(fromMinuteCombo);
    GuiUtils.makeAutocompletionComboBox(fromSecondCombo);
    GuiUtils.makeAutocompletionComboBox(toHourCombo);
    GuiUtils.makeAutocompletionComboBox(toMinuteCombo);
    GuiUtils.makeAutocompletionComboBox(toSecondCombo);
  
    monthRadio.setSelected(true);
    modeGroup.add(monthRadio);
    modeGroup.add(rangeRadio);
    modeGroup.add(uuidRadio);
    
    // Column layout mirrors both halves of the form: a label column followed by three fixed 40px
    // columns for hour, minute and second, then the same again for the "Hasta" side.
    JPanel main = new JPanel(new MigLayout("insets 10", "[]3[40!]2[40!]2[40!] 10 []3[40!]2[40!]2[40!]"));
    main.add(monthRadio, "span, wrap 5");
    main.add(GuiUtils.createSimpleLabel("Año"), "al r");
    main.add(yearCombo, "span 3, growx");
    main.add(GuiUtils.createSimpleLabel("Mes"), "al r");
    main.add(monthCombo, "span 3, growx, wrap 15");

    main.add(rangeRadio, "span, wrap 5");
    main.add(GuiUtils.createSimpleLabel("Desde"), "al r");
    main.add(fromDatePicker, "span 3, growx");
    main.add(GuiUtils.createSimpleLabel("Hasta"), "al r");
    main.add(toDatePicker, "span 3, growx, wrap 5");
    main.add(timeCheckBox);
    main.add(fromHourCombo, "w 40!");
    main.add(fromMinuteCombo, "w 40!");
    main.add(fromSecondCombo, "w 40!");
    // skip 1 leaves the right-hand label column empty, so the to-time combos line up under the
    // Hasta picker.
    main.add(toHourCombo, "skip 1, w 40!");
    main.add(toMinuteCombo , "w 40!");
    main.add(toSecondCombo, "w 40!, wrap 15");
    main.add(GuiUtils.createSimpleLabel("RFC Receptor"), "span 2, al r");
    main.add(rfcField, "span 4, growx, wrap");
    main.add(GuiUtils.createSimpleLabel("Con el tipo de Complemento"), "span, wrap 5");
    main.add(complementCombo, "span, growx, wrap 15");

    main.add(uuidRadio, "span, wrap 5");
    main.add(new JScrollPane(uuidArea), "span, h 60!, grow, wrap 15"); 
    main.add(createAcceptCancelPanel(), "span, al c");
    
    // One listener instance, created with this dialog, is shared by all three radios.
    ClickActionListener handler = new ClickActionListener(this);
    monthRadio.addActionListener(handler);
    rangeRadio.addActionListener(handler);
    uuidRadio.addActionListener(handler);
    
    timeCheckBox.addActionListener(new EditDistributionListener(this));
    uuidArea.addKeyListener(new UpperCaseKeyAdapter(this));
    // Sets the initial enabled state to match the default month mode.
    updateEnabledState();
    return main;
  }
  
  /**
   * Disables every input first, then re-enables only the group for the selected mode. Month mode
   * enables year, month, RFC and complement; range mode enables the date pickers, checkbox, RFC
   * and complement; any other state enables only the UUID area.
   */
  final void updateEnabledState() {
    yearCombo.setEnabled(false);
    monthCombo.setEnabled(false);
    rfcField.setEnabled(false);
    complementCombo.setEnabled(false);
    fromDatePicker.setEnabled(false);
    toDatePicker.setEnabled(false);
    timeCheckBox.setEnabled(false);
    fromHourCombo.setEnabled(false);
    fromMinuteCombo.setEnabled(false);
    fromSecondCombo.setEnabled(false);
    toHourCombo.setEnabled(false);
    toMinuteCombo.setEnabled(false);
    toSecondCombo.setEnabled(false);
    uuidArea.setEnabled(false);
    if(monthRadio.isSelected()) {
      yearCombo.setEnabled(true);
      monthCombo.setEnabled(true);
      rfcField.setEnabled(true);
      complementCombo.setEnabled(true);
    } else if(rangeRadio.isSelected()) {
      fromDatePicker.setEnabled(true);
      toDatePicker.setEnabled(true);
      timeCheckBox.setEnabled(true);
      // Time combos follow the checkbox, so they stay disabled in range mode until "Tiempo" is
      // checked.
      fromHourCombo.setEnabled(timeCheckBox.isSelected());
      fromMinuteCombo.setEnabled(timeCheckBox.isSelected());
      fromSecondCombo.setEnabled(timeCheckBox.isSelected());
      toHourCombo.setEnabled(timeCheckBox.isSelected());
      toMinuteCombo.setEnabled(timeCheckBox.isSelected());
      toSecondCombo.setEnabled(timeCheckBox.isSelected());
      rfcField.setEnabled(true);
      complementCombo.setEnabled(true);
    } else {
      uuidArea.setEnabled(true);
    }
  }
  
  /**
   * Toggles only the six time combos from the checkbox state, leaving the rest of the form
   * untouched.
   */
  final void updateTimeEnabled() {
    fromHourCombo.setEnabled(timeCheckBox.isSelected());
    fromMinuteCombo.setEnabled(timeCheckBox.isSelected());
    fromSecondCombo.setEnabled(timeCheckBox.isSelected());
    toHourCombo.setEnabled(timeCheckBox.isSelected());
    toMinuteCombo.setEnabled(timeCheckBox.isSelected());
    toSecondCombo.setEnabled(timeCheckBox.isSelected());    
  }
  
  /**
   * False in UUID mode, which is the mode where the date getters throw.
   */
  public boolean isModeSelected() {
    return monthRadio.isSelected() || rangeRadio.isSelected();
  }
  
  /**
   * In month mode, returns midnight of the 1st of the selected month. In range mode, returns the
   * from date at the chosen time, or at 00:00:00 when time is unchecked. Otherwise it throws
   * IllegalArgumentException.
   */
  public Date getStartDate() {
    Calendar cal = DateUtils.getCalendar();
    if(monthRadio.isSelected()) {
      cal.set(Calendar.YEAR, ((Number)yearCombo.getSelectedItem()).intValue());
      // The month item's id goes straight into Calendar.MONTH, which counts January as 0.
      cal.set(Calendar.MONTH, ((NamedObject)monthCombo.getSelectedItem()).getId());
      cal.set(Calendar.DATE, 1);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
    } else if(rangeRadio.isSelected()) {
      // Relies on onConfirm having rejected a null from date.
      cal.setTime(fromDatePicker.getDate());
      if(timeCheckBox.isSelected()) {
        cal.set(Calendar.HOUR_OF_DAY, ((NamedObject)fromHourCombo.getSelectedItem()).getId());
        cal.set(Calendar.MINUTE, ((NamedObject)fromMinuteCombo.getSelectedItem()).getId());
        cal.set(Calendar.SECOND, ((NamedObject)fromSecondCombo.getSelectedItem()).getId());
      } else {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);        
      }
    } else
      throw new IllegalArgumentException("getDesde no permitido para UUID");
    return cal.getTime();
  }
  
  /**
   * In month mode, returns one millisecond before the same instant one month after getStartDate;
   * for example, a March 1 00:00:00 start gives an end just before April 1 00:00:00. In range
   * mode, returns the to date at the chosen time, or at 23:59:59 without time.
   */
  public Date getEndDate() {
    Calendar cal = DateUtils.getCalendar();
    if(monthRadio.isSelected()) {
      // Month mode reuses getStartDate so both ends come from the same year and month selection.
      cal.setTime(getStartDate());
      cal.add(Calendar.MONTH, 1);      
      cal.add(Calendar.MILLISECOND, -1);
    } else if(rangeRadio.isSelected()) {
      cal.setTime(toDatePicker.getDate());
      if(timeCheckBox.isSelected()) {
        cal.set(Calendar.HOUR_OF_DAY, ((NamedObject)toHourCombo.getSelectedItem()).getId());
        cal.set(Calendar.MINUTE, ((NamedObject)toMinuteCombo.getSelectedItem()).getId());
        cal.set(Calendar.SECOND, ((NamedObject)toSecondCombo.getSelectedItem()).getId());
      } else {
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);        
      }
    } else
      throw new IllegalArgumentException("getHasta no permitido para UUID");
    return cal.getTime();
  }
  
  /**
   * Returns null instead of an empty or blank string when no RFC receptor is typed.
   */
  public String getRfc() {
    return StringUtils.trimToNull(rfcField.getText());
  }
  
  /**
   * Assumes the complement combo always holds a selected NamedDescription item.
   */
  public String getComplementType() { 
    return ((NamedDescription)complementCombo.getSelectedItem()).getName();
  }
  
  /**
   * Splits the text on newlines, trims each line and drops empty ones; for example, " A \n\n B "
   * yields [A, B]. Unlike onConfirm, it does not validate the UUID's or remove duplicates.
   */
  public List<String> getUuids() {
    String[] uuids = StringUtils.split(uuidArea.getText().trim(),'\n');
    List<String> result = new ArrayList();
    String s;
    for(String uuid: uuids) {
      s = StringUtils.trim(uuid);
      if(s.length() > 0)
        result.add(s);
    }
    return result;
  }
  
  @Override
  public void onConfirm() {
    // Range mode requires both dates, from not after to by calendar day, and the result within 31
    // days. Each failure throws a RuntimeException carrying a Spanish message. Month mode has no
    // checks.
    if(rangeRadio.isSelected()) {
      if((fromDatePicker.getDate() == null) || (toDatePicker.getDate() == null)) {
        throw new RuntimeException("El rango de fechas es inválido");
      }
      // Dates pass through DateUtils.trimDate before comparison, so a same-day range passes this
      // first check.
      Date fromDate = DateUtils.trimDate(fromDatePicker.getDate());
      Date toDate = DateUtils.trimDate(toDatePicker.getDate());
      if(DateUtils.gt(fromDate, toDate)) {
        throw new RuntimeException("La fecha 'desde' debe ser menor o igual que la fecha 'hasta'");
      }
      // With time enabled, the chosen times are applied and the start must be strictly earlier;
      // for example, a same-day range of 10:00:00 to 10:00:00 is rejected.
      if(timeCheckBox.isSelected()) {
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(fromDate);
        calendar.set(Calendar.HOUR_OF_DAY, ((NamedObject)fromHourCombo.getSelectedItem()).getId());
        calendar.set(Calendar.MINUTE, ((NamedObject)fromMinuteCombo.getSelectedItem()).getId());
        calendar.set(Calendar.SECOND, ((NamedObject)fromSecondCombo.getSelectedItem()).getId());
        fromDate = calendar.getTime();
        
        calendar.setTime(toDate);
        calendar.set(Calendar.HOUR_OF_DAY, ((NamedObject)toHourCombo.getSelectedItem()).getId());
        calendar.set(Calendar.MINUTE, ((NamedObject)toMinuteCombo.getSelectedItem()).getId());
        calendar.set(Calendar.SECOND, ((NamedObject)toSecondCombo.getSelectedItem()).getId());
        toDate = calendar.getTime();
        
        if(DateUtils.gte(fromDate, toDate)) {
          throw new RuntimeException("La hora inicial debe ser menor que la hora final");
        }
      }
      // The span limit uses DateUtils.getDatesDifferenceInDays on the final from and to values,
      // including any applied times.
      if(DateUtils.getDatesDifferenceInDays(toDate, fromDate) > 31) {
        throw new RuntimeException("La diferencia de dias no debe ser mayor a 31");
      }
    }
    // UUID mode requires non-blank text. Every line, after trimming, must pass
    // RfcValidator.isValidUuid and appear only once. The first invalid or repeated value is named
    // in the error.
    if(uuidRadio.isSelected()) {
      String sUuids = uuidArea.getText().trim();
      if(sUuids.length() == 0)
        throw new RuntimeException("Debe especificar al menos un UUID para poder filtrar");
      String[] uuids = StringUtils.split(sUuids,'\n');
      Set<String> visited = new HashSet<String>();
      String uuid;
      for(String s: uuids) {
        uuid = StringUtils.trim(s);
        if(!RfcValidator.isValidUuid(uuid))
          throw new RuntimeException("La cadena '"+uuid+"' no es un UUID válido");
        // The HashSet tracks values already seen, so a second identical line is reported as
        // repeated.
        if(visited.contains(uuid))
          throw new RuntimeException("El UUID '"+uuid+"' está repetido");
        visited.add(uuid);
      }
    }//uuidRadio
  }
}
