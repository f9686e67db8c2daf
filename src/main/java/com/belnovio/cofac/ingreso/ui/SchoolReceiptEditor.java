/*
 * Income editor for school receipts, where each line item carries student data: student, education
 * level and RVOE. Adding or editing an item looks up the selected client's students by name order
 * and opens a StudentEnrollmentPanel with them and the editor-wide RVOE list. On confirmation, the
 * item is written to the table and totals are recalculated. The table shows one column per tax
 * ahead of the student and item columns, and each catalog reload replaces its rows with an empty
 * list.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.RvoeDto;
import com.belnovio.cofac.partidas.table.JsonMapColumn;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SchoolReceiptEditor extends IngresoPanel{
	/**
	 * RVOE list handed unchanged to every item dialog.
	 */
	List<RvoeDto> rvoes;
	public SchoolReceiptEditor(Window owner,CatalogCache catalogCache,
			IngresoDto ingreso, List<PartidaIngresoDto> partidas,
			Map<String, Object> extras, List<SucursalDto> sucursales,
			List<PersonaDto> personas, List<ImpuestoDto> impuestos,
			List<String> regimenes, List<String> usosCfdi,
			List<RvoeDto> rvoes
			) {
		super( owner,catalogCache,ingreso, partidas, extras, sucursales
				, personas, null, null, impuestos, regimenes, usosCfdi
				);
		this.rvoes=rvoes;
	}

	@Override
	protected PojoTable<PartidaIngresoDto> createPartidasTable() {
		List<PojoColumn> columns=new ArrayList<>();
		// One column per tax, reading that tax's entry from the item's impuestos map under the
		// tax's unique name; with two taxes, the first two columns are tax columns.
		for(ImpuestoDto impuestoDto:impuestos) {
			columns.add(new JsonMapColumn("impuestos",
					impuestoDto.getNombreUnico(),
					impuestoDto.getDescripcion(), 
					impuestoDto.getNombreUnico()));
		}
		// Dotted paths read fields nested in the item's ieduDto.
		columns.add(new DefaultPojoColumn("ieduDto.alumno",
				"Alumno","Nombre del alumno"));
		columns.add(new DefaultPojoColumn("ieduDto.nivelEducativo",
				"Nivel","Nivel educativo del alumno"));
		columns.add(new DefaultPojoColumn("ieduDto.rvoe",
				"RVOE","Clave RVOE"));
		columns.add(new DefaultPojoColumn("codigoSat",
				"C\u00f3digo SAT"));
		columns.add(new DefaultPojoColumn("unidadSat",
				"Unidad SAT"));
		columns.add(new DefaultPojoColumn("unidad",
				"Unidad"));
		columns.add(new DefaultPojoColumn("descripcion",
				"Descripci\u00f3n"));
		columns.add(new DefaultPojoColumn("cantidad",
				"Cantidad",CellRendererFactory.of(
						FormatUtils.MillionFormatSixDigits)));
		columns.add(new DefaultPojoColumn("costoUnitario",
				"Costo","Costo Unitario",CellRendererFactory.of(
						FormatUtils.MillionFormatSixDigits)));
		columns.add(new DefaultPojoColumn("importe",
				"Importe","Importe Total",CellRendererFactory.of(
						FormatUtils.MillionFormatSixDigits)));
		columns.add(new DefaultPojoColumn("descuento",
				"Descuento","Descuento aplicado al importe total",CellRendererFactory.of(
						FormatUtils.MillionFormatSixDigits)));
		
		columns.add(new DefaultPojoColumn("comentarios",
				"Comentarios","Comentarios"));
		return new PojoTable<>(PartidaIngresoDto.class,columns.toArray(new PojoColumn[columns.size()]),false,false);
	}
	
	@Override
	protected void reloadCatalogos(boolean forceReload) {
		super.reloadCatalogos(forceReload);
		// Runs after the superclass reload and installs a fresh empty local list, so items already
		// entered are dropped on every reload, whether forced or not.
		partidasTable.getPojoModel().setDataSource(new LocalListPojoDataSource<PartidaIngresoDto>(new ArrayList<>()));
	}
	

	@Override
	protected void addPartida(PartidaIngresoDto partida,boolean lockPrice,boolean lockTax) {
		// A client must be selected; persona.getId() is called on the returned value without a
		// null check.
		PersonaDto persona=clienteSelector.getValue();
		// Loads the selected client's students, sorted by name. This local shadows the
		// field, so the editor-wide list is passed explicitly as this.rvoes.
		List rvoes=ingresoService.getConfigService().findAlumnos(
				CollectionUtils.toList(new Filter[] {
						FilterFactory.eq("e.persona_id", persona.getId())}),
						CollectionUtils.toList(new Order[] {Order.asc("e.nombre")}),-1,-1);
		// Gets the client's student list and the editor-wide RVOE list, plus the two service
		// flags, so the dialog can fill in the student fields.
		StudentEnrollmentPanel itemEditorPanel=new StudentEnrollmentPanel(this,ingresoService, persona.getId(), 
				this.personas, this.impuestosAplicadosDtos,
				ingreso.getTipoComprobante(), rvoes, this.rvoes,
				ingresoService.isFlag800(),ingresoService.isFlag802());
		itemEditorPanel.setTitle("Agregar Partida");
		itemEditorPanel.setFormTitle("Agregar Partida");
		itemEditorPanel.setFormDescription("Rellene la información requerida");
		// Each new item takes the current counter value before it is decremented, so successive
		// items get distinct ids. A cancelled dialog still uses up a value.
		partida.setId(partidaIdCounter--);
		partida.setUnidad("NA");
		partida.setCantidad(NumericUtils.ONE);
		partida.setCostoUnitario(NumericUtils.ZERO);
		// With quantity 1 and unit cost 0, the initial amount is 1 × 0 = 0 until the dialog sets a
		// price.
		partida.setImporte(NumericUtils.bgMuliply(partida.getCantidad(),partida.getCostoUnitario()));
		// Only when loadItem returns true is the item collected, inserted and totalled; otherwise
		// the prepared partida is discarded.
		if(itemEditorPanel.loadItem(partida, lockTax)) {
			// collectItem's result is reassigned, since it may return a different object from the
			// one passed in.
			partida=itemEditorPanel.collectItem(partida);
			partidasTable.getPojoModel().insertPojo(partida);
			recalcularTotales();
		}
	}

	@Override
	protected void editarPartida() {
		PersonaDto persona=this.clienteSelector.getValue();
		// The selected row is edited; this assumes one is selected, since the pojo goes to
		// loadItem unchecked.
		PartidaIngresoDto partida=partidasTable.getSelectedPojo();
		List rvoes=ingresoService.getConfigService().findAlumnos(
				CollectionUtils.toList(new Filter[] {
						FilterFactory.eq("e.persona_id", persona.getId())}),
						CollectionUtils.toList(new Order[] {Order.asc("e.nombre")}),-1,-1);
		StudentEnrollmentPanel itemEditorPanel=new StudentEnrollmentPanel(this, ingresoService, persona.getId(), 
				this.personas, this.impuestosAplicadosDtos,
				ingreso.getTipoComprobante(), rvoes, this.rvoes,
				ingresoService.isFlag800(), ingresoService.isFlag802());
		itemEditorPanel.setTitle("Modificar Partida");
		itemEditorPanel.setFormTitle("Modificar Partida");
		itemEditorPanel.setFormDescription("Rellene la informaci\u00f3n requerida");
		// Editing never locks taxes, unlike addPartida, which passes its lockTax argument.
		if(itemEditorPanel.loadItem(partida, false)) {
			partida=itemEditorPanel.collectItem(partida);
			// updatePojo changes the existing row instead of inserting a new one, and the totals
			// are recalculated afterwards.
			partidasTable.getPojoModel().updatePojo(partida);
			recalcularTotales();
		}

	}

}
