/*
 * Adapts the income editor to a document whose line items come from Carta Porte 3.1 merchandise.
 * The Carta Porte panel built in createContent gets callbacks that add, update and delete item
 * rows as merchandise is edited. When the form is filled, that panel is loaded from the extras
 * map. On save, its data is validated, serialized and stored under the cartaPorte31 key of the
 * income's extra JSON, and the other keys are kept. The superclass receives empty tax and CFDI-use
 * lists.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.TaxObjectType;
import com.belnovio.cofac.Con.Transporte.CartaPorte31Panel;
import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte30.CartaPorte30MercanciaExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte31.CartaPorte31Extra;
import com.belnovio.cofac.ui.PlaceholderTextField;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class PolizaListPanel extends IngresoPanel{
	CartaPorte31Panel cartaPortePanel;

	public PolizaListPanel(Window owner,
			CatalogCache catalogCache, 
			IngresoDto ingreso, List<PartidaIngresoDto> partidas,
			Map<String, Object> extras, List<SucursalDto> sucursales,
			List<PersonaDto> personas, 
			List<String> regimenes
			) {
		super(owner,catalogCache, ingreso, partidas, extras, sucursales, personas, 
				null, null, Collections.emptyList(), regimenes,
				Collections.emptyList());
	}
	
	/**
	 * Replaces the inherited item tab with a tab that holds only the items table; rows are driven
	 * by the merchandise callbacks below.
	 */
	@Override
	protected JPanel buildPartidasTab() {
		List<PojoColumn> columns=new ArrayList<>();
		columns.add(new DefaultPojoColumn("codigoSat",
				"C\u00f3digo SAT"));
		columns.add(new DefaultPojoColumn("unidadSat",
				"Unidad SAT"));
		columns.add(new DefaultPojoColumn("codigo",
				"C\u00f3digo","C\u00f3digo Interno"));
		columns.add(new DefaultPojoColumn("unidad",
				"Unidad","Unidad Interna"));
		columns.add(new DefaultPojoColumn("descripcion",
				"Descripci\u00f3n"));
		// cantidad, costoUnitario and importe share one numeric renderer, so all three display
		// with the same format.
		columns.add(new DefaultPojoColumn("cantidad",
				"Cantidad",CellRendererFactory.of(
						FormatUtils.MillionFormatSixDigits)));
		columns.add(new DefaultPojoColumn("costoUnitario",
				"Precio","Precio unitario",CellRendererFactory.of(
						FormatUtils.MillionFormatSixDigits)));
		columns.add(new DefaultPojoColumn("importe",
				"Importe","Importe total",CellRendererFactory.of(
						FormatUtils.MillionFormatSixDigits)));
		
		columns.add(new DefaultPojoColumn("objetoImpuesto",
				"Obj Imp","Objeto Impuesto"));
		this.partidasTable=
				new PojoTable<PartidaIngresoDto>(PartidaIngresoDto.class,
						columns.toArray(new PojoColumn[columns.size()]),false,false);
		// Multi-interval selection lets several rows be selected at once.
		this.partidasTable.setSelectionMode(
				ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The preferred viewport is small; the tab's row constraint "[120,fill,grow]" then lets
		// the table grow with the window.
		this.partidasTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
		partidasTable.setSortingType(PojoTable.SORTING_DISABLED);
		JScrollPane scrollPane = new JScrollPane(this.partidasTable);
		// This must come after the JScrollPane is created, because only then is the table's parent
		// the viewport; it paints the empty area below the rows white. Before wrapping, getParent
		// would return null.
		this.partidasTable.getParent().setBackground(Color.white);
		
		this.busquedaField=
				new PlaceholderTextField("Buscar producto por c\u00f3digo o descripci\u00f3n para agregarlo como partida");
		this.busquedaField.setToolTipText("Buscar por c\u00f3digo o por descripci\u00f3n");
		JPanel tabPanel=new JPanel(
				new MigLayout("insets 0","[][][][][][][][grow]","[120,fill,grow]"));
		tabPanel.add(scrollPane,"span,grow");
		return tabPanel;
	}
	
	@Override
	protected JComponent createContent() {
		// The Carta Porte panel is created before the tabs because it is added as one of them, and
		// fillFormFromIngreso and applyFormToIngreso use this field.
		this.cartaPortePanel=new CartaPorte31Panel(
				this,
				this.ingresoService, 
				this::bindEnterNavigation, 
				this::addMercanciaPartida, 
				this::updateMercanciaPartida, 
				this::deleteMercanciaPartidas);
		tabs=new JTabbedPane();
		tabs.addTab("Comprobante", 
			ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"), 
				buildComprobanteTab(),
				"Capturar la información del comprobante");
		tabs.addTab("CFDI's Relacionados", 
				ResourceUtils.getImage("com/famfamfam/silk/transmit.png"), 
				buildRelacionadosTab(),
				"CFDI's relacionados al nuevo CFDI");
		tabs.addTab("Leyendas Fiscales", 
				ResourceUtils.getImage("com/famfamfam/silk/layers.png"), 
				buildLeyendasTab(),
				"Capturar complemento de Leyendas Fiscales");
		tabs.addTab("Carta Porte", 
				ResourceUtils.getImage("com/famfamfam/silk/application_form.png"), 
				this.cartaPortePanel,
				"Datos de la Carta Porte");
		// The single column grows, the tab row fills the height, and a second row 10 pixels below
		// holds the accept and cancel buttons.
		JPanel panel= new JPanel(
				new MigLayout("insets 10","[fill,grow]","[fill,grow]10[]"));
	panel.add(tabs,"wrap");
		panel.add(createAcceptCancelPanel(), "grow 0,al center");
		return panel;
	}

	@Override
	public void fillFormFromIngreso() {
		super.fillFormFromIngreso();
		// Map.get returns null when the key is absent, and that null is passed on unchanged.
		CartaPorte31Extra cp31Extra=
				(CartaPorte31Extra)this.extras.get("cartaPorte31");
		this.cartaPortePanel.loadFromExtra(cp31Extra);
	}

	@Override
	protected boolean applyFormToIngreso() {
		if(!super.applyFormToIngreso()) {
			return false;
		}
		// Its return value is not checked, so only an exception from it can stop the save; it runs
		// before ingreso's extra is touched.
		this.cartaPortePanel.validateData();
		CartaPorte31Extra cartaPorte=this.cartaPortePanel.toExtra();
		// Parsing the existing extra, or starting from an empty object, keeps the other keys; only
		// cartaPorte31 is replaced.
		JSONObject root=VentaJsonUtils.parseJsonOrEmpty(ingreso.getExtra());
		root.put("cartaPorte31",
				VentaJsonUtils.toJsonObject(this.ingresoService.getObjectMapper(),cartaPorte));
		ingreso.setExtra(root.toString());
		return true;
	}
	
	
	/**
	 * A new row copies the merchandise's SAT code, units, description and quantity. Price, amount
	 * and discount are set to zero, the internal code and taxes to null, and the tax object to the
	 * no-tax-object key.
	 */
	private void addMercanciaPartida(CartaPorte30MercanciaExtra mercancia) {
		PartidaIngresoDto partida=new PartidaIngresoDto();
		partida.setCodigoSat(mercancia.getCodigoSat());
		partida.setUnidadSat(mercancia.getUnidadSat());
		partida.setUnidad(mercancia.getUnidad());
		partida.setCodigo(null);
		partida.setDescripcion(mercancia.getDescripcion());
		partida.setComentarios("");
		partida.setCantidad(mercancia.getCantidad());
		partida.setCostoUnitario(NumericUtils.ZERO);
		partida.setImporte(NumericUtils.ZERO);
		partida.setDescuento(NumericUtils.ZERO);
		partida.setObjetoImpuesto(DescriptionCatalog.toKey(TaxObjectType.noTaxObject));
		partida.setImpuestos(null);
		this.partidasTable.getPojoModel().insertPojo(partida);
	}
	/**
	 * Updates the row object in place and tells the model the row changed. Price, amount and tax
	 * fields are left as they were.
	 */
	private void updateMercanciaPartida(
			int filaMercancia,CartaPorte30MercanciaExtra mercancia) {
		// The merchandise row index is used directly as the table row index, so both lists must
		// stay in the same order.
		PartidaIngresoDto partida=this.partidasTable.getPojoModel().getPojo(filaMercancia);
		partida.setCodigoSat(mercancia.getCodigoSat());
		partida.setUnidadSat(mercancia.getUnidadSat());
		partida.setUnidad(mercancia.getUnidad());
		partida.setDescripcion(mercancia.getDescripcion());
		partida.setCantidad(mercancia.getCantidad());
		this.partidasTable.getPojoModel().replacePojo(partida, filaMercancia);
	}
	
	private void deleteMercanciaPartidas(
			int[] filaPartidas) {
		// Deleting from the last index down keeps indices not yet processed valid, assuming they
		// are ascending. With [1,3], row 3 goes first, then row 1; in forward order, removing 1
		// would shift old row 3 to index 2.
		for(int i=(filaPartidas.length-1);i>=0;i--) {
			this.partidasTable.getPojoModel().deletePojo(filaPartidas[i]);
		}
	}
	
}
