/*
 * Lets the user find one sellable product by code, internal code or description, shows its details
 * read-only, and saves the typed price as an entry of the given price list. Enter in the code
 * field runs buscarProducto, which fills productoId and the display fields. clearForm resets that
 * state and shows the dialog, and onConfirm checks it and stores the entry through
 * listaPrecioProductoDao. The id returned by the save stays in listaPrecioProductoId for the
 * caller to read afterwards.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioDto;
import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioProductoDto;
import com.belnovio.cofac.Con.dialogs.PojoSelectDialog;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Font;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog to add a product with its price to the given price list.
 */
public class PriceListItemDialog extends com.belnovio.cofac.Con.base.FormDialog {

	com.belnovio.cofac.report.RecordService listaPrecioProductoDao;
	com.belnovio.cofac.report.CatalogoDao productoDao;
	ListaPrecioDto listaPrecio;
	JTextField codigoField;
	JTextField codigoInternoField;
	JTextField descripcionField;
	BigDecimalTextField costoBaseField;
	BigDecimalTextField precioListaField;
	JCheckBox incluyeImpuestosCheck;
	/**
	 * Set only by a successful search; zero means no product is chosen and makes onConfirm refuse.
	 */
	int productoId;
	/**
	 * Reset to zero by clearForm and sent as the id of the entry being saved; after a save it
	 * holds the id the service returned.
	 */
	int listaPrecioProductoId;

	public PriceListItemDialog(Window w, com.belnovio.cofac.report.RecordService listaPrecioProductoDao, com.belnovio.cofac.report.CatalogoDao productoDao, ListaPrecioDto listaPrecio) {
		super(w);
		this.listaPrecioProductoDao = listaPrecioProductoDao;
		this.productoDao = productoDao;
		this.listaPrecio = listaPrecio;
		this.setTitle("Asignar Precio");
		this.setFormTitle("Lista de Precios: " + listaPrecio.getNombre());
		this.setFormDescription("Los campos con asteriscos (*) son obligatorios");
	}

	@Override
	protected JComponent createContent() {
		this.codigoField = GuiUtils.createTextField();
		this.codigoInternoField = GuiUtils.createTextField();
		this.descripcionField = GuiUtils.createTextField();
		this.costoBaseField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		this.precioListaField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		this.incluyeImpuestosCheck = GuiUtils.createCheckBox("El precio que se capture YA incluye impuestos");

		JPanel panel = new JPanel(new MigLayout("insets 10", "[][100!]5[100!]5[200!]"));
		panel.add(GuiUtils.createBoldLabel("Código (*)"), "r");
		panel.add(this.codigoField, "span 2, growx");
		panel.add(GuiUtils.createSimpleLabel("(escriba código o descripción)"), "wrap");
		panel.add(GuiUtils.createSimpleLabel("Código Interno"), "r");
		panel.add(GuiUtils.setReadOnly(this.codigoInternoField), "span 2, growx, wrap");
		panel.add(GuiUtils.createBoldLabel("Descripción (*)"), "r");
		panel.add(GuiUtils.setReadOnly(this.descripcionField), "span, growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Precio Base"), "r");
		panel.add(GuiUtils.setReadOnly(this.costoBaseField), "growx, wrap");
		panel.add(GuiUtils.createBoldLabel("Precio para la Lista (*)"), "r");
		panel.add(this.precioListaField, "growx, wrap");
		panel.add(this.incluyeImpuestosCheck, "skip 1, span, al l, wrap 15");
		panel.add(this.createAcceptCancelPanel(), "span, al c");

		// Enter in the code field is bound toward the price field with a callback that runs the
		// product search; the callback itself returns null.
		this.bindEnterNavigation(this.codigoField, this.precioListaField, t -> {
			this.buscarProducto();
			return null;
		});
		this.bindEnterNavigation(this.precioListaField, this.getAcceptButton());
		// The tax box only mirrors the chosen product's flag: it is disabled here, and onConfirm
		// does not send it.
		this.incluyeImpuestosCheck.setEnabled(false);
		return panel;
	}

	private void buscarProducto() {
		// A search needs at least three characters after trimming: "ab" is rejected, "abc" goes
		// on.
		String codigo = StringUtils.trimToEmpty(this.codigoField.getText().trim());
		if (codigo.length() <= 2) { throw new RuntimeException("Escriba más de dos caracteres"); }

		// The lookups widen in turn, each running only if the one before found nothing: exact
		// code, then exact internal code, then the con filter on description. Each excludes
		// disabled products, sorts by the column it matched and passes -1 for both trailing
		// arguments.
		List<ProductoDto> prods = this.productoDao.findProductos(CollectionUtils.toList(FilterFactory.eq("e.codigo", codigo), FilterFactory.eq("e.deshabilitado", false)), CollectionUtils.toList(Order.asc("e.codigo")), -1, -1);
		if (prods.size() == 0) {
			prods = this.productoDao.findProductos(CollectionUtils.toList(FilterFactory.eq("e.codigointerno", codigo), FilterFactory.eq("e.deshabilitado", false)), CollectionUtils.toList(Order.asc("e.codigointerno")), -1, -1);

			if (prods.size() == 0) {
				prods = this.productoDao.findProductos(CollectionUtils.toList(FilterFactory.con("e.descripcion", codigo), FilterFactory.eq("e.deshabilitado", false)), CollectionUtils.toList(Order.asc("e.descripcion")), -1, -1);
			}
		}

		// One hit is taken directly; several open a chooser; none leaves elegido null for the
		// error below.
		ProductoDto elegido = prods.size() == 1 ? prods.get(0) : null;
		if (elegido == null && prods.size() > 1) {
			PojoTable table = new PojoTable(ProductoDto.class, new PojoColumn[]
					{ new DefaultPojoColumn("codigo", "Código"), new DefaultPojoColumn("descripcion", "Descripción") }, false, true);
			table.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
			table.getTableHeader().setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
			table.setRowHeight(25);
			table.getColumnModel().getColumn(0).setMinWidth(200);
			table.getColumnModel().getColumn(0).setPreferredWidth(200);
			table.getColumnModel().getColumn(0).setMaxWidth(200);
			PojoSelectDialog<ProductoDto> psd = new PojoSelectDialog<>(this, table);
			psd.setTitle("Seleccionar");
			psd.setFormTitle("La búsqueda arrojó varios resultados");
			psd.setFormDescription("Seleccione un resultado");
			psd.buildLayout();
			psd.setSize(800, 500);
			// When showWithItems returns false, the search ends without touching the form or raising an
			// error.
			if (!psd.showWithItems(prods)) { return; }
			elegido = psd.getSelectedPojo();
		}

		// Products flagged isNoSeVende are refused even when found.
		if (elegido == null) { throw new RuntimeException("El producto no existe"); }
		if (elegido.isNoSeVende())
		  { throw new RuntimeException("El producto '" + elegido.getDescripcion() + "' no esta configurado para  no venderse"); }

		// The id and the display fields are overwritten only after every check passes, so a failed
		// search keeps any earlier choice; the code field is replaced with the product's own code
		// even when the match came from the description.
		this.productoId = elegido.getId();
		this.codigoField.setText(elegido.getCodigo());
		this.codigoInternoField.setText(elegido.getCodigoInterno());
		this.descripcionField.setText(elegido.getDescripcion());
		this.costoBaseField.setValue(elegido.getCostoVenta());
		this.incluyeImpuestosCheck.setSelected(elegido.isIncluyeImpuestos());
	}

	/**
	 * Resets all search and price state to zero or empty before showing, and returns whatever
	 * showDialog returns.
	 */
	public boolean clearForm() {
		this.buildLayout();
		this.productoId = 0;
		this.codigoField.setText(null);
		this.codigoInternoField.setText(null);
		this.descripcionField.setText(null);
		this.costoBaseField.setValue(NumericUtils.ZERO);
		this.precioListaField.setValue(NumericUtils.ZERO);
		this.incluyeImpuestosCheck.setSelected(false);
		this.listaPrecioProductoId = 0;
		this.codigoField.requestFocus();
		return this.showDialog();
	}

	public int getListaPrecioProductoId() {
		return this.listaPrecioProductoId;
	}

	@Override
	protected void onConfirm() {
		// Nothing is saved unless a product was chosen and the price is above zero, so a price of
		// 0 or a negative price is refused.
		if (this.productoId == 0) { throw new RuntimeException("Busque un producto"); }
		BigDecimal elPrecioDeVenta = NumericUtils.safeBg(this.precioListaField.getValue());
		if (NumericUtils.lteZero(elPrecioDeVenta)) { throw new RuntimeException("El precio de venta debe ser mayor que cero"); }
		ListaPrecioProductoDto dto = new ListaPrecioProductoDto();
		dto.setId(this.listaPrecioProductoId);
		dto.setListaPrecioId(this.listaPrecio.getId());
		dto.setProductoId(this.productoId);
		dto.setCostoVenta(elPrecioDeVenta);
		// The returned id replaces the stored one, so getListaPrecioProductoId reports the saved
		// entry.
		this.listaPrecioProductoId = this.listaPrecioProductoDao.saveListaPrecioProducto(dto);
	}
}
