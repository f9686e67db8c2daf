/*
 * Extends the base ingreso dialog for CFDIs that carry the carta porte complement. It limits items
 * to a fixed set of SAT product codes, adds a Carta Porte tab, and saves that tab's data into the
 * ingreso's extra JSON. The code set is built in the constructor and shared through
 * isSupportedSatCode with the transport panel, the item dialogs, and the checks in addItem and
 * loadItems. createContent assigns transportePanel, so it must run before loadCartaPorte or
 * saveCartaPorte, which both use the panel.
 */
package com.belnovio.cofac.cfdi.payment;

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

public class CartaPorteIngresoDialog extends IngresoDialogBase
{
	/**
	 * Null until createContent runs.
	 */
	CartaPorteTransportePanel transportePanel;
	/**
	 * Filled only in the constructor and read only through isSupportedSatCode.
	 */
	Set<String> satCodes = new HashSet<>();

	public CartaPorteIngresoDialog(Window window,
			CatalogoCache cacheCatalogos,
			IngresoDto ingreso,
			List<PartidaIngresoDto> partidas,
			Map<String, Object> extras,
			List<SucursalDto> sucursales,
			List<PersonaDto> socios,
			List<ImpuestoDto> impuestos,
			List<String> formasPago) {
		// Two base-class arguments are fixed here: null in the eighth position and an empty raw
		// list in the last. The others pass straight through.
		super(window, cacheCatalogos, ingreso, partidas, extras, sucursales, socios, null, impuestos, formasPago,
				Collections.EMPTY_LIST);
		// SAT product/service codes accepted for an ingreso CFDI with the carta porte complement
		this.satCodes.add("78101500");
		this.satCodes.add("78101501");
		this.satCodes.add("78101502");
		this.satCodes.add("78101503");
		this.satCodes.add("78101600");
		this.satCodes.add("78101601");
		this.satCodes.add("78101602");
		this.satCodes.add("78101603");
		this.satCodes.add("78101604");
		this.satCodes.add("78101700");
		this.satCodes.add("78101701");
		this.satCodes.add("78101702");
		this.satCodes.add("78101703");
		this.satCodes.add("78101704");
		this.satCodes.add("78101705");
		this.satCodes.add("78101706");
		this.satCodes.add("78101800");
		this.satCodes.add("78101801");
		this.satCodes.add("78101802");
		this.satCodes.add("78101803");
		this.satCodes.add("78101804");
		this.satCodes.add("78101806");
		this.satCodes.add("78101807");
		this.satCodes.add("78102200");
		this.satCodes.add("78102201");
		this.satCodes.add("78102203");
		this.satCodes.add("78102204");
		this.satCodes.add("78102205");
		this.satCodes.add("78121603");
		this.satCodes.add("78141500");
		this.satCodes.add("78141501");
		this.satCodes.add("84121806");
		this.satCodes.add("92121800");
		this.satCodes.add("92121801");
		this.satCodes.add("92121802");
	}

	@Override
	protected JComponent createContent()
	{
		// The panel receives the support check as a method reference, so it applies the same code
		// set as addItem and the item dialogs.
		this.transportePanel = new CartaPorteTransportePanel(this,
				this.context,
				this::isSupportedSatCode);
		JComponent component = super.createContent();
		// The tab is appended after the base content is built, which relies on this.tabs being
		// ready once super.createContent returns. The base component is returned unchanged.
		this.tabs.addTab("Carta Porte", ResourceUtils.getImage("com/famfamfam/silk/application_form.png"),
				this.transportePanel, "Datos de la Carta Porte");
		return component;
	}

	@Override
	public void loadCartaPorte()
	{
		super.loadCartaPorte();
		// The "cartaPorte" entry must be a CartaPorte20Extra or absent. A missing entry passes null
		// to loadExtra, and any other type throws ClassCastException.
		CartaPorte20Extra extra = (CartaPorte20Extra)this.extras.get("cartaPorte");
		this.transportePanel.loadExtra(extra);
	}

	@Override
	protected boolean saveCartaPorte()
	{
		// If the base save fails, the method stops here and leaves the ingreso's extra JSON
		// untouched.
		if (!super.saveCartaPorte())
		{
			return false;
		}
		// Runs before buildExtra, so the panel's required-field check comes before anything is
		// written to the ingreso.
		this.transportePanel.checkRequiredFields();
		CartaPorte20Extra extra = this.transportePanel.buildExtra();
		// The existing extra JSON is parsed and only its "cartaPorte" key is replaced, because
		// JSONObject.put overwrites. Other keys survive the round trip.
		JSONObject object = ExtraJsonParser.parseExtras(this.ingreso.getExtra());
		// The context's CFDI key goes into putCartaPorte together with the extra built from the
		// panel.
		object.put("cartaPorte", ExtraJsonParser.putCartaPorte(this.context.getCfdiKey(), extra));
		this.ingreso.setExtra(object.toString());
		return true;
	}

	/**
	 * Backs every SAT-code check in this dialog. HashSet.contains(null) is false, so a null code
	 * counts as unsupported here.
	 */
	private Boolean isSupportedSatCode(String satCode)
	{
		return this.satCodes.contains(satCode);
	}

	@Override
	protected void addItem(PartidaIngresoDto partida, Boolean bound, boolean underCondition)
	{
		// A null code skips this check, so an item with no code yet can still be opened in the
		// dialog, which receives the same check.
		if (partida.getCodigoSat() != null && !isSupportedSatCode(partida.getCodigoSat()))
		{
			throw new RuntimeException("La clave del código SAT '" + partida.getCodigoSat() +
					"' del producto/servicio '" + partida.getDescripcion() + "'" +
					" no es soportada para un CFDI de tipo ingreso con complemento para carta porte");
		}
		// An explicit bound overrides the context: TRUE or FALSE is used as is, and null falls
		// back to context.isEditable().
		boolean editable = (bound != null) ? bound.booleanValue() : this.context.isEditable();
		ProductoServicioSatFilter dialog = new ProductoServicioSatFilter(this,
				this.context,
				this.cfdiParams,
				editable,
				this.context.getTaxes(),
				this.context.getSatCatalogs(),
				this::isSupportedSatCode);
		dialog.setTitle("Agregar Partida");

		// Post-decrement: with the counter at -3, the item gets id -3 and the counter moves to -4.
		// The counter moves even if the dialog is cancelled.
		partida.setId(this.tempIdCounter--);
		// The dialog's values are copied into the item and the item is inserted only on
		// confirmation. On cancel, the table and totals stay unchanged.
		if (dialog.showDialog(partida, underCondition))
		{
			partida.setCodigoSat(dialog.getProductoSatClave());
			partida.setUnidadSat(dialog.getUnidadSatClave());
			partida.setUnidad(dialog.getInternalUnit());
			partida.setCodigo(dialog.getIdentificacion());
			partida.setDescripcion(dialog.getDescripcion());
			partida.setCantidad(dialog.getCantidad());
			partida.setCostoUnitario(dialog.getPrecioUnitario());
			partida.setImporte(dialog.getImporte());
			partida.setDescuento(dialog.getDescuento());
			partida.setImpuestos(dialog.buildImpuestosJson());
			partida.setComentarios(dialog.getComentarios());
			// Totals are recomputed after the insert, so they include the new row.
			this.pojoPanel.getPojoModel().insertPojo(partida);
			updateTotals();
		}
	}

	@Override
	protected void loadItems()
	{
		// A null list loads nothing and skips updateTotals.
		List<PartidaIngresoDto> partidas = getPartidas();
		if (partidas != null)
		{
			// Every item is checked before any is inserted. One unsupported or null code therefore
			// throws before any of these items reaches the table.
			for (PartidaIngresoDto partida : partidas)
			{
				if (!isSupportedSatCode(partida.getCodigoSat()))
				{
					throw new RuntimeException("La clave del código SAT '" + partida.getCodigoSat() +
							"' no es soportada para un CFDI de tipo ingreso con complemento para carta porte");
				}
			}
			partidas.forEach(partida -> this.pojoPanel.getPojoModel().insertPojo(partida));
			updateTotals();
		}
	}

	@Override
	protected void editItem()
	{
		// Edits the selected row in place. Editability comes only from the context, and showDialog
		// gets false where addItem passes underCondition.
		PartidaIngresoDto partida = (PartidaIngresoDto)this.pojoPanel.getSelectedPojo();
		ProductoServicioSatFilter dialog = new ProductoServicioSatFilter(this,
				this.context,
				this.cfdiParams,
				this.context.isEditable(),
				this.context.getTaxes(),
				this.context.getSatCatalogs(),
				this::isSupportedSatCode);
		dialog.setTitle("Modificar Partida");

		if (dialog.showDialog(partida, false))
		{
			partida.setCodigoSat(dialog.getProductoSatClave());
			partida.setUnidadSat(dialog.getUnidadSatClave());
			partida.setUnidad(dialog.getInternalUnit());
			partida.setCodigo(dialog.getIdentificacion());
			partida.setDescripcion(dialog.getDescripcion());
			partida.setCantidad(dialog.getCantidad());
			partida.setCostoUnitario(dialog.getPrecioUnitario());
			partida.setImporte(dialog.getImporte());
			partida.setDescuento(dialog.getDescuento());
			partida.setImpuestos(dialog.buildImpuestosJson());
			partida.setComentarios(dialog.getComentarios());
			// The same object, now changed, goes back to the model through updatePojo before
			// totals are recomputed.
			this.pojoPanel.getPojoModel().updatePojo(partida);
			updateTotals();
		}
	}
}
