/*
 * Builds a Swing form with two exclusive search modes and turns its fields into download criteria.
 * createContent creates and fills every component, lays them out and adds listeners, then calls
 * updateModeFields and populateDays, which need every component to exist. The start and end day
 * combos stay linked: populateDays refills the start days for the selected month, and
 * syncEndDayItems copies the tail of that list into the end combo. onConfirm validates by
 * throwing. Callers then read either the date ranges, RFC and complement, or the UUID list through
 * the public getters. All state lives in the component fields.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.aux.catalog.ComplementFilter;
import com.belnovio.cofac.Con.actions2.DateRangeFilter;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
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

/**
 * Collects the criteria for a SAT CFDI download. Month mode uses a year and a month, an optional
 * range of days and a time-of-day window, the issuer RFC and a complement type. UUID mode uses a
 * list of UUIDs, one per line.
 */
public class DownloadTypeDialog4 extends FormDialog {
  /**
   * Holds boxed Integer years, read back through Number.cast in populateDays and getDateRanges.
   */
  JComboBox yearCombo;
  /**
   * Selections are cast to NamedObject wherever the month is read, so any other item type would
   * throw ClassCastException.
   */
  JComboBox monthCombo;
  JTextField rfcField;
  JComboBox complementCombo;
  JCheckBox dayFilterCheck;
  /**
   * Holds the master list of days for the month; endDayCombo gets a tail of these same objects.
   */
  ActionEventDisableableComboBox startDayCombo;
  /**
   * Only syncEndDayItems fills this, so after each sync its first item is the selected start day.
   */
  JComboBox endDayCombo;
  JComboBox startHourCombo;
  JComboBox startMinuteCombo;
  JComboBox startSecondCombo;
  JComboBox endHourCombo;
  JComboBox endMinuteCombo;
  JComboBox endSecondCombo;
  /**
   * Both getUuids and onConfirm read the raw text, and each one splits and trims it on its own.
   */
  JTextArea uuidsArea;
  /**
   * Makes the two radios mutually exclusive, so exactly one mode is active once byMonthRadio is
   * preselected.
   */
  ButtonGroup modeGroup;
  /**
   * Whichever radio is selected decides which getters give results and which branch of onConfirm
   * runs.
   */
  JRadioButton byMonthRadio;
  JRadioButton byUuidRadio;

  /**
   * Sets only the titles. Every component field stays null until createContent runs, so the
   * getters fail before then.
   */
  public DownloadTypeDialog4(Window window) {
    super(window);
    setTitle("Seleccionar Tipo de Descarga");
    setFormTitle("Seleccionar Tipo de Descarga");
    setFormDescription("Indique la información para la descarga de CFDI's del SAT");
  }

  @Override
  protected JComponent createContent() {
    // Components are created and filled before any listener is attached, so setting the default
    // year, month and times below fires no listener.
    yearCombo = GuiUtils.createAutocompletionComboBox();
    monthCombo = GuiUtils.createAutocompletionComboBox();
    rfcField = GuiUtils.createTextField();
    complementCombo = GuiUtils.createAutocompletionComboBox();
    dayFilterCheck = GuiUtils.createCheckBox("Habilitar Filtrado por Día");
    // This combo can suppress its action events, which lets populateDays refill it without setting
    // off its listeners for every item it adds.
    startDayCombo = new ActionEventDisableableComboBox(false);
    GuiUtils.makeAutocompletionComboBox(startDayCombo);
    endDayCombo = GuiUtils.createAutocompletionComboBox();
    startHourCombo = GuiUtils.createComboBox();
    startMinuteCombo = GuiUtils.createComboBox();
    startSecondCombo = GuiUtils.createComboBox();
    endHourCombo = GuiUtils.createComboBox();
    endMinuteCombo = GuiUtils.createComboBox();
    endSecondCombo = GuiUtils.createComboBox();
    uuidsArea = GuiUtils.createTextArea();
    // Style 0 is Font.PLAIN; the fixed-width font keeps the pasted UUIDs aligned line by line.
    uuidsArea.setFont(
        new Font("Monospaced", 0, 12));
    modeGroup = new ButtonGroup();
    byMonthRadio = GuiUtils.createRadioButton("Buscar por Mes");
    byUuidRadio = GuiUtils.createRadioButton("Buscar por listado de UUID's (uno por cada línea)");


    // YearMonth.now reads the system clock in the default time zone, so the default year and month
    // follow the machine's date.
    YearMonth yearmonth = YearMonth.now();
    // Years are listed newest first, from the current year down to 2014.
    for(int i = yearmonth.getYear(); i >= 2014; i--) {
      yearCombo.addItem(i);
    }

    // Integer.valueOf matches the boxed Integer items by equals, so the current year becomes the
    // selection.
    yearCombo.setSelectedItem(Integer.valueOf(yearmonth.getYear()));
    CatalogConstants.fillMonthComboFixed(monthCombo);
    // monthCombo is indexed from 0, so the current month March (3) selects index 2.
    monthCombo.setSelectedIndex(yearmonth.getMonthValue() - 1);
    // getComplementType later casts the selection to NamedDescription, so this combo must hold
    // that type.
    ComplementFilter.initializeComboBox(complementCombo);
    NamedObject namedobject;
    // Each NamedObject is shared by the start and end combos. The id carries the numeric value
    // that the getters read.
    for(int i = 0; i < 24; i++) {
      namedobject = new NamedObject(i, FormatUtils.TwoDigitsFormat.format(i));
      startHourCombo.addItem(namedobject);
      endHourCombo.addItem(namedobject);
    }

    for(int i = 0; i < 60; i++) {
      namedobject = new NamedObject(i, FormatUtils.TwoDigitsFormat.format(i));
      startMinuteCombo.addItem(namedobject);
      startSecondCombo.addItem(namedobject);
      endMinuteCombo.addItem(namedobject);
      endSecondCombo.addItem(namedobject);
    }

    startHourCombo.setSelectedIndex(0);
    startMinuteCombo.setSelectedIndex(0);
    startSecondCombo.setSelectedIndex(0);
    // By default the window covers the whole day, from the first item (00:00:00) to the last item
    // in each combo (23:59:59).
    endHourCombo.setSelectedIndex(
        endHourCombo.getItemCount() - 1);
    endMinuteCombo.setSelectedIndex(
        endMinuteCombo.getItemCount() - 1);
    endSecondCombo.setSelectedIndex(
        endSecondCombo.getItemCount() - 1);
    GuiUtils.makeAutocompletionComboBox(startHourCombo);
    GuiUtils.makeAutocompletionComboBox(startMinuteCombo);
    GuiUtils.makeAutocompletionComboBox(startSecondCombo);
    GuiUtils.makeAutocompletionComboBox(endHourCombo);
    GuiUtils.makeAutocompletionComboBox(endMinuteCombo);
    GuiUtils.makeAutocompletionComboBox(endSecondCombo);
    // Month mode is the default. This must be set before updateModeFields runs at the end of
    // createContent.
    byMonthRadio.setSelected(true);
    modeGroup.add(byMonthRadio);
    modeGroup.add(byUuidRadio);
    // The column constraints give a label column and three fixed 40-pixel columns, a 10-pixel gap,
    // then another label column and four fixed 40-pixel columns. The skip and span values below
    // place each field into these cells.
    JPanel panelInferior = new JPanel(new MigLayout("insets 10", "[]3[40!]2[40!]2[40!] 10 []3[40!]2[40!]2[40!]2[40!]"));
    // The form is laid out row by row. "wrap" ends a row, and its number is the gap before the
    // next row, so "wrap 15" leaves 15 pixels.
    panelInferior.add(byMonthRadio, "span, wrap 5");
    panelInferior.add(GuiUtils.createSimpleLabel("Año"), "al r");
    panelInferior.add(yearCombo, "span 3, growx");
    panelInferior.add(GuiUtils.createSimpleLabel("Mes"), "skip 1, al r");
    panelInferior.add(monthCombo, "span 3, growx, wrap 15");
    panelInferior.add(dayFilterCheck, "span 4");
    panelInferior.add(GuiUtils.createSimpleLabel("Desde"), "al r");
    panelInferior.add(startDayCombo, "w 40!, wrap");
    panelInferior.add(GuiUtils.createSimpleLabel("Hasta"), "skip 4, al r");
    panelInferior.add(endDayCombo, "w 40!, wrap");
    panelInferior.add(startHourCombo, "skip 1, w 40!");
    panelInferior.add(startMinuteCombo, "w 40!");
    panelInferior.add(startSecondCombo, "w 40!");
    panelInferior.add(endHourCombo, "w 40!");
    panelInferior.add(endMinuteCombo, "w 40!");
    panelInferior.add(endSecondCombo, "w 40!, wrap");
    panelInferior.add(GuiUtils.createSimpleLabel("RFC Emisor"), "span 2, al r");
    panelInferior.add(rfcField, "span 4, growx, wrap");
    panelInferior.add(GuiUtils.createSimpleLabel("Con el tipo de Complemento"), "span, wrap");
    panelInferior.add(complementCombo, "span, growx, wrap 15");
    panelInferior.add(byUuidRadio, "span, wrap 5");
    panelInferior.add(new JScrollPane(uuidsArea), "span, h 60!, grow, wrap 15");
    panelInferior.add(createAcceptCancelPanel(), "span, al c");
    // One listener instance serves both radios, so a click on either one goes through the same
    // handler.
    SelectActionListener l = new SelectActionListener(this);
    byMonthRadio.addActionListener(l);
    byUuidRadio.addActionListener(l);
    monthCombo.addActionListener(new SearchActionListener(this));
    yearCombo.addActionListener(new SearchActionListener(this));
    dayFilterCheck.addActionListener(new DelegatingActionListener(this));
    startDayCombo.addItemListener(new ItemSelectionListener(this));
    uuidsArea.addKeyListener(new UpperCaseKeyListener(this));
    // These calls run only after every component exists. populateDays reads the selected year and
    // month and then fills both day combos.
    updateModeFields();
    populateDays();
    return panelInferior;
  }

  // Enables only the fields of the selected search mode
  final void updateModeFields() {
    // Everything is disabled first, so only the branch below decides which fields end up enabled.
    yearCombo.setEnabled(false);
    monthCombo.setEnabled(false);
    rfcField.setEnabled(false);
    complementCombo.setEnabled(false);
    dayFilterCheck.setEnabled(false);
    startDayCombo.setEnabled(false);
    endDayCombo.setEnabled(false);
    startHourCombo.setEnabled(false);
    startMinuteCombo.setEnabled(false);
    startSecondCombo.setEnabled(false);
    endHourCombo.setEnabled(false);
    endMinuteCombo.setEnabled(false);
    endSecondCombo.setEnabled(false);
    uuidsArea.setEnabled(false);
    // In UUID mode the RFC, complement and date fields are disabled but keep their values.
    if(byMonthRadio.isSelected()) {
      yearCombo.setEnabled(true);
      monthCombo.setEnabled(true);
      rfcField.setEnabled(true);
      complementCombo.setEnabled(true);
      dayFilterCheck.setEnabled(true);
      // Even in month mode, the day and time fields stay off unless the day filter is checked.
      startDayCombo.setEnabled(dayFilterCheck.isSelected());
      endDayCombo.setEnabled(dayFilterCheck.isSelected());
      startHourCombo.setEnabled(dayFilterCheck.isSelected());
      startMinuteCombo.setEnabled(dayFilterCheck.isSelected());
      startSecondCombo.setEnabled(dayFilterCheck.isSelected());
      endHourCombo.setEnabled(dayFilterCheck.isSelected());
      endMinuteCombo.setEnabled(dayFilterCheck.isSelected());
      endSecondCombo.setEnabled(dayFilterCheck.isSelected());
    } else {
      uuidsArea.setEnabled(true);
    }
  }

  /**
   * Refills the start days with 1..N for the selected year and month. The month id is passed
   * straight to Calendar.MONTH. For example, February 2024 gives 29 items.
   */
  final void populateDays() {
    // Class.cast passes a null selection through, so an empty year combo would make intValue throw
    // NullPointerException.
    int year = Number.class.cast(yearCombo.getSelectedItem()).intValue();
    int month = NamedObject.class.cast((monthCombo.getSelectedItem())).getId();
    Calendar calendario = DateUtils.getCalendar();
    // Setting the day to 1 keeps a lenient calendar from rolling over. On the 31st, picking
    // February would otherwise normalize to March and report 31 days.
    calendario.set(Calendar.DATE, 1);
    calendario.set(Calendar.YEAR, year);
    calendario.set(Calendar.MONTH, month);
    int days = calendario.getActualMaximum(Calendar.DAY_OF_MONTH);
    // Events are off while the items are replaced, so no listener sees the intermediate
    // selections. The end days are rebuilt once at the end instead.
    startDayCombo.setEventEnabled(false);
    startDayCombo.removeAllItems();
    for(int i = 1; i <= days; i++) {
      startDayCombo.addItem(new NamedObject(i, FormatUtils.TwoDigitsFormat.format(i)));
    }
    startDayCombo.setSelectedIndex(0);
    startDayCombo.setEventEnabled(true);
    syncEndDayItems();
  }

  /**
   * Applies the check box to the eight day and time fields without looking at the mode.
   * updateModeFields repeats the same rule in its month branch, so a change to one must be made in
   * the other.
   */
  final void updateDayFilterFields() {
    startDayCombo.setEnabled(dayFilterCheck.isSelected());
    endDayCombo.setEnabled(dayFilterCheck.isSelected());
    startHourCombo.setEnabled(dayFilterCheck.isSelected());
    startMinuteCombo.setEnabled(dayFilterCheck.isSelected());
    startSecondCombo.setEnabled(dayFilterCheck.isSelected());
    endHourCombo.setEnabled(dayFilterCheck.isSelected());
    endMinuteCombo.setEnabled(dayFilterCheck.isSelected());
    endSecondCombo.setEnabled(dayFilterCheck.isSelected());
  }

  // The end day can only be the start day or a later one
  final void syncEndDayItems() {
    // Example: start on day 10 of a 30-day month gives the end combo 21 items, 10 through 30, with
    // day 10 selected.
    int indice = startDayCombo.getSelectedIndex();
    endDayCombo.removeAllItems();
    for(int i = indice; i < startDayCombo.getItemCount(); i++) {
      // These are the same NamedObject instances as in startDayCombo, so both combos report
      // matching ids.
      endDayCombo.addItem(startDayCombo.getItemAt(i));
    }
    // Index 0 is the start day itself, so a new start day defaults to a one-day range. With an
    // empty start list this call would throw IllegalArgumentException.
    endDayCombo.setSelectedIndex(0);
  }

  public boolean isByMonthMode() {
    // getDateRanges only returns data while this is true; otherwise getUuids holds the criteria.
    return byMonthRadio.isSelected();
  }

  /**
   * Valid only in month mode. In UUID mode it throws IllegalArgumentException.
   */
  public List<DateRangeFilter> getDateRanges() {
    if(byMonthRadio.isSelected()) {
      Calendar calendario = DateUtils.getCalendar();
      calendario.set(Calendar.YEAR, Number.class.cast(yearCombo.getSelectedItem()).intValue());
      calendario.set(Calendar.MONTH, NamedObject.class.cast(monthCombo.getSelectedItem()).getId());
      // The day is forced to 1 before the first getTime, so today's day of month cannot roll a
      // short month over into the next.
      calendario.set(Calendar.DATE, 1);
      calendario.set(Calendar.HOUR_OF_DAY, 0);
      calendario.set(Calendar.MINUTE, 0);
      calendario.set(Calendar.SECOND, 0);
      calendario.set(Calendar.MILLISECOND, 0);
      String mes = CatalogConstants.monthNameByIndex(NamedObject.class.cast(monthCombo.getSelectedItem()).getId());
      List<DateRangeFilter> rangos = new ArrayList<DateRangeFilter>();
      if(dayFilterCheck.isSelected()) {
        // The day ids are day numbers because populateDays builds each item as NamedObject(i, ...)
        // with i from 1.
        int diaInicial = NamedObject.class.cast(startDayCombo.getSelectedItem()).getId();
        // The loop below runs diaFinal - diaInicial + 1 times, e.g. days 28 to 31 give four
        // ranges.
        int diaFinal = NamedObject.class.cast((endDayCombo.getSelectedItem())).getId();
        int horaInicial = NamedObject.class.cast(startHourCombo.getSelectedItem()).getId();
        int minutoInicial = NamedObject.class.cast(startMinuteCombo.getSelectedItem()).getId();
        int segundoInicial = NamedObject.class.cast(startSecondCombo.getSelectedItem()).getId();
        int horaFinal = NamedObject.class.cast(endHourCombo.getSelectedItem()).getId();
        int minutoFinal = NamedObject.class.cast(endMinuteCombo.getSelectedItem()).getId();
        int segundoFinal = NamedObject.class.cast(endSecondCombo.getSelectedItem()).getId();
        // Example: days 3 to 5 with 08:00:00 to 17:30:00 give three ranges, each running from
        // 08:00:00 to 17:30:00 on its own day. Milliseconds stay at 0.
        calendario.set(Calendar.DATE, diaInicial);
        // One range per day, each one limited to the selected hours
        for(int dia = diaInicial; dia <= diaFinal; dia++) {
          // Milliseconds keep the 0 set above, so each end time falls on .000 of its second:
          // 23:59:59 ends at 23:59:59.000, unlike the whole-month branch, which ends at .999.
          calendario.set(Calendar.HOUR_OF_DAY, horaInicial);
          calendario.set(Calendar.MINUTE, minutoInicial);
          calendario.set(Calendar.SECOND, segundoInicial);
          Date desde = calendario.getTime();
          calendario.set(Calendar.HOUR_OF_DAY, horaFinal);
          calendario.set(Calendar.MINUTE, minutoFinal);
          calendario.set(Calendar.SECOND, segundoFinal);
          rangos.add(new DateRangeFilter(mes, dia, desde, calendario.getTime()));
          // The time is reset to midnight before moving to the next day. diaFinal never goes past
          // the month's length, so the loop stays inside the month.
          calendario.set(Calendar.HOUR_OF_DAY, 0);
          calendario.set(Calendar.MINUTE, 0);
          calendario.set(Calendar.SECOND, 0);
          // Moving by DAY_OF_YEAR keeps calendario in step with dia, so the date fields and the
          // day number passed to DateRangeFilter match.
          calendario.add(Calendar.DAY_OF_YEAR, 1);
        }

      } else {
        // The whole month runs from the 1st at 00:00:00.000 to the last millisecond. For March
        // that is March 31 at 23:59:59.999. A day value of 0 marks a range with no day filter.
        Date desde = calendario.getTime();
        calendario.add(Calendar.MONTH, 1);
        calendario.add(Calendar.MILLISECOND, -1);
        rangos.add(new DateRangeFilter(mes, 0, desde, calendario.getTime()));
      }
      // The list holds one range per day when the day filter is on, and otherwise exactly one
      // range for the month.
      return rangos;
    } else {
      // This throws rather than returning an empty list, so callers must check isByMonthMode
      // first.
      throw new IllegalArgumentException("getRangos no permitido para UUID");
    }
  }

  public String getRfcEmisor() {
    // A blank or whitespace-only RFC comes back as null.
    return StringUtils.trimToNull(rfcField.getText());
  }

  public String getComplementType() {
    // A selection that is not a NamedDescription throws ClassCastException, and a null selection
    // makes getName throw NullPointerException.
    return NamedDescription.class.cast(complementCombo.getSelectedItem()).getName();
  }

  public List<String> getUuids() {
    // Lines are trimmed and blank lines are dropped. No UUID validation happens here. onConfirm
    // performs it.
    String cadenas[] = StringUtils.split(uuidsArea.getText().trim(), '\n');
    List<String> result = new ArrayList<String>();
    String lineas[];
    int total = (lineas = cadenas).length;
    for(int i = 0; i < total; i++) {
      String cadena = lineas[i];
      String trim = StringUtils.trim(cadena);
      if(trim.length() > 0) {
        result.add(trim);
      }
    }

    return result;
  }

  @Override
  public void onConfirm() {
    // Only the time-of-day order is checked here: hour, then minute, then second. Equal start and
    // end times are allowed. The day order is already guaranteed because the end combo starts at
    // the chosen start day.
    if(byMonthRadio.isSelected() && dayFilterCheck.isSelected()) {
      int horaInicio = NamedObject.class.cast(startHourCombo.getSelectedItem()).getId();
      int minutoInicio = NamedObject.class.cast(startMinuteCombo.getSelectedItem()).getId();
      int segundoInicio = NamedObject.class.cast(startSecondCombo.getSelectedItem()).getId();
      int horaFin = NamedObject.class.cast(endHourCombo.getSelectedItem()).getId();
      int minutoFin = NamedObject.class.cast(endMinuteCombo.getSelectedItem()).getId();
      int segundoFin = NamedObject.class.cast(endSecondCombo.getSelectedItem()).getId();

      // Example: 08:30:10 to 08:30:05 passes the hour and minute checks as equal and fails on the
      // seconds.
      if(horaInicio > horaFin) {
        throw new RuntimeException("La hora inicial debe ser menor o igual que la hora final");
      }

      if(horaInicio == horaFin) {
        if(minutoInicio > minutoFin) {
          throw new RuntimeException("El minuto inicial debe ser menor o igual que la hora final");
        }

        if(minutoInicio == minutoFin) {
          if(segundoInicio > segundoFin) {
            throw new RuntimeException("El segundo inicial debe ser menor o igual que la hora final");
          }
        }
      }
    }
    // In UUID mode there must be at least one UUID, and every trimmed line must pass RfcValidator
    // and appear only once. Errors are thrown as RuntimeException with a message for the user.
    if(byUuidRadio.isSelected()) {
      // The emptiness test uses the trimmed text, so an area holding only spaces and newlines is
      // rejected here.
      String uuids = uuidsArea.getText().trim();
      if(uuids.length() == 0) {
        throw new RuntimeException("Debe especificar al menos un UUID para poder filtrar");
      }
      // split skips empty tokens, but a whitespace-only line trims to "" and still reaches the
      // validator. getUuids drops such a line instead.
      String cadenas[] = StringUtils.split(uuids, '\n');
      Set<String> conjunto = new HashSet<String>();
      String lineas[];
      int total = (lineas = cadenas).length;
      for(int j = 0; j < total; j++) {
        String cadena = lineas[j];
        String cadenauuid = StringUtils.trim(cadena);

        // Validation stops at the first invalid line, so the message names only that one.
        if(!RfcValidator.isValidUuid(cadenauuid)) {
          throw new RuntimeException("La cadena '" + cadenauuid + "' no es un UUID válido");
        }
        // Duplicates are compared on the trimmed text, and the comparison is case-sensitive.
        if(conjunto.contains(cadenauuid)) {
          throw new RuntimeException("El UUID '" + cadenauuid + "' está repetido");
        }

        // The set holds every UUID accepted so far, so the second copy of a UUID is the one
        // reported.
        conjunto.add(cadenauuid);
      }
    }
  }
}
