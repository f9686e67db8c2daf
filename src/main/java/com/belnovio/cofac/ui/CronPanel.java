/*
 * Three combos hold NamedItem entries, each with a cron value and the label shown. setPattern
 * reads the minute, hour and weekday fields of a pattern and selects entries by passing probe
 * items built from the value alone. getPattern joins the selected values back, always with "*" for
 * day of month and month, so only those three fields survive a round trip.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.util.GuiUtils;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Picks the days, hour and minute of a scheduled job and reads or writes them as a cron4j
 * pattern "minute hour * * days", for example "30 2 * * mon-fri".
 */
public class CronPanel extends JPanel {

  JComboBox daysCombo;

  JComboBox hourCombo;

  JComboBox minuteCombo;

  public CronPanel() {
    daysCombo = GuiUtils.createComboBox();
    daysCombo.addItem(new NamedItem(this, "*", "Todos los días"));
    daysCombo.addItem(new NamedItem(this, "mon-fri", "Lunes a viernes"));
    daysCombo.addItem(new NamedItem(this, "mon-sat", "Lunes a sábado"));
    daysCombo.addItem(new NamedItem(this, "mon", "Lunes"));
    daysCombo.addItem(new NamedItem(this, "tue", "Martes"));
    daysCombo.addItem(new NamedItem(this, "wed", "Miércoles"));
    daysCombo.addItem(new NamedItem(this, "thu", "Jueves"));
    daysCombo.addItem(new NamedItem(this, "fri", "Viernes"));
    daysCombo.addItem(new NamedItem(this, "sat", "Sábado"));
    daysCombo.addItem(new NamedItem(this, "sun", "Domingo"));
    hourCombo = GuiUtils.createComboBox();
    for (int h = 0; h < 24; h++) {
      // The hour value has no leading zero ("7") while its label is padded ("07"). setPattern
      // reprints a parsed hour the same way, so "07" in a pattern still matches.
      hourCombo.addItem(new NamedItem(this, Integer.toString(h), String.format("%02d", h)));
    }
    minuteCombo = GuiUtils.createComboBox();
    // Twelve minute entries from 0 to 55 in steps of 5; no other minute can be selected.
    for (int m = 0; m < 60; m += 5) {
      minuteCombo.addItem(new NamedItem(this, Integer.toString(m), String.format("%02d", m)));
    }
    setLayout(new MigLayout("insets 0", "[]5[]2[]2[]"));
    add(daysCombo);
    add(GuiUtils.createSimpleLabel("a las"));
    add(hourCombo);
    add(GuiUtils.createSimpleLabel(":"));
    add(minuteCombo);
  }

  /**
   * A blank or unreadable pattern selects every day at 00:00. Only the first value of a list is
   * shown; a minute between the 5-minute steps shows the step below it.
   */
  public void setPattern(String pattern) {
    // StringUtils.split treats adjacent spaces as one separator, so extra spaces between fields
    // still give five parts, and a null pattern gives none.
    String[] parts = StringUtils.split(StringUtils.trimToEmpty(pattern), ' ');
    String minute = "0", hour = "0", days = "*";
    // Fields 2 and 3, day of month and month, are never read.
    if (parts.length == 5) {
      minute = StringUtils.substringBefore(parts[0], ",");
      hour = StringUtils.substringBefore(parts[1], ",");
      days = parts[4];
    }
    int m = StringUtils.isNumeric(minute) ? Integer.parseInt(minute) : 0;
    // An unknown value leaves the first entry selected.
    minuteCombo.setSelectedIndex(0);
    hourCombo.setSelectedIndex(0);
    daysCombo.setSelectedIndex(0);
    // Example: minute "37" gives m = 37, and the probe asks for 37 - 37 % 5 = 35.
    minuteCombo.setSelectedItem(new NamedItem(this, Integer.toString(m - m % 5), null));
    // Parsing and reprinting turns "07" into "7". An hour above 23 matches no entry and leaves 00.
    hourCombo.setSelectedItem(new NamedItem(this, StringUtils.isNumeric(hour) ? Integer.toString(Integer.parseInt(hour)) : "0", null));
    // The days text is matched as written, so "MON-FRI" or "1-5" matches no entry and leaves "*".
    daysCombo.setSelectedItem(new NamedItem(this, days, null));
  }

  public String getPattern() {
    // Only the selected values are written, so "15,45 8 1 * *" read by setPattern comes back as
    // "15 8 * * *".
    return ((NamedItem) minuteCombo.getSelectedItem()).getName() + " "
        + ((NamedItem) hourCombo.getSelectedItem()).getName() + " * * "
        + ((NamedItem) daysCombo.getSelectedItem()).getName();
  }

  @Override
  public void setEnabled(boolean enabled) {
    // JPanel.setEnabled does not reach child components, so each combo is switched on its own.
    super.setEnabled(enabled);
    daysCombo.setEnabled(enabled);
    hourCombo.setEnabled(enabled);
    minuteCombo.setEnabled(enabled);
  }
}
