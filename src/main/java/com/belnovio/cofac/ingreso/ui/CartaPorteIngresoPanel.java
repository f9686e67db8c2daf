/*
 * Adapts the ingreso editing panel to CFDIs that carry the carta porte complement. It adds a
 * fourth tab hosted by CartaPorte31Panel and limits partidas to a fixed set of SAT codes. Loading
 * runs the base form fill and then passes the cartaPorte31 extra to that panel; saving runs the
 * base apply and then writes the panel's data back under the same key. The code set checks manual
 * adds and Excel imports, and it also reaches the product dialog as a method reference.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.cofac.Con.Transporte.CartaPorte31Panel;
import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte31.CartaPorte31Extra;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.util.ResourceUtils;

import java.awt.Window;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class CartaPorteIngresoPanel extends IngresoPanel {

	/**
	 * This field is only set in createContent, so fillFormFromIngreso and applyFormToIngreso need
	 * createContent to have run first.
	 */
	CartaPorte31Panel owner;

	// SAT product/service codes accepted for an ingreso with carta porte
	Set<String> codigosSat = new HashSet<>();

	public CartaPorteIngresoPanel(Window parent, CatalogCache catCache, IngresoDto ingreso,
			List<PartidaIngresoDto> partidas, Map<String, Object> adds, List<SucursalDto> sucursales,
			List<PersonaDto> personas, List<ImpuestoDto> impuestos, List<String> tiposRelacion) {
		// Two base-class arguments are passed as null and the last one as an empty list, while the
		// rest are forwarded unchanged.
		super(parent, catCache, ingreso, partidas, adds, sucursales, personas, null, null, impuestos, tiposRelacion,
				Collections.EMPTY_LIST);
		// There are thirty-five codes. A code outside this set makes addPartida and
		// importarPartidas throw, and the product dialog gets the same check.
		codigosSat.add("78101500");
		codigosSat.add("78101501");
		codigosSat.add("78101502");
		codigosSat.add("78101503");
		codigosSat.add("78101600");
		codigosSat.add("78101601");
		codigosSat.add("78101602");
		codigosSat.add("78101603");
		codigosSat.add("78101604");
		codigosSat.add("78101700");
		codigosSat.add("78101701");
		codigosSat.add("78101702");
		codigosSat.add("78101703");
		codigosSat.add("78101704");
		codigosSat.add("78101705");
		codigosSat.add("78101706");
		codigosSat.add("78101800");
		codigosSat.add("78101801");
		codigosSat.add("78101802");
		codigosSat.add("78101803");
		codigosSat.add("78101804");
		codigosSat.add("78101806");
		codigosSat.add("78101807");
		codigosSat.add("78102200");
		codigosSat.add("78102201");
		codigosSat.add("78102203");
		codigosSat.add("78102204");
		codigosSat.add("78102205");
		codigosSat.add("78121603");
		codigosSat.add("78141500");
		codigosSat.add("78141501");
		codigosSat.add("84121806");
		codigosSat.add("92121800");
		codigosSat.add("92121801");
		codigosSat.add("92121802");
	}

	@Override
	protected JComponent createContent() {
		// Built before the tabs so it can be added as the fourth tab. It links its fields' focus
		// order through this panel.
		this.owner = new CartaPorte31Panel(this, this.ingresoService, this::bindEnterNavigation);
		this.tabs = new JTabbedPane();
		this.tabs.addTab("Comprobante", ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"),
				buildComprobanteTab(), "Capturar la información del comprobante");
		this.tabs.addTab("CFDI's Relacionados", ResourceUtils.getImage("com/famfamfam/silk/transmit.png"),
				buildRelacionadosTab(), "CFDI's relacionados al nuevo CFDI");
		this.tabs.addTab("Leyendas Fiscales", ResourceUtils.getImage("com/famfamfam/silk/layers.png"),
				buildLeyendasTab(), "Capturar complemento de Leyendas Fiscales");
		this.tabs.addTab("Carta Porte", ResourceUtils.getImage("com/famfamfam/silk/application_form.png"), this.owner,
				"Datos de la Carta Porte");
		// A single growing column: the tabs row grows, and the accept/cancel row sits 10 pixels
		// below it at its natural size, centred.
		JPanel panel = new JPanel(new MigLayout("insets 10", "[fill,grow]", "[fill,grow]10[]"));
		panel.add(this.tabs, "wrap");
		panel.add(createAcceptCancelPanel(), "grow 0, al center");
		return panel;
	}

	@Override
	public void fillFormFromIngreso() {
		// The base fill runs first, then the panel loads the object stored under cartaPorte31; the
		// cast fails if that entry holds any other type.
		super.fillFormFromIngreso();
		CartaPorte31Extra cp = (CartaPorte31Extra) this.extras.get("cartaPorte31");
		this.owner.loadFromExtra(cp);
	}

	@Override
	protected boolean applyFormToIngreso() {
		// When the base form fails to apply, the carta porte data is neither validated nor
		// written.
		if (!super.applyFormToIngreso()) {
			return false;
		}
		// validateData runs before toExtra, so invalid carta porte data can only stop the save by
		// throwing here.
		this.owner.validateData();
		CartaPorte31Extra cp = this.owner.toExtra();
		// The JSON already in extra is reused and only its cartaPorte31 key is replaced, so any
		// other keys stay as they were.
		JSONObject obj = VentaJsonUtils.parseJsonOrEmpty(this.ingreso.getExtra());
		obj.put("cartaPorte31", VentaJsonUtils.toJsonObject(this.ingresoService.getObjectMapper(), cp));
		this.ingreso.setExtra(obj.toString());
		return true;
	}

	/**
	 * Returns false for a null code, because the set holds no null entry.
	 */
	private Boolean isCodigoSatSoportado(String codigosat) {
		return this.codigosSat.contains(codigosat);
	}
	
	@Override
	protected void addPartida(PartidaIngresoDto partida, boolean isnew, boolean onlyEdit) {
		// A null code skips this check. An unsupported code throws before any dialog opens or any
		// id is consumed.
		if (partida.getCodigoSat() != null && !isCodigoSatSoportado(partida.getCodigoSat())) {
			throw new RuntimeException("La clave del código SAT '" + partida.getCodigoSat()
					+ "' del producto/servicio '" + partida.getDescripcion()
					+ "' no es soportada para un CFDI de tipo ingreso con complemento para carta porte");
		}
		// Here the fourth argument is isnew, where editarPartida passes isFlag800 in the same
		// position.
		IngresoProductoDialog dialog = new IngresoProductoDialog(this, this.ingresoService, this.personas,
				this.impuestosAplicadosDtos, isnew, this.ingresoService.isFlag802(),
				this.ingresoService.isFlag801(), this::isCodigoSatSoportado);
		dialog.setFormTitle("Agregar Partida");
		// This is a post-decrement: a counter at -1 gives this partida -1 and leaves -2 for the
		// next one, even if the dialog is then cancelled.
		partida.setId(this.partidaIdCounter--);
		// Only a confirmed dialog inserts the collected row and recomputes totals.
		if (dialog.loadItem(partida, onlyEdit)) {
			PartidaIngresoDto nuevo = dialog.collectItem(partida);
			this.partidasTable.getPojoModel().insertPojo(nuevo);
			recalcularTotales();
		}
	}

	@Override
	protected void importarPartidas() {
		// A null list means nothing was read, and nothing changes.
		List<PartidaIngresoDto> nuevos = leerPartidasExcel();
		if (nuevos != null) {
			// Every row is checked before any is inserted, so one bad code rejects the whole
			// import and leaves the table unchanged; unlike addPartida, a null code is rejected as
			// well.
			for (PartidaIngresoDto partida : nuevos) {
				if (!isCodigoSatSoportado(partida.getCodigoSat())) {
					throw new RuntimeException("La clave del código SAT '" + partida.getCodigoSat()
							+ "' no es soportada para un CFDI de tipo ingreso con complemento para carta porte");
				}
			}
			nuevos.forEach(nuevo -> this.partidasTable.getPojoModel().insertPojo(nuevo));
			recalcularTotales();
		}
	}

	@Override
	protected void editarPartida() {
		// The row is loaded with onlyEdit false. Confirming replaces it through updatePojo and
		// recomputes totals, while cancelling leaves the table as it was.
		PartidaIngresoDto partida = this.partidasTable.getSelectedPojo();
		// The service's isFlag800 decides the dialog's tax-inclusive flag, not a fixed value.
		IngresoProductoDialog dialog = new IngresoProductoDialog(this, this.ingresoService, this.personas,
				this.impuestosAplicadosDtos, this.ingresoService.isFlag800(), this.ingresoService.isFlag802(),
				this.ingresoService.isFlag801(), this::isCodigoSatSoportado);
		dialog.setFormTitle("Modificar Partida");
		if (dialog.loadItem(partida, false)) {
			PartidaIngresoDto modificado = dialog.collectItem(partida);
			this.partidasTable.getPojoModel().updatePojo(modificado);
			recalcularTotales();
		}
	}

}
