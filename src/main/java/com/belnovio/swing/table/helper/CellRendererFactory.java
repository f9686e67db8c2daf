/*
 * Builds Swing table cell renderers that turn each cell value into text through a java.text
 * Format, a DateTimeFormatter or a division by 60, or that only set the alignment. of picks the
 * renderer from the runtime type of the formatter. Each nested renderer overrides setValue, which
 * DefaultTableCellRenderer calls for every painted cell, and shows an empty string for null.
 */
package com.belnovio.swing.table.helper;

import java.text.Format;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class CellRendererFactory {
    private CellRendererFactory() {}


    public static TableCellRenderer of(Object formatter) {
        // NumberFormat must be tested before Format because it is a subclass of Format; in the
        // other order, numbers would lose their right alignment.
        if (formatter instanceof NumberFormat) {
            return new FormatCellRenderer((Format) formatter, SwingConstants.RIGHT);
        } else if (formatter instanceof Format) {
            return new FormatCellRenderer((Format) formatter);
        } else if (formatter instanceof DateTimeFormatter) {
            return new DatetimeFormatCellRenderer((DateTimeFormatter) formatter);
        } else {
            // Any other argument, including null, gives no renderer.
            return null;
        }
    }

    /**
     * alignment takes a SwingConstants value such as LEFT, CENTER or RIGHT.
     */
    public static TableCellRenderer ofAlignment(int alignment) {
        DefaultTableCellRenderer formatCellRenderer = new DefaultTableCellRenderer();
        formatCellRenderer.setHorizontalAlignment(alignment);
        return formatCellRenderer;
    }


    public static final class FormatCellRenderer extends DefaultTableCellRenderer {
        Format formatter;

        public FormatCellRenderer(Format formatter) {
            this.formatter = formatter;
        }

        public FormatCellRenderer(Format formatter, int alignment) {
            this.formatter = formatter;
            this.setHorizontalAlignment(alignment);
        }

        public void setValue(Object value) {
            setText((value == null) ? "" : formatter.format(value));
        }
    }

    public static final class DatetimeFormatCellRenderer extends DefaultTableCellRenderer {
        DateTimeFormatter formatter;

        public DatetimeFormatCellRenderer(DateTimeFormatter formatter) {
            this.formatter = formatter;
        }

        public DatetimeFormatCellRenderer(DateTimeFormatter formatter, int alignment) {
            this.formatter = formatter;
            this.setHorizontalAlignment(alignment);
        }

        public void setValue(Object value) {
            // The value must be a TemporalAccessor, or the cast throws ClassCastException.
            setText((value == null) ? "" : formatter.format((TemporalAccessor) value));
        }
    }

    public static final class NumberToTimeCellRenderer extends DefaultTableCellRenderer {

        public NumberToTimeCellRenderer() {
            super();
        }

        public NumberToTimeCellRenderer(int alignment) {
            this.setHorizontalAlignment(alignment);
        }

        public void setValue(Object value) {
            if (value == null) {
                setText("");
                return;
            }
            // Any fraction is dropped, then the quotient and remainder by 60 are printed with two
            // digits each: 135 gives "02:15", and 6000 gives "100:00".
            int intValue = ((Number) value).intValue();
            setText(String.format("%02d:%02d", intValue / 60, intValue % 60));
        }
    }
}
