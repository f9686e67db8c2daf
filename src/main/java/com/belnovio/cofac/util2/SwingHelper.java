/*
 * Static helpers for Swing screens. They build scroll panes with set scroll steps and fix or
 * preset table column widths. They move, step through, delete and reselect rows of a PojoTable
 * through its pojo model. They also remove list items, apply input masks, load icons and renumber
 * accounting entry rows.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.file.FileService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ImageUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.PojoTable;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import org.apache.commons.lang3.tuple.Pair;

public class SwingHelper {
  /**
   * Unit increment 16 sets the scroll step per arrow click or wheel unit to 16 pixels, instead of
   * the small default.
   */
  public static JScrollPane createScrollPane(JComponent component) {
    JScrollPane scrollPane = GuiUtils.createNoBorderScroll(component);
    scrollPane.getVerticalScrollBar().setUnitIncrement(16);
    return scrollPane;
  }

  /**
   * Returns without change when nothing is selected, which also protects reselectRows from an
   * empty array.
   */
  public static void reselectSelectedRows(JTable table) {
    int[] rows = table.getSelectedRows();
    if (rows.length == 0) {
      return;
    }
    reselectRows(table, rows);
  }

  /**
   * Does nothing off the event dispatch thread. rows must be non-empty and ascending.
   */
  public static void reselectRows(JTable table, final int[] rows) {
    if (!SwingUtilities.isEventDispatchThread()) {
      return;
    }
    // Agrupar las filas consecutivas en intervalos
    List<Integer[]> tmp = new ArrayList();
    // Groups consecutive indexes into ranges: [1,2,3,7,8] gives [1,3] and [7,8].
    int begin = rows[0], next = begin + 1;
    for (int i = 1; i < rows.length; i++) {
      if (rows[i] == next) {
        next++;
      } else {
        tmp.add(new Integer[] {begin, rows[i - 1]});
        begin = rows[i];
        next = begin + 1;
      }
    }
    // The last open range is only closed after the loop ends.
    tmp.add(new Integer[] {begin, rows[rows.length - 1]});
    table.clearSelection();
    for (Integer[] i : tmp) {
      table.addRowSelectionInterval(i[0], i[1]);
    }
  }

  /**
   * A positive fileId loads the stored file through the report cache, for this company, and scales
   * it with a 32 by 32 limit. Otherwise the classpath resource is used. catalogoDao is cast to
   * FileService, so the object passed must implement it.
   */
  public static ImageIcon loadIcon(
      CatalogoDao catalogoDao, AppContext appContext, int fileId, String iconText,
      String defaultResource
  ) {
    ImageIcon icon = null;
    if (fileId > 0) {
      File tmp = ReportCache.cachedFileFromBytes((FileService) catalogoDao, appContext.getEmpresaId(), fileId, iconText);
      icon = new ImageIcon(ImageUtils.readAndScaleIfNeeded(tmp.toPath(), 32d, 32d));
    } else {
      icon = ResourceUtils.getImage(defaultResource);
    }
    return icon;
  }

  public static JScrollPane createScrollPaneDefault(JComponent component) {
    return createScrollPaneWithIncrements(component, 16, 0, null);
  }

  /**
   * Zero or negative increments keep the scroll bar defaults. The background is set on the
   * component's parent, which the JScrollPane constructor has just made its viewport.
   */
  public static JScrollPane createScrollPaneWithIncrements(
      JComponent component, int verticalUnitIncrement, int horizontalUnitIncrement,
      Color background
  ) {
    JScrollPane scrollPane = new JScrollPane(component);
    if (verticalUnitIncrement > 0) {
      scrollPane.getVerticalScrollBar().setUnitIncrement(verticalUnitIncrement);
    }
    if (horizontalUnitIncrement > 0) {
      scrollPane.getHorizontalScrollBar().setUnitIncrement(horizontalUnitIncrement);
    }
    if (background != null) {
      component.getParent().setBackground(background);
    }
    return scrollPane;
  }

  /**
   * Equal minimum, preferred and maximum fix the column at this width, so neither the user nor
   * auto-resize can change it.
   */
  public static void setColumnWidth(TableColumn tableColumn, int widthIncludingGap) {
    tableColumn.setMinWidth(widthIncludingGap);
    tableColumn.setPreferredWidth(widthIncludingGap);
    tableColumn.setMaxWidth(widthIncludingGap);
  }

  /**
   * AUTO_RESIZE_OFF keeps the given widths and lets the table scroll horizontally. Entry i sets
   * column i, so there must be no more widths than columns.
   */
  public static void setPreferredColumnWidths(JTable table, int... preferredColumnWidths) {
    if (preferredColumnWidths.length == 0) {
      return;
    }
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    for (int i = 0; i < preferredColumnWidths.length; i++) {
      table.getColumnModel().getColumn(i).setPreferredWidth(preferredColumnWidths[i]);
    }
  }

  /**
   * Entries of zero or less leave that column unchanged: (120, 0, 80) sets columns 0 and 2 only.
   * The other columns absorb resizing.
   */
  public static void setPositiveColumnWidths(JTable table, int... preferredColumnWidths) {
    if (preferredColumnWidths.length == 0) {
      return;
    }
    table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    for (int i = 0; i < preferredColumnWidths.length; i++) {
      if (preferredColumnWidths[i] > 0) {
        table.getColumnModel().getColumn(i).setPreferredWidth(preferredColumnWidths[i]);
      }
    }
  }

  /**
   * Each row object is cast to T without a check; because of erasure, a wrong T only fails where
   * the caller uses an element.
   */
  public static <T> List<T> getPojos2(PojoTable pojoTable) {
    List<T> pojos = new ArrayList();
    for (int i = 0; i < pojoTable.getPojoModel().getRowCount(); i++) {
      pojos.add((T) pojoTable.getPojoModel().getPojo(i));
    }
    return pojos;
  }

  public static void selectNextRow(PojoTable pojoTable) {
    int row = pojoTable.getSelectedRow();
    // Returns when nothing is selected (-1) or the last row is selected; otherwise it selects the
    // next row and scrolls it into view.
    if (row < 0 || row >= pojoTable.getRowCount() - 1) {
      return;
    }
    pojoTable.setRowSelectionInterval(row + 1, row + 1);
    pojoTable.scrollRectToVisible(new Rectangle(pojoTable.getCellRect(row + 1, 0, true)));
  }

  public static void selectPreviousRow(PojoTable pojoTable) {
    int row = pojoTable.getSelectedRow();
    if (row <= 0) {
      return;
    }
    pojoTable.setRowSelectionInterval(row - 1, row - 1);
    pojoTable.scrollRectToVisible(new Rectangle(pojoTable.getCellRect(row - 1, 0, true)));
  }

  /**
   * The row is removed and reinserted one index lower in the model, so the same object stays
   * selected after the move.
   */
  public static void moveRowDown(PojoTable pojoTable) {
    int row = pojoTable.getSelectedRow();
    if (row < 0 || row >= pojoTable.getRowCount() - 1) {
      return;
    }
    Object pojo = pojoTable.getPojoModel().getPojo(row);
    pojoTable.getPojoModel().deletePojo(row);
    pojoTable.getPojoModel().insertPojo(pojo, row + 1);
    pojoTable.setRowSelectionInterval(row + 1, row + 1);
  }

  public static void moveRowUp(PojoTable pojoTable) {
    int row = pojoTable.getSelectedRow();
    if (row <= 0) {
      return;
    }
    Object pojo = pojoTable.getPojoModel().getPojo(row);
    pojoTable.getPojoModel().deletePojo(row);
    pojoTable.getPojoModel().insertPojo(pojo, row - 1);
    pojoTable.setRowSelectionInterval(row - 1, row - 1);
  }

  /**
   * Returns when nothing is selected or the last selected row is already the bottom row, so every
   * move below has a row to pass.
   */
  public static void moveSelectedRowsDown(PojoTable pojoTable) {
    int[] selectedRows = pojoTable.getSelectedRows();
    if (selectedRows.length == 0 || selectedRows[selectedRows.length - 1] >= (pojoTable.getRowCount() - 1)) {
      return;
    }
    // Works from the bottom up: with rows 2 and 3 selected, 3 moves to 4 first, then 2 to 3.
    // Top-down, moving 2 would push the old row 3 into index 2 and the same object would be moved
    // twice.
    for (int i = selectedRows.length - 1; i >= 0; i--) {
      int row = selectedRows[i];
      Object pojo = pojoTable.getPojoModel().getPojo(row);
      pojoTable.getPojoModel().deletePojo(row);
      pojoTable.getPojoModel().insertPojo(pojo, row + 1);
    }
    // Groups the original indexes into consecutive ranges, as in reselectRows, then selects each
    // range shifted one down.
    List<Pair<Integer, Integer>> ranges = new ArrayList();
    int begin = selectedRows[0], next = begin + 1;
    for (int i = 1; i < selectedRows.length; i++) {
      if (selectedRows[i] == next) {
        next++;
      } else {
        ranges.add(Pair.of(begin, selectedRows[i - 1]));
        begin = selectedRows[i];
        next = begin + 1;
      }
    }
    ranges.add(Pair.of(begin, selectedRows[selectedRows.length - 1]));
    pojoTable.clearSelection();
    for (int i = ranges.size() - 1; i >= 0; i--) {
      Pair<Integer, Integer> pair = ranges.get(i);
      pojoTable.addRowSelectionInterval(pair.getLeft() + 1, pair.getRight() + 1);
    }
  }

  /**
   * Returns when nothing is selected or row 0 is among them, as indexes are ascending.
   */
  public static void moveSelectedRowsUp(PojoTable pojoTable) {
    int[] selectedRows = pojoTable.getSelectedRows();
    if (selectedRows.length == 0 || selectedRows[0] == 0) {
      return;
    }
    // Works from the top down: with rows 3 and 4 selected, 3 moves to 2 first, then 4 to 3, so
    // each move lands above a row that has already moved.
    for (int i = 0; i < selectedRows.length; i++) {
      int row = selectedRows[i];
      Object pojo = pojoTable.getPojoModel().getPojo(row);
      pojoTable.getPojoModel().deletePojo(row);
      pojoTable.getPojoModel().insertPojo(pojo, row - 1);
    }
    List<Pair<Integer, Integer>> ranges = new ArrayList();
    int begin = selectedRows[0], next = begin + 1;
    for (int i = 1; i < selectedRows.length; i++) {
      if (selectedRows[i] == next) {
        next++;
      } else {
        ranges.add(Pair.of(begin, selectedRows[i - 1]));
        begin = selectedRows[i];
        next = begin + 1;
      }
    }
    ranges.add(Pair.of(begin, selectedRows[selectedRows.length - 1]));
    pojoTable.clearSelection();
    for (Pair<Integer, Integer> pair : ranges) {
      pojoTable.addRowSelectionInterval(pair.getLeft() - 1, pair.getRight() - 1);
    }
  }

  public static void deleteSelectedRows(PojoTable pojoTable) {
    int[] selectedRows = pojoTable.getSelectedRows();
    if (selectedRows.length == 0) {
      return;
    }
    // Deletes from the highest index down so the indexes still to delete are not shifted by
    // earlier removals.
    for (int i = selectedRows.length - 1; i >= 0; i--) {
      int row = selectedRows[i];
      pojoTable.getPojoModel().deletePojo(row);
    }
  }

  /**
   * The list's model must be a DefaultListModel. Indexes are removed from last to first for the
   * same reason as in deleteSelectedRows.
   */
  public static void removeSelectedItems(JList jList) {
    int[] selectedIndices = jList.getSelectedIndices();
    if (selectedIndices.length == 0) {
      return;
    }
    for (int i = selectedIndices.length - 1; i >= 0; i--) {
      ((DefaultListModel) jList.getModel()).remove(selectedIndices[i]);
    }
  }

  /**
   * Each # accepts one digit, so the field takes dd/mm/yyyy shaped input with slashes fixed.
   */
  public static void setDateMask(JFormattedTextField jFormattedTextField) {
    setMask(jFormattedTextField, "##/##/####");
  }

  public static void setMask(JFormattedTextField jFormattedTextField, String mask) {
    try {
      MaskFormatter formatter = new MaskFormatter(mask);
      // Unfilled positions show as underscores. An invalid mask surfaces as an unchecked exception
      // from the catch below.
      formatter.setPlaceholderCharacter('_');
      jFormattedTextField.setFormatterFactory(new DefaultFormatterFactory(formatter));
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Sets each entry's numero to its 1-based position and calls replacePojo only for rows whose
   * number changed.
   */
  public static void renumberPolizaMovimientos(PojoTable<PolizaMovimientoDto> pojoTable) {
    List<PolizaMovimientoDto> pojos = pojoTable.getPojoModel().getPojos();
    for (int i = 0; i < pojos.size(); i++) {
      int nextNumber = i + 1;
      PolizaMovimientoDto dto = pojos.get(i);
      if (dto.getNumero() != nextNumber) {
        dto.setNumero(nextNumber);
        pojoTable.getPojoModel().replacePojo(dto, i);
      }
    }
  }
}
