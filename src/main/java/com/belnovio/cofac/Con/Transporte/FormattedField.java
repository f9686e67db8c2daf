/*
 * Wraps one typed input whose kind is chosen by a type string. Text, decimal and integer types
 * share a text field, "Fecha" uses a date picker, and any other type gets a date-time panel.
 * setValue parses an incoming string into the widget and getValue turns the widget's content back
 * into a string. Both use the optional pattern when one was given and ISO text otherwise. Only one
 * of the three component fields is set, and getComponent returns it.
 */
package com.belnovio.cofac.Con.Transporte;

import com.belnovio.cofac.ui.DateTimePanel2;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

public class FormattedField {
   /**
    * Compared by exact string in every method, so an unknown type always lands in the date-time
    * branch.
    */
   String type;
   Format format;
   JTextField textField;
   JXDatePicker datePicker;
   DateTimePanel2 dateTimeValue;

   public FormattedField(String type, String pattern) {
      this.type = type;
      if ("Alfanumérico".equals(type)) {
         this.textField = GuiUtils.createTextField();
      } else if ("Decimal".equals(type)) {
         this.textField = GuiUtils.createTextField();
         this.textField.addKeyListener(new DecimalKeyFilter(this));
         if (pattern != null) {
            this.format = new DecimalFormat(pattern);
         }
      } else if ("Entero".equals(type)) {
         this.textField = GuiUtils.createTextField();
         this.textField.addKeyListener(new SoloNumerosKeyListener());
         if (pattern != null) {
            this.format = new DecimalFormat(pattern);
         }
      } else if ("Fecha".equals(type)) {
         this.datePicker = GuiUtils.createDatePicker();
         if (pattern != null) {
            this.format = new SimpleDateFormat(pattern);
         }
      } else {
         this.dateTimeValue = new DateTimePanel2();
         if (pattern != null) {
            this.format = new SimpleDateFormat(pattern);
         }
      }

   }

   public void setValue(String val) {
      // Text-backed types take the string as is. Date types parse it, and a null date is ignored
      // rather than clearing the widget.
      if (!"Alfanumérico".equals(this.type) && !"Decimal".equals(this.type) && !"Entero".equals(this.type)) {
         if ("Fecha".equals(this.type)) {
            if (val != null) {
               if (this.format != null) {
                  this.datePicker.setDate(FormatUtils.parse((SimpleDateFormat)this.format, val));
               } else {
                  // Without a pattern the value must be ISO yyyy-MM-dd text, or LocalDate.parse
                  // throws.
                  this.datePicker.setDate(LocalDateUtils.fromLocalDate(LocalDate.parse(val)));
               }
            }
         } else if (val == null) {
            // A null value leaves the panel's current date-time untouched.
         } else if (this.format != null) {
            this.dateTimeValue.setDateTime(FormatUtils.parse((SimpleDateFormat)this.format, val));
         } else {
            this.dateTimeValue.setDateTime(LocalDateUtils.fromLocalDateTime(LocalDateTime.parse(val)));
         }
      } else {
         this.textField.setText(val);
      }

   }

   public String getValue() {
      if ("Alfanumérico".equals(this.type)) {
         // Blank or whitespace-only text yields null.
         return StringUtils.trimToNull(this.textField.getText());
      } else if ("Decimal".equals(this.type)) {
         if (this.textField.getText().trim().length() == 0) {
            return null;
         } else {
            try {
               BigDecimal value = NumericUtils.newBg(this.textField.getText().trim());
               // With pattern "0.00", input 3.456 gives "3.46" under DecimalFormat's default
               // half-even rounding; without a pattern FormatUtils.ExcelFormat is used.
               return this.format != null ? this.format.format(value) : FormatUtils.ExcelFormat.format(value);
            } catch (NumberFormatException e) {
               throw new RuntimeException("El valor decimal tiene un formato inválido");
            }
         }
      } else if ("Entero".equals(this.type)) {
         if (this.textField.getText().trim().length() == 0) {
            return null;
         } else {
            try {
               int valuei = CfdiReportUtils.parseIntOrZero(this.textField.getText().trim());
               // With pattern "000", an input of 7 gives "007".
               return this.format != null ? this.format.format(valuei) : Integer.toString(valuei);
            } catch (NumberFormatException e) {
               throw new RuntimeException("El valor entero tiene un formato inválido");
            }
         }
      } else if ("Fecha".equals(this.type)) {
         Date value = this.datePicker.getDate();
         if (value == null) {
            return null;
         } else {
            // Without a pattern the date is written in ISO yyyy-MM-dd form, the same form setValue
            // parses.
            return this.format != null ? this.format.format(value) : LocalDateUtils.toLocalDate(value).toString();
         }
      } else {
         Date valuei = this.dateTimeValue.getDateTime();
         if (valuei == null) {
            return null;
         } else {
            // LocalDateTime.toString drops zero seconds, giving 10:30 rather than 10:30:00;
            // LocalDateTime.parse accepts both forms.
            return this.format != null ? this.format.format(valuei) : LocalDateUtils.toLocalDateTime(valuei).toString();
         }
      }
   }

   public JComponent getComponent() {
      // Checks the text field first, then the date picker, so the single non-null widget for this
      // type is returned.
      return (this.textField != null ? this.textField : (this.datePicker != null ? this.datePicker : this.dateTimeValue));
   }
}
