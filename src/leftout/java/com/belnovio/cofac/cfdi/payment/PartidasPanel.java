/*
 * Income dialog whose items carry IEDU data. buildPanel builds the item table: one column per tax
 * in impuestosColumnas, then student, level and RVOE, then the item fields, plus add, edit and
 * remove buttons. addPartida and editPartida load the selected persona's students ordered by name
 * and open a PartidaIeduDialog with the stored RVOE catalogue. When the dialog reports success,
 * they copy its values and the chosen student, level and RVOE key into the PartidaIngresoDto,
 * insert or update the row, and call recalculateTotals.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.cofac.partidas.table.JsonMapColumn;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.AlumnoDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.IeduDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.RvoeDto;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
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

/**
 * Dialogo de ingreso con partidas del complemento IEDU.
 */
public class PartidasPanel extends CfdiDialog {
	
	// Catalogo de RVOEs.
	List<RvoeDto> rvoes;
	
	/**
	 * Constructor primario.
	 */
	public PartidasPanel(Window owner, CatalogoCache context, IngresoDto ingreso, List<PartidaIngresoDto> partidas,
			Map<String,Object> parameters, List<SucursalDto> branches, List<PersonaDto> requestors, List<ImpuestoDto> impuestosCatalog,
			List<String> tiposComprobante, List<String> tiposFactura, List<RvoeDto> rvoes) {
		// rvoes is assigned only after super returns, so any code the super constructor reaches
		// would still see it as null; buildPanel does not read it.
		super(owner, context, ingreso, partidas, parameters, branches, requestors, null, impuestosCatalog, tiposComprobante, tiposFactura);
		this.rvoes = rvoes;
	}
	
	/**
	 * Agrega el grid de partidas al final del panel principal.
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected JPanel buildPanel() {
		// Tax columns come first, each built from the "impuestos" property and keyed by the tax's
		// nombreUnico, so their number varies with impuestosColumnas.
		List<PojoColumn> columns = new ArrayList<PojoColumn>();
		
		// Todos los impuestos asociados se agregan al grid.
		for(ImpuestoDto impuesto: impuestosColumnas) columns.add(new JsonMapColumn("impuestos", impuesto.getNombreUnico(), impuesto.getDescripcion(), impuesto.getNombreUnico()));
		
		// Dotted paths read fields of the item's nested IeduDto, which addPartida always creates
		// before inserting a row.
		columns.add(new DefaultPojoColumn("ieduDto.alumno", "Alumno", "Nombre del alumno"));
		columns.add(new DefaultPojoColumn("ieduDto.nivelEducativo", "Nivel", "Nivel educativo del alumno"));
		columns.add(new DefaultPojoColumn("ieduDto.rvoe", "RVOE", "Clave RVOE"));
		columns.add(new DefaultPojoColumn("codigoSat", "Código SAT"));
		columns.add(new DefaultPojoColumn("unidadSat", "Unidad SAT"));
		columns.add(new DefaultPojoColumn("unidad", "Unidad"));
		columns.add(new DefaultPojoColumn("descripcion", "Descripción"));
		columns.add(new DefaultPojoColumn("cantidad", "Cantidad", FormatUtils.MillionFormatSixDigits));
		columns.add(new DefaultPojoColumn("costoUnitario", "Costo", "Costo Unitario", FormatUtils.MillionFormatSixDigits));
		columns.add(new DefaultPojoColumn("importe", "Importe", "Importe Total", FormatUtils.MillionFormatSixDigits));
		columns.add(new DefaultPojoColumn("descuento", "Descuento", "Descuento aplicado al importe total", FormatUtils.MillionFormatSixDigits));
		columns.add(new DefaultPojoColumn("comentarios", "Comentarios", "Comentarios"));
		
		partidasTable = new PojoTable(PartidaIngresoDto.class, columns.toArray(new PojoColumn[columns.size()]), false, false);
		partidasTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		partidasTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
		partidasTable.setSortingType(PojoTable.SORTING_DISABLED);
		JScrollPane scroll = new JScrollPane(partidasTable);
		// This must follow the JScrollPane construction, because only then does the table have a
		// parent (the viewport); painting it white fills the empty area below the rows.
		partidasTable.getParent().setBackground(Color.white);
		
		// Three narrow button columns and a fourth that is 500 wide and grows; the first row holds
		// the buttons and the second, at least 150 high and growing, holds the table.
		JPanel panel = new JPanel(new MigLayout("insets 0", "[][][][500,fill,grow]", "[][150,fill,grow]"));
		panel.add(GuiUtils.createButton(new AddItemAction(this)));
		panel.add(GuiUtils.createButton(new EditPartidaAction(this)));
		// wrap ends the button row, so the scroll pane on the next line spans all four columns
		// below it.
		panel.add(GuiUtils.createButton(new RemovePartidaAction(this)), "wrap");
		panel.add(scroll, "span, grow");
		return panel;
	}
	
	/**
	 * Limpia y reconstruye el modelo de las tablas.
	 */
	@Override
	protected void clearRows(boolean clearDraft) {
		super.clearRows(clearDraft);
		// After the parent clears its state, the table gets a new empty list, so rows from the
		// previous draft are dropped; partidasTable must already have been built by buildPanel.
		partidasTable.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList<PartidaIngresoDto>()));
	}
	
	/**
	 * Agrega una partida editada desde el dialogo principal a la tabla en pantalla.
	 */
	@Override
	protected void addPartida(PartidaIngresoDto partida, Boolean useInternalProducts, boolean auxiliar) {
		// Persona seleccionada.
		PersonaDto persona = personaCombo.getSelectedPersona();
		
		// Obtenemos todos los estudiantes relacionados con este RFC
		List<AlumnoDto> alumnos = catalogo.getParametros().findList(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.persona_id", persona.getId())}),
				Order.toList(new Order[]{Order.asc("nombre")}), -1, -1);
		
		// The dialog is rebuilt on every call with the students just queried, so students added in
		// an earlier dialog appear here too.
		PartidaIeduDialog dialog = new PartidaIeduDialog(this, catalogo, persona.getId(), impuestosCatalog, ingreso.getTipoComprobante(), alumnos, 
				rvoes, catalogo.isParam800(), catalogo.isParam802());
		dialog.setTitle("Agregar Partida");
		dialog.setHeaderText("Agregar Partida");
		dialog.setInstructionText("Rellene la información requerida");
		// Takes the counter's current value and then decrements it, so items added in this session
		// get distinct ids. The counter is consumed even if the dialog is cancelled.
		partida.setId(tempIdCounter--); // Elementos temporales.
		partida.setUnidad("NA");
		partida.setCantidad(NumericUtils.ONE);
		partida.setCostoUnitario(NumericUtils.ZERO);
		// Importe starts as cantidad times costoUnitario: 1 × 0 = 0 before the dialog opens.
		partida.setImporte(NumericUtils.bgMuliply(partida.getCantidad(), partida.getCostoUnitario()));
		
		// Values are read back only when fillFromDto returns true; otherwise the partida keeps the
		// defaults set above and is never inserted.
		if(dialog.fillFromDto(partida, auxiliar)) {
			// These read the dialog's current selections: the student, the level string and the
			// RVOE, the last as null when none is selected.
			AlumnoDto alumno = dialog.focusNextInvalidField();
			String nivelEducativo = dialog.openSatCatalog();
			RvoeDto rvoe = dialog.recalculateUnitPrice();
			
			partida.setCodigoSat(dialog.getProductoSatClave());
			partida.setUnidadSat(dialog.getUnidadSatClave());
			partida.setUnidad(dialog.getInternalUnit());
			partida.setDescripcion(dialog.getDescripcion());
			partida.setCantidad(dialog.getCantidad());
			partida.setCostoUnitario(dialog.getPrecioUnitario());
			partida.setImporte(dialog.getImporte());
			partida.setDescuento(dialog.getDescuento());
			partida.setImpuestos(dialog.buildImpuestosJson());
			partida.setComentarios(dialog.getComentarios());
			// A fresh IeduDto is created for each new item, replacing any on the passed partida.
			partida.setIeduDto(new IeduDto());
			partida.getIeduDto().setAlumno(alumno.getNombre());
			partida.getIeduDto().setCurp(alumno.getCurp());
			partida.getIeduDto().setNivelEducativo(nivelEducativo);
			// Only the RVOE key and the student's name and CURP are stored in the item, not the
			// DTO objects.
			partida.getIeduDto().setRvoe(rvoe.getClave());
			// rfcPago is cleared on every add.
			partida.getIeduDto().setRfcPago(null);
			
			// Modelo en memoria.
			partidasTable.getPojoModel().insertPojo(partida);
			
			// Recalculamos los montos.
			recalculateTotals();
		}
	}
	
	/**
	 * Edita y actualiza la partida seleccionada en la tabla.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void editPartida() {
		// Objetos requeridos.
		PersonaDto persona = personaCombo.getSelectedPersona();
		// EditPartidaAction is enabled only when exactly one row is selected, so this is the
		// single selected item.
		PartidaIngresoDto partida = (PartidaIngresoDto)partidasTable.getSelectedPojo();
		
		// Obtenemos todos los estudiantes relacionados con este RFC
		List<AlumnoDto> alumnos = catalogo.getParametros().findList(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.persona_id", persona.getId())}),
				Order.toList(new Order[]{Order.asc("nombre")}), -1, -1);
		
		// Nuevo dialogo de partida.
		PartidaIeduDialog dialog = new PartidaIeduDialog(this, catalogo, persona.getId(), impuestosCatalog, ingreso.getTipoComprobante(), alumnos, 
				rvoes, catalogo.isParam800(), catalogo.isParam802());
		dialog.setTitle("Modificar Partida");
		dialog.setHeaderText("Modificar Partida");
		dialog.setInstructionText("Rellene la información requerida");
        
		// The edit path always passes auxiliar as false, unlike addPartida, which passes the
		// caller's flag.
		if(dialog.fillFromDto(partida, false)) {
			AlumnoDto alumno = dialog.focusNextInvalidField();
			String nivelEducativo = dialog.openSatCatalog();
			RvoeDto rvoe = dialog.recalculateUnitPrice();
			
			partida.setCodigoSat(dialog.getProductoSatClave());
			partida.setUnidadSat(dialog.getUnidadSatClave());
			partida.setUnidad(dialog.getInternalUnit());
			partida.setDescripcion(dialog.getDescripcion());
			partida.setCantidad(dialog.getCantidad());
			partida.setCostoUnitario(dialog.getPrecioUnitario());
			partida.setImporte(dialog.getImporte());
			partida.setDescuento(dialog.getDescuento());
			partida.setImpuestos(dialog.buildImpuestosJson());
			partida.setComentarios(dialog.getComentarios());
			// Editing writes into the item's existing IeduDto instead of creating one, so it
			// relies on the row already carrying one, as rows inserted by addPartida do.
			partida.getIeduDto().setAlumno(alumno.getNombre());
			partida.getIeduDto().setCurp(alumno.getCurp());
			partida.getIeduDto().setNivelEducativo(nivelEducativo);
			partida.getIeduDto().setRvoe(rvoe.getClave());
			partida.getIeduDto().setRfcPago(null);
			
			// Modelo en memoria.
			partidasTable.getPojoModel().updatePojo(partida);
			
			// Recalculamos los montos.
			recalculateTotals();
		}
	}
}
