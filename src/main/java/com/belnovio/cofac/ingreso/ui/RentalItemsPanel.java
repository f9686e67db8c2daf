/*
 * Rental variant of IngresoPanel whose line items carry a leased property (InmuebleDto). It builds
 * a line-item tab with one column per tax plus predial and pricing columns, and routes add and
 * edit through a RentalPartidaDialog that receives the property list. New items are pre-filled
 * with unit "NA", quantity one and, when there is exactly one property, that property's rent.
 * After a dialog returns true, the table model is updated and recalcularTotales runs.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto;
import com.belnovio.cofac.partidas.table.JsonMapColumn;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class RentalItemsPanel extends IngresoPanel {
	
	public RentalItemsPanel(Window root, CatalogCache catalog, IngresoDto ingreso, List<PartidaIngresoDto> partidas,
			Map<String, Object> vars, List<PersonaDto> terceros, List<ImpuestoDto> impuestos, List<String> clavesFiscales, List<String> regimenFiscales, List<InmuebleDto> properties) {
		// Passes null and terceros into several slots of the IngresoPanel constructor; the
		// properties list is not part of that call.
		super(root, catalog, ingreso, partidas, vars, null, terceros, null, terceros, impuestos, clavesFiscales, regimenFiscales);
		// Assigned after super returns, so any code run from the superclass constructor would see
		// inmuebles as null.
		inmuebles = properties;
	}

	List<InmuebleDto> inmuebles;

	@Override
	protected JPanel buildPartidasTab() {
		List<PojoColumn> cols = new ArrayList<PojoColumn>();
		
		// Each tax adds a column that reads the "impuestos" map under its nombreUnico, so the
		// column count grows with the tax list.
		for (ImpuestoDto impuesto : impuestos) {
			JsonMapColumn col = new JsonMapColumn("impuestos", impuesto.getNombreUnico(), impuesto.getDescripcion(), impuesto.getNombreUnico());
			cols.add(col);
		}
		cols.add(new DefaultPojoColumn("inmueblePredial", "Predial"));
		cols.add(new DefaultPojoColumn("codigoSat", "Código SAT"));
		cols.add(new DefaultPojoColumn("unidadSat", "Unidad SAT"));
		cols.add(new DefaultPojoColumn("unidad", "Unidad"));
		cols.add(new DefaultPojoColumn("descripcion", "Descripción"));
		
		// The quantity and money columns share the six-decimal million-format renderer.
		cols.add(new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		cols.add(new DefaultPojoColumn("costoUnitario", "Costo", "Costo Unitario", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		cols.add(new DefaultPojoColumn("importe", "Importe", "Importe Total", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		cols.add(new DefaultPojoColumn("descuento", "Descuento", "Descuento aplicado al importe total", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
		cols.add(new DefaultPojoColumn("comentarios", "Comentarios", "Comentarios"));
		partidasTable = new PojoTable(PartidaIngresoDto.class, cols.toArray(new PojoColumn[cols.size()]), false, false);
		partidasTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		partidasTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
		partidasTable.setSortingType(PojoTable.SORTING_DISABLED);
		JScrollPane scrollPane = new JScrollPane(partidasTable);
		// getParent is non-null only once the table sits inside the JScrollPane, where the parent
		// is the viewport; this whitens the area below the last row.
		partidasTable.getParent().setBackground(Color.white);
		// Three button columns, then a 500-wide column that fills and grows; the second row is
		// sized 150 and takes spare height for the table.
		JPanel panel = new JPanel(new MigLayout("insets 0",  "[][][][500,fill,grow]", "[][150,fill,grow]"));
		
		panel.add(GuiUtils.createButton(new AddPartidaAction(this)));
		panel.add(GuiUtils.createButton(new EditItemAction(this)));
		// "wrap" ends the button row, so the scroll pane starts row two and spans every column.
		panel.add(GuiUtils.createButton(new RemoveItemAction(this)), "wrap");
		panel.add(scrollPane, "span, grow");
		return panel;
	}

	@Override
	protected void addPartida(PartidaIngresoDto obj, boolean readOnly, boolean local) {
		RentalPartidaDialog dialog = new RentalPartidaDialog(this, ingresoService, clientes, impuestosAplicadosDtos, ingreso.getTipoComprobante(), inmuebles, ingresoService.isFlag800(), ingresoService.isFlag802());
		dialog.setTitle("Agregar Partida");
		dialog.setFormTitle("Agregar Partida");
		dialog.setFormDescription("Rellene la información requerida");
		
		// Post-decrement: the item takes the counter's current value and the next new item gets
		// one less, so each new item gets a distinct id.
		obj.setId(partidaIdCounter--);
		obj.setUnidad("NA");
		obj.setCantidad(NumericUtils.ONE);
		// Example: with one property renting 8500.00, the cost is 8500.00 and the importe is 1 ×
		// 8500.00 = 8500.00. With zero properties, or two or more, cost and importe start at zero.
		obj.setCostoUnitario(inmuebles.size() == 1 ? inmuebles.get(0).getRenta() : NumericUtils.ZERO);
		obj.setImporte(NumericUtils.bgMuliply(obj.getCantidad(),obj.getCostoUnitario()));
		// The item is inserted and the totals recomputed only when loadItem returns true; the
		// defaults set above stay on obj either way.
		if (dialog.loadItem(obj, local)) {
			PartidaIngresoDto partida = dialog.collectItem(obj);
			partidasTable.getPojoModel().insertPojo(partida);
			recalcularTotales();
		}
	}

	@Override
	protected void editarPartida() {
		// Edits the selected pojo in place. collectItem writes back into that same object and
		// returns it, and updatePojo then refreshes the row.
		PartidaIngresoDto partida = partidasTable.getSelectedPojo();
		RentalPartidaDialog dialog = new RentalPartidaDialog(this, ingresoService, clientes, impuestosAplicadosDtos, ingreso.getTipoComprobante(), inmuebles, ingresoService.isFlag800(), ingresoService.isFlag802());
		
		dialog.setTitle("Modificar Partida");
		dialog.setFormTitle("Modificar Partida");
		dialog.setFormDescription("Rellene la información requerida");
		// local is passed as false for edits.
		if (dialog.loadItem(partida, false)) {
			PartidaIngresoDto item2 = dialog.collectItem(partida);
			partidasTable.getPojoModel().updatePojo(item2);
			recalcularTotales();
		}
	}
}
