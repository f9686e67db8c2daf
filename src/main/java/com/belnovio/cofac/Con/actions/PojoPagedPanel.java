/*
 * Builds a form around a PojoTable and feeds it rows. createFormContent assembles the header,
 * button row, center component and paging row. reloadData then gives the table model a data source
 * according to the session: either this panel or a local list. In paged mode the navigation
 * actions move pageIndex and send one PageableEvent to the single registered listener. The model's
 * requests are answered through getPojos and getTotalPojoCount, while setInfo, refresh and
 * refreshData keep the page label's counts.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.dto.AbstractDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.PageContent;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.swing.filter.FilterListener;
import com.belnovio.common.swing.filter.FilterProperty;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.LocalListPojoDataSource;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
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

/**
 * Base panel that shows a PojoTable of DTOs. When paged it is the table's own data source and
 * pageable owner, sorting goes to the query, and a search split pane and a paging bar are added.
 * Otherwise every row is loaded at once and sorted in memory. When embedded, the table is rebuilt
 * on each reload while the session is active, instead of once in createFormContent.
 */
public abstract class PojoPagedPanel<T extends AbstractDto> extends AbstractFormPanel implements FilterListener,
		PageableOwner, PojoDataSource<T> {

	/**
	 * Property name under which DeleteAction adds its LoginEnableListener through addListener.
	 */
	protected final String selectionKey = "TABLE_ROW_SELECTION";
	
	boolean embedded;
	boolean paged;
	JComponent contentComponent;
	JPanel tablePanel;
	JPanel searchPanel;
	PojoTable<T> table;
	/**
	 * Filter widgets from createFilters, read only in paged mode; null or empty means no search
	 * panel and a null filter list for queries.
	 */
	List<FilterPropertyWrapper> filters;
	/**
	 * One listener slot: adding replaces the previous listener, and removal clears the slot only
	 * for the same instance.
	 */
	private PageableListener pageableListener;
	/**
	 * Zero-based; the label shows it plus one when there is at least one page.
	 */
	int pageIndex = 0;
	int pageCount;
	/**
	 * Created only by createPagingPanel in paged mode; firePaginationEvent reads the page size
	 * from its selected item.
	 */
	private  JComboBox pageSizeBox;

	public PojoPagedPanel(boolean embedded, boolean paged) {
		this.embedded = embedded;
		this.paged = paged;
	}

	protected JComponent getContentComponent() {
		return this.contentComponent;
	}

	protected JPanel getTablePanel() {
		return this.tablePanel;
	}

	protected JPanel getSearchPanel() {
		return this.searchPanel;
	}

	public String getAddText() {
		return "Agregar";
	}

	protected String getAddDescription() {
		return "Agrega un nuevo registro";
	}

	public ImageIcon getAddIcon() {
		return ResourceUtils.getImage("com/famfamfam/silk/table_add.png");
	}
	
	public String getEditText() {
		return "Modificar";
	}
	
	public String getEditDescription() {
		return "Modificar el registro seleccionado";
	}

	public ImageIcon getEditIcon() {
		return ResourceUtils.getImage("com/famfamfam/silk/table_edit.png");
	}

	public String getDeleteText() {
		return "Eliminar";
	}

	public String getDeleteDescription() {
		return "Eliminar el registro seleccionado";
	}

	public ImageIcon getDeleteIcon() {
		return ResourceUtils.getImage("com/famfamfam/silk/table_delete.png");
	}

	protected String getRefreshText() {
		return "Actualizar";
	}
	
	protected String getRefreshDescription() {
		return "Actualizar listado";
	}
	
	protected ImageIcon getRefreshIcon() {
		return ResourceUtils.getImage("com/famfamfam/silk/arrow_refresh.png");
	}

	protected String getDeleteConfirmMessage() {
		return "¿Desea eliminar el registro?";
	}

	protected T newDto() {
		return null;
	}

	protected T prepareDto(T dto) {
		return dto;
	}

	protected abstract PojoTable<T> createTable();

	/**
	 * Builds and stores a new table on every call. In embedded mode each active reload therefore
	 * replaces the table, and the selection and double-click listeners are attached again to the
	 * new one.
	 */
	protected JScrollPane createTableScrollPane() {
		this.table = createTable();
		this.table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// A small preferred viewport keeps the scroll pane's preferred size low, so the grow
		// constraints of the enclosing layout decide its size.
		this.table.setPreferredScrollableViewportSize(new Dimension(50, 10));
		this.table.getSelectionModel().addListSelectionListener(new SelectionListener(this));
		if (hasDoubleClickAction()) {
			this.table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new DoubleClickListener2(this));
		}

		if (this.paged) {
			this.table.getPojoModel().setPageable(this);
			this.table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.EXTERNAL);
		} else {
			this.table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
		}

		JScrollPane sp = new JScrollPane(this.table);
		// After wrapping, the table's parent is the scroll pane's viewport, so this paints the
		// area below the last row white.
		this.table.getParent().setBackground(Color.white);

		return sp;
	}

	protected boolean hasDoubleClickAction() {
		return true;
	}

	protected void onDtoLoaded(T dto) {
	}

	protected T copyDto(T dto) {
		return dto;
	}

	protected int getRowIndex(T dto) {
		return 0;
	}

	protected void onDtoChanged(T dto) {
	}

	/**
	 * Called by deleteSelected after the user confirms and before the row leaves the model.
	 */
	protected void onBeforeDelete(T dto) {
	}

	/**
	 * Total used when getPojoClass is null; filters is null when there are no filter widgets.
	 */
	protected int countPojos(List<Filter> filters) {
		return 0;

	}

	/**
	 * Called with nulls and -1 for the one-shot unpaged load in reloadData and reset. In paged
	 * mode without a pojo class, getPojos calls it with the current filters, orders, offset and
	 * limit.
	 */
	protected List<T> loadPojos(List<Filter> filters, List<Order> orders, int offset, int count) {
		return Collections.emptyList();
	}

	/**
	 * A non-null class makes paged fetching go through getGenericQuerier().findPageContent instead of
	 * countPojos and loadPojos.
	 */
	protected Class<T> getPojoClass() {
		return null;
	}

	protected List<FilterPropertyWrapper> createFilters() {
		return null;
	}

	protected JPanel createHeaderPanel() {
		return null;
	}

	/**
	 * A null panel creates a new one. The navigator toggle casts the content component to
	 * JSplitPane, which createFormContent creates only when paged, so the toggle is added only then.
	 */
	protected JPanel createButtonPanel(JPanel p) {
		if (p == null) {
			p = new JPanel(new MigLayout("insets 0"));
		}
		p.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
		p.add(new JSeparator(SwingConstants.VERTICAL), "growy");
		p.add(GuiUtils.reporteForm(GuiUtils.createButton(new CompanyObservingAction(this))));
		p.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowObservingAction(this))));

		// DeleteAction is enabled only while the session is active and the table has a selected
		// row.
		p.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));

		if (this.paged) {
			// An empty label taking the full width pushes the navigator toggle to the right edge.
			p.add(new JLabel(), "width 100%");
			p.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))));
		}

		return p;
	}

	/**
	 * Returns null when not paged, so createFormContent leaves out the paging row.
	 */
	protected JPanel createPagingPanel(JPanel p) {
		if (this.paged) {
			if (p == null) {
				p = new JPanel(new MigLayout("insets 0"));
			}

			this.pageSizeBox = new JComboBox<Integer>(new Integer[] { 10, 20, 50, 100, 500, 1000, 2000, 5000, 10000,
					20000, 50000});
			// Index 3 of the list is 100, the default page size.
			this.pageSizeBox.setSelectedIndex(3);
			this.pageSizeBox.setToolTipText("Número de resultados a mostrar por página");
			// infoLabel exists only in paged mode, and refreshPageInfo writes to it without a null
			// check, so setInfo, refresh and refreshData require a paged panel.
			this.infoLabel = new JLabel();

			p.add(this.pageSizeBox);
			p.add(GuiUtils.reporteForm(GuiUtils.createButton(new FirstPageAction2(this))));
			p.add(GuiUtils.reporteForm(GuiUtils.createButton(new PreviousPageAction2(this))));
			p.add(GuiUtils.reporteForm(GuiUtils.createButton(new NextPageAction2(this))));
			p.add(GuiUtils.reporteForm(GuiUtils.createButton(new LastPageAction2(this))));
			p.add(this.infoLabel, "width 100%, growx");

			this.pageSizeBox.addActionListener(new ClickHandler(this));

		}
		return p;
	}

	protected JComponent getCenterComponent() {
		return getContentComponent();
	}

	@Override
	protected JComponent createFormContent() {

		this.tablePanel = new JPanel();

		// Non-embedded panels build their table once here; embedded ones leave tablePanel empty
		// until reloadData runs with an active session.
		if (!this.embedded) {
			JScrollPane sp = createTableScrollPane();
			this.tablePanel.setLayout(new BorderLayout());
			this.tablePanel.add(sp, "Center");
		}

		this.searchPanel = createSearchPanel();

		if (this.paged) {
			// The split pane starts empty; createButtonPanel hands it, with the table and search
			// panels, to NavigatorFilterAction.
			this.contentComponent = new JSplitPane();
			this.contentComponent.setBorder(BorderFactory.createEmptyBorder());
		} else {
			this.contentComponent = this.tablePanel;
		}

		JPanel headerPanel = createHeaderPanel();
		// The button panel must follow the assignments above, since it passes contentComponent,
		// tablePanel and searchPanel to NavigatorFilterAction.
		JPanel buttonPanel = createButtonPanel((JPanel) null);
		// Creates the pageSizeBox that reloadData and firePaginationEvent use.
		JPanel pagingPanel = createPagingPanel((JPanel) null);

		JPanel content = new JPanel(new MigLayout("insets 0"));

		if (headerPanel != null) {
			content.add(headerPanel, "wrap");
		}
		if (buttonPanel != null) {
			content.add(buttonPanel, "width 100%, growx, wrap");
		}

		content.add(getCenterComponent(), "width 100%, height 100%, grow, wrap");

		if (pagingPanel != null) {
			content.add(pagingPanel, "wrap");
		}

		return content;
	}

	public PojoTable<T> getTable() {
		return this.table;
	}

	/**
	 * Goes through getTable, which is null for an embedded panel before its first active reload.
	 */
	public T getSelectedDto() {
		return getTable().getSelectedPojo();
	}

	public List<T> getSelectedDtos() {
		return getTable().getSelectedPojos();
	}

	@Override
	protected void reloadData() {

		if (this.paged) {
			this.pageSizeBox.setEnabled(getSession().isActive());
		}

		if (getSession().isActive()) {
			if (this.embedded) {
				// Embedded mode rebuilds the table each time, removing the old scroll pane first.
				this.tablePanel.removeAll();

				this.tablePanel.setLayout(new BorderLayout());
				JScrollPane sp = createTableScrollPane();

				this.tablePanel.add(sp, "Center");
				this.tablePanel.validate();
				this.tablePanel.repaint();

			}

			if (this.paged) {
				this.table.getPojoModel().setDataSource(this);
			} else {
				// Unpaged tables receive every row in one list built from loadPojos with no
				// filters, orders or limits.
				this.table.getPojoModel().setDataSource(new LocalListPojoDataSource(loadPojos(null, null, -1, -1)));
			}
		} else {
			if (this.table != null) {
				this.table.getPojoModel().setDataSource(null);
			}
			// Only embedded panels drop their table from view; a non-embedded table stays with a
			// null data source.
			if (this.embedded) {
				this.tablePanel.removeAll();
			}
			this.tablePanel.validate();
			this.tablePanel.repaint();
		}

		if (this.paged && !getSession().isActive()) {
			setInfo(0, 0, 0, 0, 0);
		}
	}


	/**
	 * Returns null unless the panel is paged and has at least one filter widget. Otherwise it
	 * builds one label-and-component row per widget between two separators and ends with a
	 * FilterAction2 button.
	 */
	private JPanel createSearchPanel() {
		if (this.paged) {
			this.filters = createFilters();

			if (this.filters != null && this.filters.size() > 0) {

				JPanel panel = new JPanel(new MigLayout("insets 10"));
				panel.add(DefaultComponentFactory.getInstance().createSeparator("Opciones de Búsqueda"), "growx, span 2, wrap");
				for (int i = 0; i < filters.size(); i++) {
					FilterPropertyWrapper property = filters.get(i);
					panel.add(new JLabel(property.getName()), "gapright 10");
					panel.add(property.getComponent(), "growx, wrap");
				}
				panel.add(DefaultComponentFactory.getInstance().createSeparator(""), "gaptop 5,growx, span 2, wrap");
				panel.add(GuiUtils.createButton(new FilterAction2(this)), "alignx right, span 2");

				return panel;
			}
			return null;
		}
		return null;
	}


	/**
	 * Returns null, not an empty list, when there are no filter widgets. Otherwise it builds a new
	 * list by passing each widget's getFilter to CfdiReportUtils.addIfNotNull.
	 */
	protected List<Filter> getFilters() {
		List<Filter> result = null;

		if (this.filters != null && this.filters.size() > 0) {
			result = new ArrayList<Filter>();
			for (FilterProperty p : this.filters) {
				CfdiReportUtils.addIfNotNull(result, p.getFilter());
			}
		}

		return result;
	}
	
	/**
	 * pageSize is set only through setInfo and used only for the row range in the label.
	 */
	private int pageSize;
	private int totalCount;
	private int pageRowCount;
	/**
	 * Last result of findPageContent, kept from getPojos until the next getTotalPojoCount clears
	 * it.
	 */
	private PageContent<T> pageContent;

	/**
	 * With a pojo class, the total comes from the page fetched by the latest getPojos and is
	 * cleared after reading, so each count needs a fresh getPojos before it. Without one,
	 * countPojos is called with the current filters.
	 */
	@Override
	public int getTotalPojoCount() {

		if (getPojoClass() == null) {
			return countPojos(getFilters());
		} else {
			try {
				return this.pageContent.getTotalElements();
			} finally {
				this.pageContent = null;
			}
		}

	}

	/**
	 * Turns each sorted column into Orders with the column's direction. A ColumnBuilder expands
	 * into one Order per export field, so export fields a and b sorted descending give desc(a)
	 * then desc(b); a ColumnBuilder with null export fields adds nothing. Any other column sorts
	 * by its property.
	 */
	@Override
	public List<T> getPojos(int offset, int limit, List<ColumnSorted> sort) {
		List<Order> orders = new ArrayList<>();
		
		
		if (sort != null && sort.size()> 0) {
			for (ColumnSorted cs : sort) {
				String propertiy = cs.getColumn().getProperty();
				if (cs.getColumn() instanceof ColumnBuilder) {
					String[] exportFields = ((ColumnBuilder)cs.getColumn()).getExportFields();
					if (exportFields == null) {
						continue;
					}
					
					for (String field : exportFields) {
						if (cs.getSortDir() == PojoTableModel.SORT_DIR.ASC){
							orders.add(Order.asc(field));
						} else {
							orders.add(Order.desc(field));
						}
					}
					
				} else {
					if (cs.getSortDir() == PojoTableModel.SORT_DIR.ASC){
						orders.add(Order.asc(propertiy));
					} else {
						orders.add(Order.desc(propertiy));
					}
				}
			}
		}
		Class<T> pojoClass = this.getPojoClass();
	
		if (pojoClass == null) {
			return loadPojos(getFilters(), orders, offset, limit);
		} else {
			// The result is kept for getTotalPojoCount.
			this.pageContent = getGenericQuerier().findPageContent(pojoClass, getFilters(), orders, offset, limit);
			// filterDtos applies only here, after the querier fetch; loadPojos results are
			// returned as they come.
			return filterDtos(pageContent.getContent());
		}
	}
	
	/**
	 * Dropping rows here leaves getTotalPojoCount unchanged, since that total comes from the page
	 * content's element count.
	 */
	protected List<T> filterDtos(List<T> dtos) {
		return dtos;
	}
	

	/**
	 * Adds one to both the page row count and the total, then redraws the label, without asking
	 * the source again. A list that had no page then has its first one.
	 */
	public void refresh() {
		this.pageRowCount ++;
		this.totalCount ++;
		this.pageCount = Math.max(this.pageCount, 1);
		refreshPageInfo();
	}

	/**
	 * The counterpart of refresh after a row is deleted: takes one from the page row count and the
	 * total, and a list left empty has no page.
	 */
	public void refreshData() {
		this.pageRowCount --;
		this.totalCount --;
		// Example: with 3 pages, a total going from 5 to 4 keeps 3 pages, while a total going from
		// 1 to 0 gives 0 pages.
		this.pageCount = Math.min(this.pageCount, this.totalCount);
		refreshPageInfo();
	}

	/**
	 * Paged panels return to the first page and notify the pageable listener; unpaged panels
	 * reload every row into a new local list.
	 */
	@Override
	public void reset() {
		if (this.paged) {
			this.pageIndex = 0;
			firePaginationEvent();
		} else {
			this.table.getPojoModel().setDataSource(new LocalListPojoDataSource(loadPojos(null, null, -1, -1)));
		}
	}

	/**
	 * Stores the page count, page size, total and rows on the current page, then redraws the
	 * label.
	 */
	public void setInfo(int pageCount, int pageIndex, int pageSize, int totalCount, int pageRowCount) {
		this.pageCount = pageCount;

		this.pageSize = pageSize;
		this.totalCount = totalCount;
		this.pageRowCount = pageRowCount;
		refreshPageInfo();

	}
	
	
	private JLabel infoLabel;

	/**
	 * Example: index 2, 5 pages, size 100, 100 rows here and 450 in total read Página 3 de 5. Fila
	 * 201 a la 300 de 450. With 0 pages the plus-one terms become 0.
	 */
	private void refreshPageInfo() {
		this.infoLabel.setText(String.format("Página %s de %s. Fila %s a la %s de %s", 
				this.pageIndex + (this.pageCount > 0 ? 1 : 0),
				this.pageCount,
				this.pageIndex * this.pageSize + (this.pageCount > 0 ? 1 : 0),
				this.pageIndex * this.pageSize + this.pageRowCount,
				this.totalCount
		));
	// Announces each redraw as a boolean change named RefreshInfo from false to true.
	fireBooleanChange("RefreshInfo", false, true);		
	
	}

	@Override
	public void addPageableListener(PageableListener listener) {
		this.pageableListener = listener;
	}

	@Override
	public void delPageableListener(PageableListener listener) {
		if (this.pageableListener == listener) {
			this.pageableListener = null;
		}

	}

	void resetPageIndex() {
		this.pageIndex = 0;
		firePaginationEvent();

	}

	

	void goToFirstPage() {
		this.pageIndex = 0;
		firePaginationEvent();

	}

	void goToPreviousPage() {
		// Precondition, not checked here: pageIndex is above zero.
		this.pageIndex--;
		firePaginationEvent();

	}

	void goToNextPage() {
		// Precondition, not checked here: pageIndex is below pageCount minus one.
		this.pageIndex++;
		firePaginationEvent();
	}

	void goToLastPage() {
		// The last index is pageCount minus one: 5 pages give index 4, and 0 pages give -1.
		this.pageIndex = this.pageCount;
		this.pageIndex--;
		firePaginationEvent();

	}

	/**
	 * Does nothing without a listener. The page size is read from the combo box when the event
	 * fires, so a size change applies to the next event.
	 */
	private void firePaginationEvent() {
		if (this.pageableListener != null) {
			this.pageableListener.paginationPerformed(new PageableEvent(this, this.pageIndex,
					(Integer) this.pageSizeBox.getSelectedItem()));
		}
	}

	/**
	 * Any filter change goes through reset, so a paged list returns to its first page.
	 */
	@Override
	public void filterPerformed() {
		reset();
	}

	protected void onAdd() {

	}

	/**
	 * Invoked by DoubleClickListener2 when the table fires its DOUBLE_CLICK property; does nothing
	 * by default.
	 */
	protected void onDoubleClick() {

	}
	
	protected void deleteSelected() {
		AbstractDto ent = getSelectedDto();

		//Si no se desea eliminar, salir
		if (JOptionPane.showConfirmDialog(getWindow(), getDeleteConfirmMessage(), "Eliminar", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
			// Any answer but OK, including closing the dialog, ends here with no change.
			return;
		}

		
		onBeforeDelete((T) ent);

		getTable().getPojoModel().deletePojo((T) ent);
		
		
		if (this.paged) {
			// Paged panels adjust the label counts locally through refreshData instead of querying
			// again.
			refreshData();
		}
	}
}
