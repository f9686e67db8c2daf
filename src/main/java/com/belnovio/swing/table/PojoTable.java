/*
 * Extends JTable into a grid of plain objects backed by a PojoTableModel, adding click-to-sort
 * headers, a strip of header labels above the column header, a right-click menu for copying and
 * optional export, and per-cell coloring. The JTable constructor routes the model through the
 * overridden setModel, so the model field is set before init builds any menu, label or listener.
 * init first reads two system properties that may supply messages and an exporter. The menu
 * actions and header labels built afterwards read both, and fall back to built-in Spanish text
 * when no messages are loaded. Header clicks, column picking and the popup actions all work on
 * that shared model, and cell copying also uses the lastMousePoint captured by the popup listener.
 */
package com.belnovio.swing.table;

import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocationUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.common.util.StringUtils;
import com.belnovio.swing.table.event.ColumnsChangedListener;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableCellColorer;
import com.belnovio.swing.table.model.PojoTableExporter;
import com.belnovio.swing.table.model.PojoTableMessages;
import com.belnovio.swing.table.model.PojoTableModel;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class PojoTable<P> extends JTable {
    
    /**
     * Property name fired through firePropertyChange when a row is double-clicked with exactly one
     * row selected; the new value is the selected pojo and the old value is null.
     */
    public static String DOUBLE_CLICK = "Table.DoubleClick"; 
    public static int SORTING_ENABLED = 1;
    public static int SORTING_DISABLED = 2;

    /**
     * Holds SORTING_ENABLED or SORTING_DISABLED; setSortingType rejects any other value, and
     * HeaderListener only sorts when it equals SORTING_ENABLED.
     */
    int sortingType;

    /**
     * Components stacked above the column header by configureEnclosingScrollPane; null until the
     * first addHeaderLabel call.
     */
    List<TableHeaderLabel> headerLabels;
    /**
     * Column chooser dialog, created only when the pick-column checkbox is shown; onPickColumns
     * depends on it being non-null.
     */
    PickPojoTableColumns pickColumns;
    List<ColumnsChangedListener> columnsChangedListeners;
    PojoTableModel<P> model;
    PojoTableCellColorer cellColorer;
    JPopupMenu popupMenu;
    JMenuItem copySelectedCellItem;
    JMenuItem copySelectedRowsItem;
    PojoTableMessages messages;
    PojoTableExporter excelExporter;
    /**
     * Point of the last popup trigger, in table coordinates; onCopySelectedCell reads it to find
     * the cell under the pointer when the menu opened.
     */
    Point lastMousePoint;    

    public PojoTable(Class pojoClass, PojoColumn[] columns) {

        this(pojoClass, columns, true, true);
    }

    public PojoTable(Class pojoClass, PojoColumn[] columns, boolean showPickColumn) {

        this(pojoClass, columns, showPickColumn, true);
    }

    public PojoTable(Class pojoClass, PojoColumn[] columns, boolean showPickColumn, boolean showRowSelection) {

        // Builds a DefaultPojoTableModel over the given columns, passing null as its second
        // argument, then delegates so every constructor ends in init.
        this(new DefaultPojoTableModel(pojoClass, null, columns), showPickColumn, showRowSelection);
    }
    
    public PojoTable(Class pojoClass, PojoColumn[] columns, boolean showPickColumn, boolean showRowSelection, boolean noPopup) {

        this(new DefaultPojoTableModel(pojoClass, null, columns), showPickColumn, showRowSelection,noPopup);
    }

    public PojoTable(PojoTableModel<P> model, boolean showPickColumn, boolean showRowSelection) {
        // Passing null for the column and selection models lets JTable create defaults; during
        // this call the overridden setModel stores the model field, which init and the listeners
        // later read.
        super(model, null, null);

        init(showPickColumn, showRowSelection,false);
    }
    
    public PojoTable(PojoTableModel<P> model, boolean showPickColumn, boolean showRowSelection,boolean noPopup) {
        super(model, null, null);

        init(showPickColumn, showRowSelection,noPopup);
    }    

    /**
     * Order matters: checkSystemProperties must run first because the excelExporter test and every
     * messages lookup below read what it loads. The two copy items are always added; the export
     * items only when an exporter class was configured.
     */
    private void init(boolean showPickColumn, boolean showRowSelection, boolean noPopup) {
        checkSystemProperties();

        sortingType = SORTING_DISABLED;
        cellColorer = new AlternateRowColorer();
        popupMenu = new JPopupMenu();
        copySelectedCellItem = new JMenuItem(new CopySelectedCellAction());
        copySelectedRowsItem = new JMenuItem(new CopySelectedRowsAction());
        popupMenu.add(copySelectedCellItem);
        popupMenu.add(copySelectedRowsItem);
        if(excelExporter!=null) {
            popupMenu.addSeparator();
            popupMenu.add(new JMenuItem(new ExportExcelSelectedRowsAction()));
            popupMenu.add(new JMenuItem(new ExportExcelAllRowsAction()));
        }
        
        // Sorting ends enabled even though it was set to disabled a few lines above.
        setSortingType(SORTING_ENABLED);
        
        // With noPopup set, no PopupListener is attached, so both the context menu and the
        // DOUBLE_CLICK property event are unavailable.
        if (!noPopup) {
            addMouseListener(new PopupListener());
        }

        if (showPickColumn) {
            // The checkbox acts as a button: clicking it opens the column chooser, and
            // onPickColumns clears it again afterwards.
            addHeaderLabel(new CallActionCheckboxHeaderLabel(messages!=null?
                                                                 messages.getMessage("belnovio.pojotable.showhide_columns.label"):"Mostrar/Ocultar Columnas", new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onPickColumns((JCheckBox) e.getSource());
                    }
                }));

            pickColumns = new PickPojoTableColumns(
                LocationUtils.getWindowOwner(this), this);
        }

        if (showRowSelection) {
            // Shows "selected/total", starting at "0/0"; with 3 of 10 rows selected it reads
            // "3/10".
            final LabelWithValueHeaderLabel rowSelectionHeaderLabel = new LabelWithValueHeaderLabel(messages!=null?
                                                                                             messages.getMessage("belnovio.pojotable.row_selection.label"):"Filas Seleccionadas", "0/0");
            addHeaderLabel(rowSelectionHeaderLabel);

            // Selection changes alter the selected count, so the label is refreshed here.
            getSelectionModel().
                addListSelectionListener(new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent event) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(getSelectedRowCount());
                        builder.append("/");
                        builder.append(getRowCount());
                        rowSelectionHeaderLabel.update(builder);
                    }
                });

            // Model changes can alter the total row count without any selection event, so the same
            // label is refreshed here as well.
            getModel().addTableModelListener(new TableModelListener() {
                    public void tableChanged(TableModelEvent e) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(getSelectedRowCount());
                        builder.append("/");
                        builder.append(getRowCount());
                        rowSelectionHeaderLabel.update(builder);
                    }
                });
        }        
    }

    /**
     * Each system property names a class that is built with its no-arg constructor. A class of the
     * wrong type, or any failure while loading or instantiating it, only prints a line to standard
     * error and leaves the field null, so the table falls back to its built-in texts and has no
     * export menu.
     */
    private void checkSystemProperties() {

        String sysMessages = System.getProperty("BelnoVio-PojoTable-Messages");

        if (sysMessages != null) {
            try {
                Object obj = Class.forName(sysMessages).newInstance();
                if (obj instanceof PojoTableMessages) {
                    messages = (PojoTableMessages) obj;
                } else {
                    System.err.
                    println("System messages class for PojoTable must be a type of PojoTableMessages");
                }
            } catch (Exception ex) {
                System.err.
                println("Some error ocurred while loading messages");
            }
        }        
        
        sysMessages = System.getProperty("BelnoVio-PojoTable-ExcelExporter");

        if (sysMessages != null) {
            try {
                Object obj = Class.forName(sysMessages).newInstance();
                if (obj instanceof PojoTableExporter) {
                    excelExporter = (PojoTableExporter) obj;
                } else {
                    System.err.
                    println("System excel exporter class for PojoTable must be a type of PojoTableExporter");
                }
            } catch (Exception ex) {
                System.err.
                println("Some error ocurred while loading excel exporter");
            }
        }
    }    

    /**
     * The field is assigned before super.setModel so that anything triggered during that call,
     * such as column rebuilding or header tooltips, already sees the new model. Any other
     * TableModel type is rejected with a RuntimeException.
     */
    public void setModel(TableModel tableModel) {
        if (tableModel instanceof PojoTableModel) {
            this.model = (PojoTableModel)tableModel;
            super.setModel(tableModel);
        } else {
            throw new RuntimeException("Model is not PojoTableModel instance");
        }
    }

    public PojoTableModel<P> getPojoModel() {
        return model;
    }

    /**
     * Sorting is done inside the model through sort and addSort, so selected row indices are
     * passed straight to getPojo. The result is in ascending row order and is empty when nothing
     * is selected.
     */
    public List<P> getSelectedPojos() {
        List<P> list = new ArrayList<P>();

        int[] rows = getSelectedRows();

        for (int i = 0; i < rows.length; i++) {
            list.add(model.getPojo(rows[i]));
        }

        return list;
    }

    /**
     * JTable.getSelectedRow returns the lowest selected index, so with several rows selected this
     * yields the first of them, and null when none is selected.
     */
    public P getSelectedPojo() {

        if (getSelectedRow() == -1) {
            return null;
        } else {
            return model.getPojo(getSelectedRow());
        }
    }

    public void setCellColorer(PojoTableCellColorer cellColorer) {
        this.cellColorer = cellColorer;
    }

    public PojoTableCellColorer getCellColorer() {

        return cellColorer;
    }

    protected void createDefaultRenderers() {
        super.createDefaultRenderers();
    }

    /**
     * Rebuilds all view columns from the model: every existing column is removed, then one column
     * is added per model column index. Index i is looked up in the list of enabled columns. A
     * column with its own renderer gets a width of 75 and that renderer, with no editor; otherwise
     * JTable's default renderer is used.
     */
    public void createDefaultColumnsFromModel() {
        PojoTableModel pModel = (PojoTableModel)getModel();

        if (pModel != null) {

            // Remove any current columns
            TableColumnModel cm = getColumnModel();

            while (cm.getColumnCount() > 0) {
                cm.removeColumn(cm.getColumn(0));
            }

            // Create new columns from the data model info

            for (int i = 0; i < pModel.getColumnCount(); i++) {
                PojoColumn col = (PojoColumn) pModel.getEnabledColumns().get(i);
                if (col.getRenderer() != null) {
                    TableColumn newColumn =
                        new TableColumn(i, 75, col.getRenderer(), null);
                    addColumn(newColumn);
                } else {
                    TableColumn newColumn = new TableColumn(i);
                    addColumn(newColumn);
                }
            }
        }
    }
    
    /**
     * Rebuilds the whole menu: the two copy items first, then a separator and one item per action
     * when the list is non-empty. Export items added by init are not added back.
     */
    public void setPopupExtraActions(List<Action> actions) {
        popupMenu.removeAll();
        popupMenu.add(copySelectedCellItem);
        popupMenu.add(copySelectedRowsItem);
        if(actions!=null && actions.size()>0) {
            popupMenu.add(new JSeparator());
            for(Action a:actions) {
                popupMenu.add(new JMenuItem(a));
            }
        }
    }    
    
    /**
     * Appends to the end of the current menu, after whatever setPopupExtraActions or earlier calls
     * left there.
     */
    public void addPopupSeparator() {
        popupMenu.addSeparator();
    }
    
    public void addPopupAction(Action action) {
        popupMenu.add(new JMenuItem(action));        
    }    

    public void setSortingType(int sortingType) {

        if ((sortingType != SORTING_DISABLED) &&
            (sortingType != SORTING_ENABLED)) {
            throw new IllegalArgumentException("Sorting must be enabled or disabled");
        }

        this.sortingType = sortingType;
    }

    /**
     * Labels are only laid out by configureEnclosingScrollPane, so labels added after the table is
     * placed in a scroll pane appear only when that method runs again.
     */
    public void addHeaderLabel(TableHeaderLabel label) {

        if (headerLabels == null) {
            headerLabels = new ArrayList<TableHeaderLabel>();
        }

        headerLabels.add(label);
    }

    public void addColumnsChangedListener(ColumnsChangedListener listener) {

        if (columnsChangedListeners == null) {
            columnsChangedListeners = new ArrayList<ColumnsChangedListener>();
        }

        columnsChangedListeners.add(listener);
    }

    public void removeColumnsChangedListener(ColumnsChangedListener listener) {

        if (columnsChangedListeners != null) {
            columnsChangedListeners.remove(listener);
        }
    }
    
    /**
     * Copies the cell under lastMousePoint as text, using an empty string for a null value; it
     * relies on the popup listener having stored that point.
     */
    private void onCopySelectedCell() {
        int row = rowAtPoint(lastMousePoint);
        int column = columnAtPoint(lastMousePoint);
        Object obj = getValueAt(row, column);
        StringSelection ss = new StringSelection(obj!=null?obj.toString():"");
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
    }    
    
    /**
     * Builds tab-separated text in view column order with the platform line separator between rows
     * and no trailing separators. For two selected rows and three columns it gives "a\tb\tc", a
     * line separator, then "d\te\tf". Null cells become empty fields, and nothing is copied when
     * no row is selected.
     */
    private void onCopySelectedRows() {
        if (getSelectedRowCount() > 0) {
            StringBuilder builder = new StringBuilder();
            int[] rows = getSelectedRows();
            int left = getColumnCount();

            for (int i = 0; i < rows.length; i++) {
                for (int j = 0; j < left; j++) {
                    Object obj = getValueAt(rows[i], j);
                    builder.append(obj != null ? obj : "");

                    if (j < (left - 1)) {
                        builder.append("\t");
                    }
                }

                if (i < (rows.length - 1)) {
                    builder.
                        append(System.getProperty("line.separator"));
                }
            }
            
            StringSelection ss = new StringSelection(builder.toString());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss,
                                                                         null);
        }
    }

    /**
     * The checkboxes from the dialog are matched to the model's columns by position, so both lists
     * must have the same order and length. Only a confirmed dialog updates the columns and
     * notifies listeners; the header checkbox is cleared either way.
     */
    private void onPickColumns(JCheckBox checkBox) {

        if (pickColumns.doModal()) {
            List<PojoColumn> columns = model.getColumns();
            JCheckBox[] checkBoxes = pickColumns.getColumnsEnabled();

            for (int i = 0; i < columns.size(); i++) {
                PojoColumn column = columns.get(i);
                column.setEnabled(checkBoxes[i].isSelected());
            }

            // Handing the edited list back to the model is what applies the new enabled flags; the
            // header is then repainted to show the new set.
            model.setColumns(columns);
            getTableHeader().repaint();

            if ((columnsChangedListeners != null) &&
                (columnsChangedListeners.size() > 0)) {

                for (ColumnsChangedListener listener : columnsChangedListeners) {
                    listener.columnsChanged(model.getColumns());
                }
            }
        }

        checkBox.setSelected(false);
    }

    /**
     * The colorer runs after JTable has set the default colors, so its choices take effect; the
     * default is AlternateRowColorer, and setting it to null keeps JTable's own coloring.
     */
    public Component prepareRenderer(TableCellRenderer renderer, int row,
                                     int column) {

        Component component =
            super.prepareRenderer(renderer, row, column);

        if (cellColorer != null) {
            this.cellColorer.colorIt(component, isCellSelected(row, column),
                                     row, column);
        }

        return component;
    }

    /**
     * JTable calls this while it is being constructed. The tooltip looks up the view column index
     * in the model's enabled-column list and shows that column's description, giving no tip
     * outside any column.
     */
    protected JTableHeader createDefaultTableHeader() {

        JTableHeader header =
            new JTableHeader(columnModel) {
                public String getToolTipText(MouseEvent e) {
                    String tip = null;
                    java.awt.Point p = e.getPoint();
                    int index = columnAtPoint(p);

                    if (index > -1) {
                        PojoColumn column = model.getEnabledColumns().get(index);
                        tip = column.getDescription();
                    }

                    return tip;
                }
            };

        header.setDefaultRenderer(new
                                  SortableColumnHeaderRenderer());
        header.addMouseListener(new HeaderListener());

        return header;
    }

    /**
     * Empty or null values give no tooltip; otherwise the text is passed through
     * StringUtils.htmlTranslate with 80 as its second argument. An ArrayIndexOutOfBoundsException
     * yields an empty string instead of propagating.
     */
    public String getToolTipText(MouseEvent e) {
        java.awt.Point p = e.getPoint();
        int rowIndex = rowAtPoint(p);
        int colIndex = columnAtPoint(p);

        try {
            Object object = getValueAt(rowIndex, colIndex);

            if (object == null || object.toString().length()==0) {
                return null;
            }

            return StringUtils.htmlTranslate(object.toString(), 80);
        } catch (ArrayIndexOutOfBoundsException ex) {
            return "";
        }
    }

    /**
     * Replaces JTable's default column header view when header labels exist. The labels go in one
     * row, separated by 20-pixel struts and pushed left by glue. That row sits above a 2-pixel
     * strut and the real table header, so two labels give label, strut, label, glue.
     */
    protected void configureEnclosingScrollPane() {
        Container p = getParent();

        if (p instanceof JViewport) {
            Container gp = p.getParent();

            if (gp instanceof JScrollPane) {
                JScrollPane scrollPane = (JScrollPane)gp;

                // Make certain we are the viewPort's view and not, for
                // example, the rowHeaderView of the scrollPane -
                // an implementor of fixed columns might do this.
                JViewport viewport = scrollPane.getViewport();

                if ((viewport == null) || (viewport.getView() != this)) {
                    return;
                }

                if ((headerLabels != null) && (headerLabels.size() > 0)) {
                    JPanel topPanel = new JPanel();
                    topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));

                    boolean elemLeft = true;

                    for (TableHeaderLabel label : headerLabels) {

                        if (!elemLeft) {
                            topPanel.add(Box.createHorizontalStrut(20));
                        } else {
                            elemLeft = false;
                        }
                        topPanel.add(label.getComponent());
                    }

                    topPanel.add(Box.createHorizontalGlue());

                    JPanel vBox = new JPanel();
                    vBox.setLayout(new BoxLayout(vBox, BoxLayout.Y_AXIS));

                    vBox.add(topPanel);
                    vBox.add(Box.createVerticalStrut(2));
                    vBox.add(getTableHeader());

                    // The stacked panel is passed through GuiUtils.makeChildTransparent before it
                    // becomes the header view.
                    scrollPane.setColumnHeaderView(GuiUtils.makeChildTransparent(vBox));
                } else {
                    scrollPane.setColumnHeaderView(getTableHeader());
                }
            }
        }
    }

    /**
     * A plain click sorts by the clicked column; with Control held the column is added through
     * addSort instead. The view index is converted to a model index first, and the header is
     * repainted afterwards.
     */
    private class HeaderListener extends MouseAdapter  {
        public HeaderListener() {
        }

        public void mouseClicked(MouseEvent evt) {

            if (sortingType == SORTING_ENABLED) {
                int index = columnAtPoint(evt.getPoint());

                if (index > -1) {

                    if (evt.isControlDown()) {
                        model.addSort(convertColumnIndexToModel(index));
                    } else {
                        model.sort(convertColumnIndexToModel(index));
                    }
                }

                getTableHeader().repaint();
            }
        }
    }

    /**
     * Header label wrapping a checkbox that forwards its action events to the given listener;
     * update only reacts to Boolean values and ignores anything else.
     */
    private class CallActionCheckboxHeaderLabel implements TableHeaderLabel {
        JCheckBox box;

        private CallActionCheckboxHeaderLabel(String text,
                                              ActionListener listener) {
            box = new JCheckBox(text);
            box.addActionListener(listener);
        }

        public JComponent getComponent() {
            return box;
        }

        public void update(Object value) {

            if (value instanceof Boolean) {
                box.setSelected((Boolean)value);
            }
        }
    }
    
    /**
     * Checks for the popup trigger on both press and release, because which of the two carries it
     * depends on the platform.
     */
    private class PopupListener extends java.awt.event.MouseAdapter {
        public void mousePressed(java.awt.event.MouseEvent e) {
            mayShowPopup(e);
        }

        public void mouseReleased(java.awt.event.MouseEvent e) {
            mayShowPopup(e);
        }

        /**
         * When at most one row is selected, the row under the pointer is selected first, so the
         * copy and export items act on it. A multi-row selection is left untouched so it can be
         * copied as a whole.
         */
        void mayShowPopup(java.awt.event.MouseEvent e) {

            if (e.isPopupTrigger()) {
                lastMousePoint = e.getPoint();
                if (getSelectedRowCount() <= 1) {
                    int row = rowAtPoint(lastMousePoint);
                    if (getSelectedRow() != row) {
                        setRowSelectionInterval(row, row);
                    }
                }
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }

        /**
         * A double click with exactly one selected row fires DOUBLE_CLICK with the selected pojo;
         * a double click over a multi-row selection fires nothing.
         */
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                PojoTable<P> self = PojoTable.this;

                if (self.getSelectedRowCount() == 1) {
                    P pojo = self.getSelectedPojo();

                    self.firePropertyChange(DOUBLE_CLICK,
                                        null,
                                        pojo);
                }
            }
        }
    }    
    
    /**
     * Menu action for copying one cell. It starts disabled and is then enabled only while exactly
     * one row is selected.
     */
    private class CopySelectedCellAction extends AbstractAction {
        public CopySelectedCellAction() {
            super();
            putValue(AbstractAction.NAME,messages!=null?messages.getMessage("belnovio.pojotable.copy_cell.label"):"Copiar Celda");
            putValue(AbstractAction.SHORT_DESCRIPTION,messages!=null?messages.getMessage("belnovio.pojotable.copy_cell.caption"):"Copia la celda seleccionada");
            putValue(AbstractAction.SMALL_ICON,
                     ResourceUtils.getImage("com/belnovio/swing/resources/images/16/cell.png"));

            getSelectionModel().
                addListSelectionListener(new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        setEnabled(getSelectedRowCount() == 1);
                    }
                });

            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            onCopySelectedCell();
        }
    }
    
    /**
     * Menu action for copying the selected rows. It is never disabled; with no selection
     * onCopySelectedRows does nothing.
     */
    private class CopySelectedRowsAction extends AbstractAction {
        public CopySelectedRowsAction() {
            super();

            putValue(AbstractAction.NAME,messages!=null?messages.getMessage("belnovio.pojotable.copy_selected_rows.label"):"Copiar Fila(s) Seleccionada(s)");
            putValue(AbstractAction.SHORT_DESCRIPTION,messages!=null?messages.getMessage("belnovio.pojotable.copy_selected_rows.caption"):"Copia las filas seleccionadas");
            putValue(AbstractAction.SMALL_ICON,
                     ResourceUtils.getImage("com/belnovio/swing/resources/images/16/row.png"));
        }

        public void actionPerformed(ActionEvent e) {
            onCopySelectedRows();
        }
    }
    
    /**
     * Menu action that passes the table to the exporter. It starts disabled and is enabled while
     * at least one row is selected.
     */
    private class ExportExcelSelectedRowsAction extends AbstractAction {
        
        public ExportExcelSelectedRowsAction() {
            super();
            putValue(AbstractAction.NAME,messages!=null?messages.getMessage("belnovio.pojotable.export_excel.selected_rows.label"):"Exportar a Excel Filas Seleccionas");
            putValue(AbstractAction.SHORT_DESCRIPTION,messages!=null?messages.getMessage("belnovio.pojotable.export_excel.selected_rows.caption"):"Exportar a Excel Filas Seleccionas");
            putValue(AbstractAction.SMALL_ICON,
                     ResourceUtils.getImage("com/belnovio/swing/resources/images/16/excel.png"));

            getSelectionModel().
                addListSelectionListener(new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        setEnabled(getSelectedRowCount() > 0);
                    }
                });

            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            excelExporter.exportSelectedRows(PojoTable.this);
        }
    }
    
    /**
     * Menu action that passes the table to the exporter for all rows. It starts disabled, and its
     * state is recomputed only on selection events, where it becomes enabled when the table has at
     * least one row.
     */
    private class ExportExcelAllRowsAction extends AbstractAction {
        
        public ExportExcelAllRowsAction() {
            super();
            putValue(AbstractAction.NAME,messages!=null?messages.getMessage("belnovio.pojotable.export_excel.all_rows.label"):"Exportar a Excel Todas las Filas");
            putValue(AbstractAction.SHORT_DESCRIPTION,messages!=null?messages.getMessage("belnovio.pojotable.all_excel.selected_rows.caption"):"Exportar a Excel Todas las Filas");
            putValue(AbstractAction.SMALL_ICON,
                     ResourceUtils.getImage("com/belnovio/swing/resources/images/16/excel.png"));

            getSelectionModel().
                addListSelectionListener(new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        setEnabled(getRowCount() > 0);
                    }
                });

            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            excelExporter.exportAllRows(PojoTable.this);
        }
    }    
}
