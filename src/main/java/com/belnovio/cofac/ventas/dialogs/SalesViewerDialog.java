/*
 * Read-only dialog that lists a given set of sales on the left and the products of the selected
 * sale on the right. createContent builds both PojoTables with their columns, colorers and layout,
 * and registers a SelectionChangeListener on the sales table. afterLayout then selects the first
 * sale, which makes that listener call loadProducts. loadProducts asks the CatalogoDao for that
 * sale's products and swaps them into the products table. The detailed and allowDiscount flags
 * only decide which columns exist.
 */
package com.belnovio.cofac.ventas.dialogs;

import static com.belnovio.cofac.util2.FilterBuilders.eq;

import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTitledSeparator;

/**
 * Dialogo para consultar las ventas realizadas en el turno.
 */
public class SalesViewerDialog extends FormDialog{
	/**
	 * Only findProductosVenta is used, to load the products of the selected sale.
	 */
	CatalogoDao salesService;
	/**
	 * When true, the sales table gains a Total column and the products table gains price and
	 * amount columns. With allowDiscount it also gains a discount column.
	 */
	boolean detailed;
	boolean allowDiscount;
	/**
	 * Shown as given: the dialog never queries for sales, it only wraps this list in a
	 * LocalListPojoDataSource.
	 */
	List<VentaDto> sales;
	
	PojoTable salesTable;
	PojoTable productsTable;
	
	public SalesViewerDialog(Window parent, CatalogoDao salesService, 
			boolean detailed, boolean allowDiscount,
			List<VentaDto> sales) {
		super(parent);
		this.salesService=salesService; 
		this.detailed=detailed;
		this.allowDiscount=allowDiscount;
		this.sales=sales;
		setTitle("Visor de Ventas");
		setFormTitle("Consulta de las Ventas Realizadas en la Caja");
		setFormDescription("Del lado izquierdo todas las ventas, del lado derecho los productos de la venta seleccionada");	}
	
	@Override
	protected JComponent createContent(){
		List<PojoColumn> columns=new ArrayList<PojoColumn>();
		columns.add(new DefaultPojoColumn("terminalNombre", "Terminal", "Terminal que realizó la venta"));	
		columns.add(new DefaultPojoColumn("folio", "Ticket", "Folio de Ticket"));
		columns.add(new DefaultPojoColumn("fecha", "Hora", "Hora de la venta", CellRendererFactory.of(FormatUtils.HourMinuteFormat)));
		columns.add(new DefaultPojoColumn("cajero", "Cajero", "Persona que realizo la venta"));
		columns.add(new DefaultPojoColumn("metodoPago", "Método", "Indica el método de pago de la venta"));
		columns.add(new DefaultPojoColumn("productos", "Prods", "Número de productos incluidos en la venta"));
		if(detailed){
			columns.add(new DefaultPojoColumn("total", "Total", "Total de la venta",CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));	
		}
		salesTable=new PojoTable(VentaDto.class,columns.toArray(new PojoColumn[columns.size()]),false,false);	
		salesTable.setSortingType(PojoTable.SORTING_DISABLED);
		salesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		salesTable.setPreferredScrollableViewportSize(new Dimension(50,10));
		salesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(sales));
		Color crojo=new Color(0xFF9999);
		Color cgris=new Color(0xCCFFCC);
		Color caqua=new Color(0xF5DA81);
		// The arguments map to the cancelled, returned and normal colors in that order. So cgris
		// is the background of ordinary sales, and it is reused below as the products highlight.
		salesTable.setCellColorer(new SaleRowColorer(this,crojo,caqua,cgris));
		JScrollPane scroll=new JScrollPane(salesTable);
		// getParent() is the scroll pane's viewport only because the JScrollPane constructor just
		// placed the table in it; called earlier, it would return null.
		salesTable.getParent().setBackground(Color.white);
		// Columns 0, 1, 2, 4 and 5 are pinned by equal minimum and maximum widths. Column 3
		// (Cajero) has no limits, so it takes the remaining width.
		salesTable.getColumnModel().getColumn(0).setMinWidth(55);
		salesTable.getColumnModel().getColumn(0).setPreferredWidth(5);
		salesTable.getColumnModel().getColumn(0).setMaxWidth(55);
		salesTable.getColumnModel().getColumn(1).setMinWidth(80);
		salesTable.getColumnModel().getColumn(1).setPreferredWidth(80);
		salesTable.getColumnModel().getColumn(1).setMaxWidth(80);
		salesTable.getColumnModel().getColumn(2).setMinWidth(40);
		salesTable.getColumnModel().getColumn(2).setPreferredWidth(40);
		salesTable.getColumnModel().getColumn(2).setMaxWidth(40);
		salesTable.getColumnModel().getColumn(4).setMinWidth(60);
		salesTable.getColumnModel().getColumn(4).setPreferredWidth(60);
		salesTable.getColumnModel().getColumn(4).setMaxWidth(60);
		salesTable.getColumnModel().getColumn(5).setMinWidth(40);
		salesTable.getColumnModel().getColumn(5).setPreferredWidth(40);
		salesTable.getColumnModel().getColumn(5).setMaxWidth(40);
		// Column 6 exists only when the Total column was appended, so its widths are set under the
		// same condition.
		if(detailed){
			salesTable.getColumnModel().getColumn(6).setMinWidth(80);
			salesTable.getColumnModel().getColumn(6).setPreferredWidth(80);
			salesTable.getColumnModel().getColumn(6).setMaxWidth(80);
		}
		
		columns=new ArrayList<PojoColumn>();
		columns.add(new DefaultPojoColumn("cantidad", "Cantidad", "Cantidad",CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		columns.add(new DefaultPojoColumn("productoDescripcion", "Producto", "Descripción del producto"));
		if(detailed){
			columns.add(new DefaultPojoColumn("cantidad", "Cantidad", "Cantidad",CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
			columns.add(new DefaultPojoColumn("precio", "Precio", "Precio unitario",CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
			columns.add(new DefaultPojoColumn("importe", "Importe", "Importe de venta",CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
			if(allowDiscount){
				columns.add(new DefaultPojoColumn("descuento", "Descuento", "Descuento",CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
			}
		}
		productsTable=new PojoTable(ProductoVentaDto.class,columns.toArray(new PojoColumn[columns.size()]),false,false);	
		productsTable.setSortingType(PojoTable.SORTING_DISABLED);
		productsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		productsTable.setPreferredScrollableViewportSize(new Dimension(50,10));
		
		Color bcfore=UIManager.getColor("Table.foreground");
		Color bcback=UIManager.getColor("Table.background");
		Color bslected=new Color(0x9999FF);
		
		// Text uses the look-and-feel table foreground, and selected rows get bslected. Unselected
		// cells use the look-and-feel table background, except column 3, which gets cgris.
		productsTable.setCellColorer(new ProductRowColorer(this,bcfore,bslected,cgris,bcback));
		JScrollPane scroll2=new JScrollPane(productsTable);
		productsTable.getParent().setBackground(Color.white);
		productsTable.getColumnModel().getColumn(0).setMinWidth(60);
		productsTable.getColumnModel().getColumn(0).setPreferredWidth(60);
		productsTable.getColumnModel().getColumn(0).setMaxWidth(60);
		
		// Two fixed 400-pixel columns sit 10 pixels apart. The rows hold the titled separators,
		// then the two 400-pixel-high scroll panes, then the close panel spanning both columns.
		JPanel mainPanel=new JPanel(new MigLayout("insets 10","[400!]10[400!]","[]10[400!]15[]"));
  		
		mainPanel.add(new JXTitledSeparator("Listado de ventas realizadas en el turno"),"al l");
		mainPanel.add(new JXTitledSeparator("Productos de la venta seleccionada"),"al l, wrap");
		mainPanel.add(scroll,"grow");
		mainPanel.add(scroll2,"grow, wrap");
		
		mainPanel.add(createCloseOnlyPanel(),"span, al c");
		// Registered last, after productsTable exists, because every settled selection change
		// calls loadProducts, which writes to productsTable.
		salesTable.getSelectionModel().addListSelectionListener(new SelectionChangeListener(this));
		return mainPanel;
	}
	
	@Override
	public void afterLayout() {	
		// With no sales, nothing is selected and loadProducts is not triggered here. Otherwise,
		// selecting row 0 fires the listener and fills the products table at once.
		if(salesTable.getRowCount()>0){
			salesTable.setRowSelectionInterval(0, 0);
			salesTable.requestFocus();
		}
	}
	
	/**
	 * Runs on each settled selection change of salesTable. For a selected sale with id N, it loads
	 * the products whose e.venta_id equals N from salesService.
	 */
	final void loadProducts(){
		VentaDto selected=(VentaDto)salesTable.getSelectedPojo();
		if(selected!=null){
			List<ProductoVentaDto> products=salesService.findProductosVenta(eq("e.venta_id", selected.getId()),null,-1,-1);
			productsTable.getPojoModel().setDataSource(new LocalListPojoDataSource(products));
		}else{
			// A cleared selection empties the products table, so the previous sale's products do
			// not stay visible.
			productsTable.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.EMPTY_LIST));
		}
	}
}
