/*
 * A base Swing panel that shows a PojoTable of T with toolbar actions, an optional filter options
 * panel and, in paginated mode, a page bar. buildBody creates the table, options panel, main
 * component, toolbar and page bar in that order, because the later pieces read fields set by the
 * earlier ones. The table model gets this panel as its data source in onInit and obtains rows
 * through getTotalPojoCount and getPojos. These build filters from the search options and turn
 * column sorts into Orders before calling the subclass's countPojos and fetchPojos. Navigation
 * changes currentPage and notifies the single PageableListener, and setInfo feeds the results back
 * into the info label.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.FilterListener;
import com.belnovio.common.swing.filter.FilterProperty;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.event.PageableEvent;
import com.belnovio.swing.table.model.ColumnSorted;
import com.belnovio.swing.table.model.PageableListener;
import com.belnovio.swing.table.model.PageableOwner;
import com.belnovio.swing.table.model.PojoDataSource;
import com.belnovio.swing.table.model.PojoTableModel;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public abstract class PageableTablePanel<T> extends BaseContentPanel implements
  FilterListener, PageableOwner, PojoDataSource<T> {

  private final String ROW_SELECTION_KEY = "TABLE_ROW_SELECTION";

  /**
   * Fixed at construction. It decides external sorting through this panel, the split-pane filter
   * layout, the filter toggle button and the page bar.
   */
  boolean paginated;

  JComponent mainComponent;
  JPanel tablePanel;
  JPanel optionsPanel;
  JSplitPane splitPane;
  private JComboBox pageSizeCombo;
  private JLabel infoLabel;

  /**
   * Zero-based index of the page shown; the info label adds one for display.
   */
  int currentPage = 0;
  /**
   * Set only through setInfo; lastPage jumps to pageCount - 1.
   */
  int pageCount;

  PojoTable table;

  /**
   * Built once in createOptionsPanel and read again by buildFilters on every query.
   */
  List<FilterPropertyWrapper> searchOptions;

  /**
   * Holds a single listener; a second addPageableListener call replaces the first.
   */
  private PageableListener pageableListener;

  /**
   * These values, last reported by setInfo, are used only to compose the info label text.
   */
  private int pageSize;
  private int totalCount;
  private int pageRowOffset;

  public PageableTablePanel(boolean paginated) {
    super();
    this.paginated = paginated;
  }

  protected JComponent getMainComponent() {
    return this.mainComponent;
  }

  protected JPanel getTablePanel() {
    return this.tablePanel;
  }

  protected JPanel getOptionsPanel() {
    return this.optionsPanel;
  }

  protected String getAddText() {
    return "Agregar";
  }

  protected String getAddTooltip() {
    return "Agrega un nuevo registro";
  }

  protected ImageIcon getAddIcon() {
    return ResourceUtils.getImage("com/famfamfam/silk/table_add.png");
  }

  protected String getEditText() {
    return "Modificar";
  }

  protected String getEditTooltip() {
    return "Modificar el registro seleccionado";
  }

  protected ImageIcon getEditIcon() {
    return ResourceUtils
      .getImage("com/famfamfam/silk/table_edit.png");
  }

  public String getDeleteText() {
    return "Eliminar";
  }

  protected String getDeleteTooltip() {
    return "Eliminar el registro seleccionado";
  }

  public ImageIcon getDeleteIcon() {
    return ResourceUtils.getImage("com/famfamfam/silk/table_delete.png");
  }

  protected String getRefreshText() {
    return "Actualizar";
  }

  protected String getRefreshTooltip() {
    return "Actualizar listado";
  }

  protected ImageIcon getRefreshIcon() {
    return ResourceUtils
      .getImage("com/famfamfam/silk/arrow_refresh.png");
  }

  protected String getAddLabel() {
    return "Agregar";
  }

  protected String getEditLabel() {
    return "Editar";
  }

  /**
   * Returns the title used in the delete confirmation dialog.
   */
  protected String getDeleteLabel() {
    return "Eliminar";
  }

  protected String getDeleteConfirmMessage() {
    return "¿Desea eliminar el registro?";
  }

  /**
   * Returns a new instance of T; null by default.
   */
  protected T createPojo() {
    return null;
  }

  /**
   * Hook to adjust a pojo; by default it is returned unchanged.
   */
  protected T preparePojo(T pojo) {
    return pojo;
  }

  /**
   * This should return a new PojoTable instance to be used on the panel.
   */
  protected abstract PojoTable createTable();

  protected JScrollPane createScrollPane() {
    this.table = this.createTable();
    this.table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // Keeps the preferred viewport small, so the surrounding layout's grow constraints decide the
    // table's size.
    this.table.setPreferredScrollableViewportSize(new Dimension(50, 10));

    this.table.getSelectionModel().addListSelectionListener(
      new TableRowSelectionListener(this));
    // Double-click editing is wired only when hasDoubleClickAction allows it; the listener then
    // calls onEdit.
    if (this.hasDoubleClickAction()) {
      this.table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK,
        new DoubleClickListener(this));
    }

    // Paginated tables sort externally: the model hands the sorted columns to getPojos, which
    // turns them into query orders. Otherwise the model sorts its loaded rows itself.
    if (paginated) {
      this.table.getPojoModel().setPageable(this);
      this.table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.EXTERNAL);
    } else {
      this.table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
    }

    JScrollPane scrollPane = new JScrollPane(this.table);
    // The table's parent is the scroll pane's viewport only once the JScrollPane exists, so this
    // line must follow its creation.
    this.table.getParent().setBackground(Color.white);

    return scrollPane;
  }

  /**
   * By default it returns true, you can override this property in order to
   * disable the double click handling.
   */
  protected boolean hasDoubleClickAction() {
    return true;
  }

  protected void onAdded(T pojo) {
  }

  protected void onEdited(T pojo) {
  }

  protected void onSelected(T selectedPojo) {
  }

  protected void onRemoved(T pojo) {
  }

  /**
   * This method is executed locally just before row is deleted.
   *
   * @param pojo the pojo about to be deleted
   */
  protected void onBeforeDelete(T pojo) {
  }

  /**
   * Executes a total count, with the current filtering settings.
   */
  protected abstract int countPojos(List<Filter> filters);

  protected abstract List<T> fetchPojos(List<Filter> filters,
                                        List<Order> orders, int start, int end);

  protected List<FilterPropertyWrapper> createSearchOptions() {
    return null;
  }

  protected JPanel createHeaderPanel() {
    return null;
  }

  protected JPanel createToolbar(JPanel toolBar) {
    // Appends to a given panel, or creates one when given null.
    if (toolBar == null) {
      toolBar = new JPanel(new MigLayout("insets 0"));
    }

    toolBar.add(GuiUtils.reporteForm(GuiUtils
      .createButton(new RegistrationAction(this))));
    toolBar.add(GuiUtils.reporteForm(GuiUtils
      .createButton(new SingleRowAction(this))));
    toolBar.add(GuiUtils.reporteForm(GuiUtils
      .createButton(new MultiRowAction(this))));
    toolBar.add(new JSeparator(SwingConstants.VERTICAL), "growy");

    toolBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))));

    // The filter toggle appears only when buildBody chose a split pane, which needs pagination and
    // a non-null options panel. The empty full-width label pushes the toggle to the right edge.
    if (this.paginated && this.getMainComponent() instanceof JSplitPane) {
      toolBar.add(new JLabel(), "width 100%");
      toolBar.add(GuiUtils.reporteForm(new JToggleButton(
        new FilterToggleAction(this, (JSplitPane) this
          .getMainComponent(), this
          .getTablePanel(), this.getOptionsPanel()))));
    }

    return toolBar;
  }

  protected JPanel createPageBar(JPanel bottomBar) {
    if (this.paginated) {
      if (bottomBar == null) {
        bottomBar = new JPanel(new MigLayout("insets 0"));
      }

      // These are the page sizes offered; index 3 selects 100 as the default, and firePagination
      // reads the selection for every page request.
      this.pageSizeCombo = new JComboBox(new Integer[]{Integer.valueOf(10),
        Integer.valueOf(20), Integer.valueOf(50),
        Integer.valueOf(100), Integer.valueOf(500),
        Integer.valueOf(1000)});
      this.pageSizeCombo.setSelectedIndex(3);
      this.pageSizeCombo
        .setToolTipText("Número de resultados a mostrar por página");

      this.infoLabel = new JLabel();

      bottomBar.add(this.pageSizeCombo);
      bottomBar.add(GuiUtils
        .reporteForm(GuiUtils.createButton(new FirstPageAction(this))));
      bottomBar.add(GuiUtils
        .reporteForm(GuiUtils.createButton(new PreviousPageAction(this))));
      bottomBar.add(GuiUtils.reporteForm(GuiUtils
        .createButton(new NextPageAction(this))));
      bottomBar.add(GuiUtils
        .reporteForm(GuiUtils.createButton(new LastPageAction(this))));
      bottomBar.add(this.infoLabel, "width 100%, growx");
      // The listener is attached after the default selection is set, so setting index 3 forwards
      // no event.
      this.pageSizeCombo.addActionListener(new ButtonActionForwarder(this));
    }

    return bottomBar;
  }

  protected JComponent getContentComponent() {
    return this.getMainComponent();
  }

  @Override
  protected JComponent buildBody() {
    this.tablePanel = new JPanel();
    JScrollPane scrollPane = this.createScrollPane();
    this.tablePanel.setLayout(new BorderLayout());
    this.tablePanel.add(scrollPane, BorderLayout.CENTER);

    this.optionsPanel = this.createOptionsPanel();
    // A split pane is used only when the panel is paginated and search options exist; otherwise
    // the table panel itself is the main component.
    if (this.paginated && this.optionsPanel != null) {
      this.mainComponent = new JSplitPane();
      this.mainComponent.setBorder(BorderFactory.createEmptyBorder());
    } else {
      this.mainComponent = this.tablePanel;
    }

    JPanel headerPanel = this.createHeaderPanel();
    // The toolbar and page bar are built after mainComponent and optionsPanel are set, because
    // createToolbar inspects both.
    JPanel toolBarPanel = this.createToolbar(null);
    JPanel pageBarPanel = this.createPageBar(null);

    // Rows stack vertically: optional header, toolbar, content filling the remaining space, then
    // the page bar.
    JPanel panel = new JPanel(new MigLayout("insets 0"));

    if (headerPanel != null) {
      panel.add(headerPanel, "wrap");
    }
    if (toolBarPanel != null) {
      panel.add(toolBarPanel, "width 100%, growx, wrap");
    }

    panel.add(this.getContentComponent(), "width 100%, height 100%, grow, wrap");
    if (pageBarPanel != null) {
      panel.add(pageBarPanel, "wrap");
    }

    return panel;
  }

  public PojoTable getTable() {
    return this.table;
  }

  protected T getSelectedPojo() {
    return (T) this.getTable().getSelectedPojo();
  }

  public List<T> getSelectedPojos() {
    return this.getTable().getSelectedPojos();
  }

  private JPanel createOptionsPanel() {
    this.searchOptions = this.createSearchOptions();

    // A null or empty option list yields no options panel.
    if (this.searchOptions != null && this.searchOptions.size() > 0) {
      JPanel panel = new JPanel(new MigLayout("insets 10"));
      DefaultComponentFactory df = DefaultComponentFactory.getInstance();

      panel.add(df.createSeparator("Opciones de Búsqueda"),
        "growx, span 2, wrap");

      // Each option takes one row: its name label, then its editor stretched across the second
      // column.
      for (int i = 0; i < this.searchOptions.size(); i++) {
        FilterPropertyWrapper item = this.searchOptions.get(i);
        panel.add(new JLabel(item.getName()), "gapright 10");
        panel.add(item.getComponent(), "growx, wrap");
      }

      panel.add(df.createSeparator(""), "gaptop 5,growx, span 2, wrap");
      panel.add(GuiUtils.createButton(new FilterAction(this)),
        "alignx right, span 2");

      return panel;
    }

    return null;
  }

  /**
   * Returns null when there are no search options. Otherwise it returns a list built from each
   * option's current filter through addIfNotNull. The list is rebuilt on every count and fetch, so
   * edits in the options panel apply to the next query.
   */
  protected List<Filter> buildFilters() {
    List<Filter> filters = null;

    if (this.searchOptions != null && this.searchOptions.size() > 0) {
      filters = new ArrayList<Filter>();
      for (FilterProperty wrapper : this.searchOptions) {
        CfdiReportUtils.addIfNotNull(filters, wrapper.getFilter());
      }
    }

    return filters;
  }

  @Override
  public void onInit() {
    // Requires the table to exist already; createScrollPane makes it during buildBody.
    this.table.getPojoModel().setDataSource(this);
  }

  public int getTotalPojoCount() {
    // Uses the same buildFilters result as getPojos, so the count and the fetched rows see the
    // same filtering.
    return this.countPojos(this.buildFilters());
  }

  /**
   * Each sorted column becomes one or more Orders. A ColumnBuilder contributes all its export
   * fields, or is skipped when it has none; other columns contribute their property. Any direction
   * other than ASC becomes descending. For example, a descending ColumnBuilder with export fields
   * serie and folio adds desc(serie) then desc(folio).
   */
  public List getPojos(int start, int maxResults, List<ColumnSorted> order) {
    List<com.belnovio.common.querier.Order> orders = new ArrayList<com.belnovio.common.querier.Order>();
    if (order != null && order.size() > 0) {
      for (ColumnSorted sort : order) {
        String fields[];
        String prop = sort.getColumn().getProperty();
        if (sort.getColumn() instanceof ColumnBuilder) {
          fields = ((ColumnBuilder) sort.getColumn()).getExportFields();
          if (fields == null) {
            continue;
          }
        } else {
          fields = new String[]{prop};
        }

        for (String field : fields) {
          if (sort.getSortDir() == PojoTableModel.SORT_DIR.ASC) {
            orders.add(Order.asc(field));
          } else {
            orders.add(Order.desc(field));
          }
        }
      }
    }

    return this.fetchPojos(this.buildFilters(), orders, start, maxResults);
  }

  public void reset() {
    // Returns to page 0 and asks the listener to load it; filterPerformed and refresh both rely on
    // this.
    this.currentPage = 0;
    this.firePagination();
  }

  /**
   * Stores the totals and redraws the info label, which exists only in paginated mode, where
   * createPageBar made it.
   */
  public void setInfo(int pageCount, int page, int pageSize, int totalCount, int pageRowOffset) {
    this.pageCount = pageCount;
    this.pageSize = pageSize;
    this.totalCount = totalCount;
    this.pageRowOffset = pageRowOffset;
    this.updateInfoLabel();
  }

  private void updateInfoLabel() {
    // With currentPage 2, pageSize 100, pageCount 5, pageRowOffset 100 and totalCount 450, the
    // label reads Página 3 de 5. Fila 201 a la 300 de 450. When pageCount is 0, the page number
    // and first row show 0 instead of 1.
    this.infoLabel.setText(String.format(
      "Página %s de %s. Fila %s a la %s de %s",
      this.currentPage + (this.pageCount > 0 ? 1 : 0),
      this.pageCount,
      this.currentPage * this.pageSize + (this.pageCount > 0 ? 1 : 0),
      this.currentPage * this.pageSize + this.pageRowOffset, this.totalCount));
    // Signals RefreshInfo to listeners registered under that name, so they can reassess their
    // state after new page info.
    this.fireBooleanChange("RefreshInfo", false, true);
  }

  public void addPageableListener(PageableListener l) {
    this.pageableListener = l;
  }

  public void delPageableListener(PageableListener l) {
    // Removes only the listener currently held; any other argument leaves it in place.
    if (this.pageableListener == l) {
      this.pageableListener = null;
    }
  }

  void firstPage() {
    this.currentPage = 0;
    this.firePagination();
  }

  private void resetPage() {
    this.currentPage = 0;
    this.firePagination();
  }

  void previousPage() {
    // Moves one page back and reloads; the new index is sent to the listener as it stands.
    this.currentPage--;
    this.firePagination();
  }

  final void nextPage() {
    this.currentPage++;
    this.firePagination();
  }

  final void lastPage() {
    // With pageCount 5, this gives index 4, the last zero-based page.
    this.currentPage = this.pageCount;
    this.currentPage--;
    this.firePagination();
  }

  private void firePagination() {
    if (this.pageableListener != null) {
      // The page size comes from the combo selection, which exists only when the page bar was
      // built. With no listener, nothing is reloaded.
      this.pageableListener.paginationPerformed(new PageableEvent(this,
        this.currentPage,
        (Integer) this.pageSizeCombo
          .getSelectedItem()));
    }
  }

  @Override
  public void filterPerformed() {
    // Any filter change starts again from page 0.
    this.reset();
  }

  protected void onAdd() {
  }

  protected void onEdit() {
  }

  protected void deleteSelected() {
    Object pojo = this.getSelectedPojo();

    // Cancelling or closing the dialog leaves the row untouched. Only OK runs onBeforeDelete and
    // then removes the pojo through the table model.
    if (JOptionPane.showConfirmDialog(this.getWindow(),
      this.getDeleteConfirmMessage(), this.getDeleteLabel(),
      JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
      return;
    }

    this.onBeforeDelete((T) pojo);
    this.getTable().getPojoModel().deletePojo(pojo);
  }

  public final void refresh() {
    // Paginated panels reload page 0 through the listener; other panels let the model reload its
    // data.
    if (this.paginated) {
      this.reset();
    } else {
      this.getTable().getPojoModel().refreshData();
    }
  }

}
