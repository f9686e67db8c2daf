/*
 * Static Swing helpers with no shared state. They wrap components in scroll panes with set unit
 * increments, and normalise, move and delete selected rows of a PojoTable through its pojo model.
 * They also load company icons scaled to fit 32 pixels, fix column widths, and put input masks on
 * formatted fields. Each acts directly on the component passed in, and selectRowRanges does
 * nothing unless called on the event dispatch thread.
 */
package com.belnovio.cofac.accounting2;

import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.PojoTable;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

public class SwingTableUtils {

    /**
     * The vertical scroll bar moves 16 pixels per unit step.
     */
    public static JScrollPane wrapInNoBorderScroll(JComponent comp) {
        final JScrollPane jsp = GuiUtils.createNoBorderScroll(comp);
        jsp.getVerticalScrollBar().setUnitIncrement(16);
        return jsp;
    }

    public static void normalizeSelection(JTable table) {
        selectRowRanges(table, table.getSelectedRows());
    }

    /**
     * Splits selectedRows into runs of consecutive indices, clears the selection and re-adds each
     * run as one interval; rEnd is the index that would extend the current run. Example:
     * {2,3,4,7,8} gives [2,4] and [7,8]. Runs follow array order, so the array is expected
     * ascending, as getSelectedRows returns it. An empty array or a call off the event dispatch
     * thread changes nothing.
     */
    public static void selectRowRanges(JTable table, int[] selectedRows) {
        if (!SwingUtilities.isEventDispatchThread() || selectedRows.length == 0) {
            return;
        }
        final List<Integer[]> ranges = new ArrayList<>();
        int rStart = selectedRows[0];
        int rEnd = rStart + 1;
        for (int i = 1; i < selectedRows.length; i++) {
            if (selectedRows[i] == rEnd) {
                rEnd++;
            } else {
                ranges.add(new Integer[]{rStart, selectedRows[i - 1]});
                rStart = selectedRows[i];
                rEnd = rStart + 1;
            }
        }
        // The last run is never closed inside the loop, so it is added here.
        ranges.add(new Integer[]{rStart, selectedRows[selectedRows.length - 1]});
        table.clearSelection();
        for (final Integer[] range : ranges) {
            table.addRowSelectionInterval(range[0], range[1]);
        }
    }

    /**
     * For id > 0, the image comes from DocumentFileCache and shrinks to fit a 32×32 box, keeping
     * its aspect ratio and never enlarging. Example: 64×48 gives ratio min(0.5, 0.667) = 0.5, so
     * 32×24. Otherwise the defaultImage resource is returned.
     */
    public static ImageIcon loadScaledIcon(DataService dataService, AppContext companySelection, int id, String imageFilename, String defaultImage) {
        ImageIcon applyImageIcon = null;
        if (id > 0) {
            final File imageFile =
                DocumentFileCache.getFileForCompany(companySelection, id, imageFilename, dataService);
            Image image;
            try {
                image = ImageIO.read(imageFile);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            applyImageIcon = new ImageIcon(image);
            final double ratio = Math.min(1, Math.min((double) 32 / (double) applyImageIcon.getIconWidth(),
                (double) 32 / (double) applyImageIcon.getIconHeight()));
            if (ratio < 1) {
                image = image.getScaledInstance((int) (applyImageIcon.getIconWidth() * ratio),
                    (int) (applyImageIcon.getIconHeight() * ratio), Image.SCALE_DEFAULT);
                applyImageIcon = new ImageIcon(image);
            }
        } else {
            applyImageIcon = ResourceUtils.getImage(defaultImage);
        }
        return applyImageIcon;
    }

    public static JScrollPane wrapInScrollPane(JComponent comp) {
        return wrapWithIncrementsAndBackground(comp, 16, 0, null);
    }

    /**
     * Increments of zero or less leave the scroll bar's own increment in place.
     */
    public static JScrollPane wrapWithIncrementsAndBackground(JComponent comp, int vUnitIncrement,
                                                              int hUnitIncrement, Color bgColor) {
        final JScrollPane jsp = new JScrollPane(comp);
        if (vUnitIncrement > 0) {
            jsp.getVerticalScrollBar().setUnitIncrement(vUnitIncrement);
        }
        if (hUnitIncrement > 0) {
            jsp.getHorizontalScrollBar().setUnitIncrement(hUnitIncrement);
        }
        // After new JScrollPane(comp), the parent of comp is the viewport, so the color fills the
        // area behind the component.
        if (bgColor != null) {
            comp.getParent().setBackground(bgColor);
        }
        return jsp;
    }

    /**
     * Equal min, preferred and max widths keep the column at exactly width.
     */
    public static void setColumnFixedWidth(TableColumn column, int width) {
        column.setMinWidth(width);
        column.setPreferredWidth(width);
        column.setMaxWidth(width);
    }

    /**
     * Auto-resize is switched off so the preferred widths hold. Widths go to columns 0, 1, … in
     * order, and an empty call leaves even the resize mode untouched.
     */
    public static void setColumnPreferredWidths(JTable table, int... preferredWidths) {
        if (preferredWidths.length == 0) {
            return;
        }
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for (int i = 0; i < preferredWidths.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(preferredWidths[i]);
        }
    }

    /**
     * Copies the rows in model order. The cast to T is unchecked, so a wrong T only shows when an
     * element is used.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getAllPojos(PojoTable pointOfSaleTable) {
        final List<T> list = new ArrayList<>();
        for (int i = 0; i < pointOfSaleTable.getPojoModel().getRowCount(); i++) {
            list.add((T) pointOfSaleTable.getPojoModel().getPojo(i));
        }
        return list;
    }

    /**
     * No selection, or a selection on the last row, leaves the table unchanged; otherwise the new
     * row is scrolled into view.
     */
    public static void selectNextRow(PojoTable table) {
        final int selectedRow = table.getSelectedRow();
        if (selectedRow < 0 || selectedRow >= table.getRowCount() - 1) {
            return;
        }
        table.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
        table.scrollRectToVisible(new Rectangle(table.getCellRect(selectedRow + 1, 0, true)));
    }

    public static void selectPreviousRow(PojoTable table) {
        final int selectedRow = table.getSelectedRow();
        if (selectedRow <= 0) {
            return;
        }
        table.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
        table.scrollRectToVisible(new Rectangle(table.getCellRect(selectedRow - 1, 0, true)));
    }

    /**
     * Deletes the pojo and reinserts it one index lower, then reselects it so that repeated calls
     * keep moving the same item.
     */
    public static void moveRowDown(PojoTable table) {
        final int selectedRow = table.getSelectedRow();
        if (selectedRow < 0 || selectedRow >= table.getRowCount() - 1) {
            return;
        }
        final Object myPojo = table.getPojoModel().getPojo(selectedRow);
        table.getPojoModel().deletePojo(selectedRow);
        table.getPojoModel().insertPojo(myPojo, selectedRow + 1);
        table.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
    }

    public static void moveRowUp(PojoTable table) {
        final int selectedRow = table.getSelectedRow();
        if (selectedRow <= 0) {
            return;
        }
        final Object myPojo = table.getPojoModel().getPojo(selectedRow);
        table.getPojoModel().deletePojo(selectedRow);
        table.getPojoModel().insertPojo(myPojo, selectedRow - 1);
        table.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
    }

    /**
     * Deletes from the highest index down: with {1,3}, deleting row 1 first would shift row 3 to 2
     * and remove the wrong row.
     */
    public static void deleteSelectedRows(PojoTable table) {
        final int[] selRows = table.getSelectedRows();
        if (selRows.length == 0) {
            return;
        }
        for (int i = selRows.length - 1; i >= 0; i--) {
            table.getPojoModel().deletePojo(selRows[i]);
        }
    }

    /**
     * In a MaskFormatter each '#' accepts one digit.
     */
    public static void applyDateMask(JFormattedTextField field) {
        applyMask(field, "##/##/####");
    }

    /**
     * Unfilled positions show '_'. A mask that MaskFormatter cannot parse raises a ParseException,
     * which is rethrown unchecked.
     */
    public static void applyMask(JFormattedTextField field, String mask) {
        MaskFormatter maskFormatter;
        try {
            maskFormatter = new MaskFormatter(mask);
            maskFormatter.setPlaceholderCharacter('_');
            field.setFormatterFactory(new DefaultFormatterFactory(maskFormatter));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

}
