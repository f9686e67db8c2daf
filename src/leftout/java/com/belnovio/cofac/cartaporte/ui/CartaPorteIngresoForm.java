/*
 * Extends the ingreso editor for CFDIs that carry the carta porte complement, limiting product
 * lines to a fixed set of SAT product/service keys. The key set is filled in the constructor and
 * exposed through isSatCodeSupported, which is passed as a filter to the CartaPorteTransportePanel
 * and to each line dialog; adding, editing and importing lines all rely on it. On load, the stored
 * CartaPorte20Extra is handed to the panel. On validation, the panel's data is rebuilt and merged
 * into the ingreso's extra JSON.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.cartaporte.transporte.CartaPorteTransportePanel;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20Extra;
import com.belnovio.common.util.ResourceUtils;

import java.awt.Window;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import org.json.JSONObject;

public class CartaPorteIngresoForm extends IngresoEditorPanel {

	public CartaPorteIngresoForm(
			Window owner,
			CatalogoCache catalogos_,
			IngresoDto documento,
			List<PartidaIngresoDto> partidas_,
			Map<String,Object> extra_,
			List<SucursalDto> sucursales_,
			List<PersonaDto> clientes_,
			List<ImpuestoDto> impuestos_,
			List<String> leyendas_,
			boolean esSoloLectura,
			boolean esNuevo,
			boolean esEditable) {
		super(owner,catalogos_,documento,partidas_,extra_,sucursales_,clientes_,null,esSoloLectura,esNuevo,esEditable,impuestos_,leyendas_,Collections.EMPTY_LIST);
		// SAT product/service keys accepted for an ingreso with the carta porte complement
		codigosSatCartaPorte.add("78101500");
		codigosSatCartaPorte.add("78101501");
		codigosSatCartaPorte.add("78101502");
		codigosSatCartaPorte.add("78101503");
		codigosSatCartaPorte.add("78101600");
		codigosSatCartaPorte.add("78101601");
		codigosSatCartaPorte.add("78101602");
		codigosSatCartaPorte.add("78101603");
		codigosSatCartaPorte.add("78101604");
		codigosSatCartaPorte.add("78101700");
		codigosSatCartaPorte.add("78101701");
		codigosSatCartaPorte.add("78101702");
		codigosSatCartaPorte.add("78101703");
		codigosSatCartaPorte.add("78101704");
		codigosSatCartaPorte.add("78101705");
		codigosSatCartaPorte.add("78101706");
		codigosSatCartaPorte.add("78101800");
		codigosSatCartaPorte.add("78101801");
		codigosSatCartaPorte.add("78101802");
		codigosSatCartaPorte.add("78101803");
		codigosSatCartaPorte.add("78101804");
		codigosSatCartaPorte.add("78101806");
		codigosSatCartaPorte.add("78101807");
		codigosSatCartaPorte.add("78102200");
		codigosSatCartaPorte.add("78102201");
		codigosSatCartaPorte.add("78102203");
		codigosSatCartaPorte.add("78102204");
		codigosSatCartaPorte.add("78102205");
		codigosSatCartaPorte.add("78121603");
		codigosSatCartaPorte.add("78141500");
		codigosSatCartaPorte.add("78141501");
		codigosSatCartaPorte.add("84121806");
		codigosSatCartaPorte.add("92121800");
		codigosSatCartaPorte.add("92121801");
		codigosSatCartaPorte.add("92121802");
	}
	CartaPorteTransportePanel cartaPortePanel;
	/**
	 * Lookups are exact string matches, so a key with extra spaces is not accepted.
	 */
	Set<String> codigosSatCartaPorte=new HashSet<>();

	@Override
	protected JComponent buildPanel() {
		// The panel is created before the inherited build and receives the catalogues and the key
		// filter as a method reference.
		cartaPortePanel=new CartaPorteTransportePanel(this,catalogos,this::isSatCodeSupported);
		JComponent base=super.buildPanel();
		tabs.addTab("Carta Porte", ResourceUtils.getImage("com/famfamfam/silk/application_form.png"),cartaPortePanel, "Datos de la Carta Porte");
		return base;
	}

	@Override
	public void cargarValores() {
		super.cargarValores();
		// Expects a CartaPorte20Extra under "cartaPorte" in extras and passes it unchanged to the
		// panel.
		CartaPorte20Extra cartaPorteExtra=(CartaPorte20Extra)extras.get("cartaPorte");
		cartaPortePanel.loadExtra(cartaPorteExtra);
	}

	@Override
	protected boolean validar() {
		// Inherited validation runs first; if it fails, the ingreso's extra is left untouched.
		if(!super.validar())
			return false;
		// Required fields are checked before the extra is built from the panel.
		cartaPortePanel.checkRequiredFields();
		CartaPorte20Extra cartaPorte=cartaPortePanel.buildExtra();
		// The complement is stored under "cartaPorte" in the ingreso's extra JSON; put replaces
		// any earlier value, and the rest of the parsed object is written back with it.
		JSONObject json=ExtraJsonParser.parse(ingreso.getExtra());
		json.put("cartaPorte", ExtraJsonParser.toJson(catalogos.getCatalogo(), cartaPorte));
		ingreso.setExtra(json.toString());
		return true;
	}

	/**
	 * Returns a boxed Boolean to fit Function<String,Boolean>; a null key gives false because the
	 * set never holds null.
	 */
	private Boolean isSatCodeSupported(String key) {
		return codigosSatCartaPorte.contains(key);
	}

	@Override
	protected void abrirDialogoPartida(PartidaIngresoDto item,Boolean predialCheck,boolean autofill) {
		// A null SAT code skips this check, and the dialog then offers only supported products.
		if(item.getCodigoSat()!=null && !isSatCodeSupported(item.getCodigoSat())) {
			throw new RuntimeException("La clave del código SAT '"+item.getCodigoSat()+"' del producto/servicio '"+item.getDescripcion()+"' no es soportada para un CFDI de tipo ingreso con complemento para carta porte");
		}
		// An explicit predialCheck wins; null falls back to the form's default for including
		// taxes.
		boolean checkImpuestos=predialCheck!=null?predialCheck:incluyeImpuestosPorDefecto;
		final ProductoSatPartidaDialog dlg=new ProductoSatPartidaDialog(this,catalogos,impuestosActivosDto,checkImpuestos,modoEdicion,permiteExtras,this::isSatCodeSupported);
		dlg.setTitulo("Agregar Partida");
		// Post-decrement gives the item the current temporary id and moves the counter down, so
		// each new line gets a distinct id; this happens even if the dialog is then cancelled.
		item.setId(tempIdPartidas--);
		// Values are copied back and the line is inserted only when fillFromItem returns true;
		// totals are then recomputed.
		if(dlg.fillFromItem(item,autofill)) {
			item.setCodigoSat(dlg.getProductKey());
			item.setUnidadSat(dlg.getUnitKey());
			item.setUnidad(dlg.getUnitText());
			item.setCodigo(dlg.getCode());
			item.setDescripcion(dlg.getDescription());
			item.setCantidad(dlg.getQuantity());
			item.setCostoUnitario(dlg.getUnitPrice());
			item.setImporte(dlg.getAmount());
			item.setDescuento(dlg.getDiscount());
			item.setImpuestos(dlg.getTaxesJson());
			item.setComentarios(dlg.getComments());
			partidas.getPojoModel().insertPojo(item);
			recalcularTotales();
		}
	}

	@Override
	protected void importarPartidasExcel() {
		// Every row is checked before any row is inserted, so one unsupported key, including a
		// null one, rejects the whole import with nothing added.
		List<PartidaIngresoDto> items=leerPartidasExcel();
		if(items!=null) {
			for(PartidaIngresoDto dto:items) {
				if(!isSatCodeSupported(dto.getCodigoSat())) {
					throw new RuntimeException("La clave del código SAT '"+dto.getCodigoSat()+"' no es soportada para un CFDI de tipo ingreso con complemento para carta porte");
				}
			}
			items.forEach(item->{
				partidas.getPojoModel().insertPojo(item);
			});
			recalcularTotales();
		}
	}

	@Override
	protected void modificarPartida() {
		// Edits the selected line. The tax default here is always incluyeImpuestosPorDefecto, and
		// the line is updated in place only when the dialog returns true.
		PartidaIngresoDto item=(PartidaIngresoDto)partidas.getSelectedPojo();
		final ProductoSatPartidaDialog dlg=new ProductoSatPartidaDialog(this,catalogos,impuestosActivosDto,incluyeImpuestosPorDefecto,modoEdicion,permiteExtras,this::isSatCodeSupported);
		dlg.setTitulo("Modificar Partida");
		if(dlg.fillFromItem(item,false)) {
			item.setCodigoSat(dlg.getProductKey());
			item.setUnidadSat(dlg.getUnitKey());
			item.setUnidad(dlg.getUnitText());
			item.setCodigo(dlg.getCode());
			item.setDescripcion(dlg.getDescription());
			item.setCantidad(dlg.getQuantity());
			item.setCostoUnitario(dlg.getUnitPrice());
			item.setImporte(dlg.getAmount());
			item.setDescuento(dlg.getDiscount());
			item.setImpuestos(dlg.getTaxesJson());
			item.setComentarios(dlg.getComments());
			partidas.getPojoModel().updatePojo(item);
			recalcularTotales();
		}
	}

}
