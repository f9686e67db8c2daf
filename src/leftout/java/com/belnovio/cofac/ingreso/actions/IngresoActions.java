/*
 * Opens CFDI 3.3 editor dialogs for creating, cloning and modifying emitted comprobantes, choosing
 * the dialog class by category and comprobante type. The agregar* methods and selectIngreso both
 * go through abrirEditor, which asks construirContexto for the comprobante, its line items, the
 * "otros" extras map, series, payment conditions, taxes and clients. abrirEditor then adjusts
 * defaults and opens the matching dialog. refreshIngreso builds the same kind of inputs itself
 * from stored data for an unstamped comprobante. Every flow reads its catalogs and parameters from
 * appSupplier and reports success through the onNuevoId or onEditadoId callback. createAction must
 * run before setActionStates, because the latter reads the cached action.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cfdi.TaxLabels;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.payroll.catalog.PaymentCodes;
import com.belnovio.payroll.catalog.UsoCfdi;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.PaymentMapper;
import com.belnovio.cofac.dialogs.ClientPickerDialog;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.cartaporte.ui.CartaPorteIngresoForm;
import com.belnovio.cofac.cartaporte.ui.CartaPorteMercanciasDialog;
import com.belnovio.cofac.cartaporte.ui.DonativoObjetoSocialPanel;
import com.belnovio.cofac.cartaporte.ui.IngresoEditorPanel;
import com.belnovio.cofac.cartaporte.ui.IngresoNominaPanel;
import com.belnovio.cofac.cartaporte.ui.LineItemTablePanel;
import com.belnovio.cofac.cartaporte.ui.PaymentCfdiPanel;
import com.belnovio.cofac.cartaporte.ui.RentalLinesDialog;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20Extra;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.Action;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Holds the collaborators given to the constructor plus one lazily built action, and supplies the
 * creation, cloning and modification flows that IngresoActionsBase exposes.
 */
public class IngresoActions extends IngresoActionsBase {

    /**
     * Parent window passed to every dialog this class opens, including the client picker.
     */
    Window window;
    /**
     * Called again for every query instead of being cached, so each lookup uses whatever
     * CatalogoCache the supplier returns at that moment.
     */
    Supplier<CatalogoCache> appSupplier;
    /**
     * Maps a category name to its tax list; it is applied only for "ingreso" and "egreso"
     * comprobantes, and all other types get an empty list.
     */
    Function<String, List<ImpuestoDto>> impuestosPorCategoria;
    /**
     * When it returns true, and the comprobante is not "nomina", the generic editor also receives
     * the full person list from findTodasPersonas.
     */
    Supplier<Boolean> cargarOtrosSupplier;
    /**
     * Source of the existing comprobante, its line items and the stored complements when
     * construirContexto runs in editing mode, which happens when selectIngreso clones a record.
     */
    Supplier<Map<String, Object>> contextoSupplier;
    /**
     * Its value is passed as the first argument of findSeries together with the category, so the
     * series offered depend on it.
     */
    Supplier<Integer> serieSupplier;
    /**
     * Receives the comprobante id after a creation or cloning dialog reports success.
     */
    Consumer<Integer> onNuevoId;
    /**
     * Receives the id of the selected comprobante after a modification dialog reports success.
     */
    Consumer<Integer> onEditadoId;

    /**
     * Built by the first createAction call and reused afterwards; setActionStates dereferences it,
     * so it must not still be null when that method runs.
     */
    CfdiAction accionCfdi;

    public IngresoActions(Window window, Supplier<CatalogoCache> appSupplier,
            Function<String, List<ImpuestoDto>> impuestosPorCategoria,
            Supplier<Boolean> cargarOtrosSupplier,
            Supplier<Map<String, Object>> contextoSupplier,
            Supplier<Integer> serieSupplier,
            Consumer<Integer> onNuevoId,
            Consumer<Integer> onEditadoId) {
        this.window = window;
        this.appSupplier = appSupplier;
        this.impuestosPorCategoria = impuestosPorCategoria;
        this.cargarOtrosSupplier = cargarOtrosSupplier;
        this.contextoSupplier = contextoSupplier;
        this.serieSupplier = serieSupplier;
        this.onNuevoId = onNuevoId;
        this.onEditadoId = onEditadoId;
    }

    /**
     * Later calls return the cached action and ignore their arguments, so the observers and
     * selection supplier given the first time stay in effect.
     */
    @Override
    public Action createAction(Consumer<Observer> observers, Supplier<Boolean> selectedHas) {
        if (accionCfdi != null) {
            return accionCfdi;
        }
        // The only sub-action is AddNominaAction; setActionStates later looks it up by that class
        // name in the CfdiAction's actionsByName map.
        List<Action> actions = new ArrayList<>();
        actions.add(new AddNominaAction(this));
        accionCfdi = new CfdiAction(this, observers, selectedHas, actions.stream().toArray(i -> new Action[i]));
        accionCfdi.putValue(Action.NAME, "Agregar 3.3");
        accionCfdi.putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo CFDI 3.3");
        return accionCfdi;
    }

    /**
     * Of all the flags, only canSendAll is used, and it controls whether the payroll sub-action is
     * enabled.
     */
    @Override
    public void setActionStates(boolean correoActivado, boolean canBill, boolean canCreate, boolean canClone,
            boolean canEdit, boolean canCancel, boolean canRetimbrar, boolean canSendAll) {
        Action actionAddNomina = accionCfdi.actionsByName.get(AddNominaAction.class.getName());
        actionAddNomina.setEnabled(canSendAll);
    }

    /**
     * Each agregar* method starts a new comprobante (editing false) with a fixed title, category
     * and comprobante type; the category picks the dialog and series, and the type drives the tax,
     * client and default-value branches.
     */
    final void agregarFactura() {
        this.abrirEditor(false, "Agregar Factura", "Factura", "ingreso");
    }

    final void agregarHonorarios() {
        this.abrirEditor(false, "Agregar Recibo de Honorarios", "Honorarios", "ingreso");
    }

    final void agregarArrendamiento() {
        this.abrirEditor(false, "Agregar Recibo de Arrendamiento", "Arrendamiento", "ingreso");
    }

    /**
     * The one creation path with type "egreso", so it still receives category taxes but skips none
     * of the client selection.
     */
    final void agregarNotaCredito() {
        this.abrirEditor(false, "Agregar Nota de Crédito", "Nota de Crédito", "egreso");
    }

    final void agregarDonativo() {
        this.abrirEditor(false, "Agregar Donativo", "Donativo", "ingreso");
    }

    final void agregarEscuelas() {
        this.abrirEditor(false, "Agregar Recibo de Escuelas", "Escuelas", "ingreso");
    }

    /**
     * This method and the next share the "Carta Porte" category; only the type ("ingreso" or
     * "traslado") separates the form with taxes from the goods-only dialog.
     */
    final void agregarCartaPorteIngreso() {
        this.abrirEditor(false, "Agregar Carta Porte (Ingreso)", "Carta Porte", "ingreso");
    }

    final void agregarCartaPorteTraslado() {
        this.abrirEditor(false, "Agregar Carta Porte (Traslado)", "Carta Porte", "traslado");
    }

    /**
     * Type "nomina" skips the client picker, restricts clients to employees and gets fixed usage,
     * payment form, payment method and currency in abrirEditor.
     */
    final void agregarNomina() {
        this.abrirEditor(false, "Agregar Nómina", "Nómina", "nomina");
    }

    /**
     * Shared by creation (editing false) and cloning (editing true); when construirContexto
     * returns null because the client picker was cancelled, nothing opens.
     */
    private void abrirEditor(boolean editing, String title, String categoria, String tipoComprobante) {
        Map<String, Object> contexto = construirContexto(editing, categoria, tipoComprobante);
        if (contexto == null) {
            return;
        }
        IngresoDto ingreso = (IngresoDto) contexto.get("ingreso");
        // These defaults overwrite whatever construirContexto set, including the currency from
        // getParam1004 and, when cloning, the values copied from the source; "traslado" gets the
        // SIN_EFECTOS usage and currency "XXX", "nomina" gets SIN_EFECTOS plus the payroll payment
        // codes and "MXN".
        if ("traslado".equals(tipoComprobante)) {
            ingreso.setUso(ConceptRegistry.keyOf(UsoCfdi.SIN_EFECTOS));
            ingreso.setMoneda("XXX");
        } else if ("nomina".equals(tipoComprobante)) {
            ingreso.setUso(ConceptRegistry.keyOf(UsoCfdi.SIN_EFECTOS));
            ingreso.setFormaPago(ConceptRegistry.keyOf(CatalogConstants.FORMA_PAGO_NOMINA));
            ingreso.setMetodoPago(ConceptRegistry.keyOf(PaymentCodes.METODO_PAGO_NOMINA));
            ingreso.setMoneda("MXN");
        }
        // The context map is keyed by fixed strings written in construirContexto; the unchecked
        // casts rely on those keys holding these types.
        List<PartidaIngresoDto> partidas = (List<PartidaIngresoDto>) contexto.get("partidas");
        Map<String, Object> otros = (Map<String, Object>) contexto.get("otros");
        List<String> series = (List<String>) contexto.get("series");
        List<String> condiciones = (List<String>) contexto.get("condiciones");
        List<ImpuestoDto> impuestos = (List<ImpuestoDto>) contexto.get("impuestos");
        List<PersonaDto> clientes = (List<PersonaDto>) contexto.get("clientes");
        // Fallback client query, matching the one in construirContexto's general branch, for a
        // context that carries no client list.
        if (clientes == null) {
            clientes = appSupplier.get().getParametros().findPersonas(FilterFactory.toList(FilterFactory.eq("e.cliente", true)), Order.toList(Order.asc("e.nombre")), -1, -1);
        }
        List<PersonaDto> todasPersonas = null;
        // The full person list is loaded only outside payroll and only when cargarOtrosSupplier
        // allows it; only the generic IngresoEditorPanel receives it.
        if ((!"nomina".equals(tipoComprobante)) && cargarOtrosSupplier.get()) {
            todasPersonas = appSupplier.get().getParametros().findTodasPersonas(null, Order.toList(Order.asc("e.nombre")), -1, -1);
        }
        List productos = null;
        // The three parameter flags are read once and passed unchanged to most dialog
        // constructors.
        boolean param800 = appSupplier.get().getParametros().isParamEnabled("__800__");
        boolean param802 = appSupplier.get().getParametros().isParamEnabled("__802__");
        boolean param801 = appSupplier.get().getParametros().isParamEnabled("__801__");
        // New comprobantes start with an extra JSON holding key "rf" only when getListaCatalogo002
        // has exactly one entry, for example {"rf": <that entry>}; with zero or several entries
        // extra is null. For a clone the stored extra is kept but the listed keys are removed, so
        // those values are not carried into the copy.
        if (!editing) {
            ingreso.setExtra(appSupplier.get().getListaCatalogo002().size() == 1 ? new JSONObject().put("rf", appSupplier.get().getListaCatalogo002().get(0)).toString() : null);
        } else if (ingreso.getExtra() != null) {
            JSONObject obj = new JSONObject(ingreso.getExtra());
            obj.remove("coti");
            obj.remove("pdv");
            obj.remove("ord_ser");
            obj.remove("div_ori");
            obj.remove("addenda");
            obj.remove("cartaPorte");
            ingreso.setExtra(obj.toString());
        }

        // Payroll ignores any line items from the context and always uses a single fixed line with
        // quantity one and zero cost, amount and discount, with no taxes.
        if ("Nómina".equals(categoria)) {
            PartidaIngresoDto partidaNomina = new PartidaIngresoDto();
            partidaNomina.setCodigoSat("84111505");
            partidaNomina.setUnidadSat("ACT");
            partidaNomina.setCodigo("");
            partidaNomina.setUnidad("");
            partidaNomina.setDescripcion("Pago de nómina");
            partidaNomina.setCantidad(NumericUtils.ONE);
            partidaNomina.setCostoUnitario(NumericUtils.ZERO);
            partidaNomina.setImporte(NumericUtils.ZERO);
            partidaNomina.setDescuento(NumericUtils.ZERO);
            partidaNomina.setComentarios("");
            partidaNomina.setImpuestos(null);
            partidas = new ArrayList<>();
            partidas.add(partidaNomina);
        } else if ("Factura".equals(categoria) || "Donativo".equals(categoria) || "Escuelas".equals(categoria) || "Carta Porte".equals(categoria) || "Nómina".equals(categoria)) {
            productos = appSupplier.get().getParametros().findProductos(null, Order.toList(Order.asc("e.id")), -1, -1);
            if (productos.size() == 0) {
                productos = null;
            }
        }
        // The dialog type follows the category; Arrendamiento, Donativo and Escuelas also load
        // their own catalog (addresses, social purposes, enabled schools) just before
        // construction.
        IngresoEditorPanel dialog;
        if ("Arrendamiento".equals(categoria)) {
            List domicilios = appSupplier.get().getParametros().findDomicilios(null, Order.toList(Order.asc("e.domicilio")), -1, -1);
            dialog = new RentalLinesDialog(window, appSupplier.get(), ingreso, partidas, otros, clientes, impuestos, series, condiciones, domicilios, param800, param802, param801);
        } else if ("Donativo".equals(categoria)) {
            List objetosSociales = appSupplier.get().getParametros().findObjetosSociales();
            dialog = new DonativoObjetoSocialPanel(window, appSupplier.get(), ingreso, partidas, otros, productos, clientes, impuestos, series, condiciones, objetosSociales, param800, param802, param801);
        } else if ("Escuelas".equals(categoria)) {
            List escuelas = appSupplier.get().getParametros().findEscuelas(FilterFactory.toList(FilterFactory.eq("e.deshabilitado", false)), Order.toList(Order.asc("e.clave")), -1, -1);
            dialog = new LineItemTablePanel(window, appSupplier.get(), ingreso, partidas, otros, productos, clientes, impuestos, series, condiciones, escuelas, param800, param802, param801);
        } else if ("Carta Porte".equals(categoria)) {
            // Carta Porte of type "ingreso" gets taxes and parameter flags; every other Carta
            // Porte type uses the goods dialog without them.
            if ("ingreso".equals(tipoComprobante)) {
                dialog = new CartaPorteIngresoForm(window, appSupplier.get(), ingreso, partidas, otros, productos, clientes, impuestos, series, param800, param802, param801);
            } else {
                dialog = new CartaPorteMercanciasDialog(window, appSupplier.get(), ingreso, partidas, otros, productos, clientes, series);
            }
        } else if ("Nómina".equals(categoria)) {
            dialog = new IngresoNominaPanel(window, appSupplier.get(), ingreso, partidas, otros, clientes, series);
        } else {
            dialog = new IngresoEditorPanel(window, appSupplier.get(), ingreso, partidas, otros, productos, clientes, todasPersonas, param800, param802, param801, impuestos, series, condiciones);
        }
        // All dialogs share this title and description; only the header text varies with the
        // caller's title.
        dialog.setTitle("Comprobante Emitido v3.3");
        dialog.setHeaderText(title);
        dialog.setDescription("Rellene la información requerida");
        // The callback fires only when cargarDatos returns true and reads the id from the same
        // IngresoDto the dialog edited, so it sees any id set during the dialog.
        if (dialog.cargarDatos()) {
            onNuevoId.accept(ingreso.getId());
        }
    }

    /**
     * Returns a map with keys ingreso, partidas, otros, series, condiciones, impuestos and
     * clientes, or null when the user cancels the client picker. It throws when no series exists
     * for the category or when a Donativo has no active donee record.
     */
    protected Map<String, Object> construirContexto(boolean editing, String categoria, String tipoComprobante) {
        List<PartidaIngresoDto> partidas = null;
        // Types other than "ingreso" and "egreso" (traslado, nomina, pago) keep the empty list, so
        // their dialogs get no category taxes.
        List<ImpuestoDto> impuestos = Collections.EMPTY_LIST;
        if ("ingreso".equals(tipoComprobante) || "egreso".equals(tipoComprobante)) {
            impuestos = impuestosPorCategoria.apply(categoria);
        }
        List<PersonaDto> clientes;
        // Category is tested before type, so "Nómina" gets employees even though its type is
        // "nomina".
        if ("Nómina".equals(categoria)) {
            // for nominas we only list those who are employees
            clientes = appSupplier.get().getParametros().findPersonas(FilterFactory.toList(FilterFactory.notNull("empl.id")), Order.toList(Order.asc("e.nombre")), -1, -1);
        } else if ("traslado".equals(tipoComprobante)) {
            String rfc = appSupplier.get().getParametros().getParamValue("__004__");
            final PersonaDto p0 = appSupplier.get().getParametros().findPersona(FilterBuilder.filterEq("e.rfc", rfc));
            PersonaDto p1;
            if (p0 == null) {
                p1 = new PersonaDto();
                p1.setNombre(appSupplier.get().getParametros().getParamValue("__003__"));
                p1.setRfc(rfc);
                p1.setRegimenesFiscales(CollectionUtils.stringsToStringPipe(CurrencyUtils.parseRegimenes(appSupplier.get().getParametros().getParamList("__002__"))));
                p1.setCliente(true);
                p1.setNumeroCliente("");
                p1.setProveedor(false);
                p1.setNumeroProveedor("");
                p1.setTipoProveedor("Nacional");
                p1.setTipoServicio("Otros");
                int id = appSupplier.get().getConfigStore().saveCliente(p1, null);
                p1 = appSupplier.get().getParametros().findPersona(FilterBuilder.filterById(id));
            } else {
                p1 = p0;
            }
            clientes = Arrays.asList(p1);
        } else {
            clientes = appSupplier.get().getParametros().findPersonas(FilterFactory.toList(FilterFactory.eq("e.cliente", true)), Order.toList(Order.asc("e.nombre")), -1, -1);
        }
        // Stays null for categories without a branch below, so "otros" may be null in the returned
        // map.
        Map<String, Object> extras = null;
        IngresoDto ingreso;
        if (!editing) {
            int cliente = 0;
            String uso = null;
            // Pago, Nómina and traslado skip the picker; Pago and Nómina keep client id 0 and no
            // usage, while traslado takes the id of the single client resolved above.
            if ("Pago".equals(categoria) || "Nómina".equals(categoria) || "traslado".equals(tipoComprobante)) {
                if ("traslado".equals(tipoComprobante)) {
                    cliente = clientes.get(0).getId();
                }
            } else {
                ClientPickerDialog dlg = new ClientPickerDialog(window, appSupplier.get().getQuerier(), appSupplier.get().getParametros(), appSupplier.get().getConfigStore(), clientes);
                dlg.setTitle("Seleccionar Cliente");
                dlg.setHeaderText("Seleccionar Cliente");
                dlg.setDescription("Seleccione el cliente para generar el nuevo CFDI");
                dlg.setSize(500, 190);
                // Returning null here is what tells abrirEditor to stop without opening an editor.
                if (!dlg.showDialog()) {
                    return null;
                }
                // A client picked or created in the picker is added to the list when missing, so
                // the editor's client list contains the current selection; its default usage
                // becomes the comprobante's initial usage.
                PersonaDto cln = (PersonaDto) dlg.getSelectedNamed().getObject();
                if (!clientes.contains(cln)) {
                    clientes.add(cln);
                }
                cliente = cln.getId();
                uso = cln.getUsoPredeterminado();
            }
            // A new comprobante starts as "Pendiente" with zero totals and no ids, UUID or stamped
            // XML; the issue date is set ten minutes before the current time, the place of issue
            // comes from parameter "__016__" and the currency from getParam1004.
            ingreso = new IngresoDto();
            ingreso.setModalidad("CFDI 3.3");
            ingreso.setSucursalId(0);
            ingreso.setPersonaId(cliente);
            ingreso.setDomicilioId(0);
            ingreso.setUso(uso);
            ingreso.setCategoria(categoria);
            ingreso.setStatus("Pendiente");
            ingreso.setFechaExpedicion(LocalDateUtils.fromLocalDateTime(LocalDateTime.now().minusMinutes(10)));
            ingreso.setSerie("");
            ingreso.setFolio("");
            ingreso.setFormaPago(null);
            ingreso.setCondicionesPago(null);
            ingreso.setTipoComprobante(tipoComprobante);
            ingreso.setMetodoPago(null);
            ingreso.setCuentaPago(null);
            ingreso.setLugarExpedicion(appSupplier.get().getParametros().getParamValue("__016__"));
            ingreso.setDescuento(null);
            ingreso.setMotivoDescuento("");
            ingreso.setMoneda(appSupplier.get().getParam1004());
            ingreso.setTipoCambio(null);
            ingreso.setSubtotal(NumericUtils.ZERO);
            ingreso.setTotal(NumericUtils.ZERO);
            ingreso.setTotalLetra("");
            ingreso.setConfirmacion(null);
            ingreso.setImpuestos(null);
            ingreso.setXmlId(0);
            ingreso.setUuid(null);
            ingreso.setEnviado(null);
            ingreso.setFoliosCfdiId(0);
            ingreso.setCertificadoEmisor(null);
            ingreso.setDonatariaId(0);
            ingreso.setDonatariaObjetoSocialId(0);
            ingreso.setOrigenId(0);
            ingreso.setNominaId(0);
            ingreso.setContabilidad(null);
            ingreso.setStatusBanco(null);
            ingreso.setTipoDocumento(null);
            ingreso.setExtra(null);
            // Carta Porte starts with an empty complement: no international transport, zero
            // distance and weight in "KGM", empty locations and goods, and permit data from
            // parameters "__298__" and "__299__" trimmed to null when blank.
            if ("Carta Porte".equals(categoria)) {
                CartaPorte20Extra cartaPorte = new CartaPorte20Extra();
                cartaPorte.setTransporteInternacional(TaxLabels.SatUtil.TRANSPORTE_INTERNACIONAL_NO);
                cartaPorte.setTotalDistanciaEnKm(NumericUtils.ZERO);
                cartaPorte.setTipoSeguroCarga("Sin Seguro");
                cartaPorte.setTotalPeso(NumericUtils.ZERO);
                cartaPorte.setTotalPesoUnidad("KGM");
                cartaPorte.setUbicaciones(new ArrayList<>());
                cartaPorte.setMercancias(new ArrayList<>());
                cartaPorte.setTipoPermisoSct(StringUtils.trimToNull(appSupplier.get().getParametros().getParamValue("__298__")));
                cartaPorte.setNumeroPermisoSct(StringUtils.trimToNull(appSupplier.get().getParametros().getParamValue("__299__")));
                extras = new HashMap<>();
                extras.put("cartaPorte", cartaPorte);
            } else if ("Pago".equals(categoria)) {
                extras = new HashMap<>();
                extras.put("pagos", new ArrayList<>());
            } else if ("Nómina".equals(categoria)) {
                extras = new HashMap<>();
            }
        } else {
            Map<String, Object> contexto = contextoSupplier.get();
            ingreso = (IngresoDto) contexto.get("ingreso");
            partidas = (List<PartidaIngresoDto>) contexto.get("partidas");
            if ("Carta Porte".equals(ingreso.getCategoria())) {
                extras = new HashMap<>();
                extras.put("cartaPorte", contexto.get("cartaPorte"));
            } else if ("Nómina".equals(ingreso.getCategoria())) {
                extras = new HashMap<>();
                extras.put("nomina", contexto.get("nomina"));
                extras.put("percepciones", contexto.get("percepciones"));
                extras.put("deducciones", contexto.get("deducciones"));
                extras.put("incapacidades", contexto.get("incapacidades"));
                extras.put("horasExtras", contexto.get("horasExtras"));
                extras.put("metadatos", contexto.get("metadatos"));
                extras.put("compensacion", contexto.get("compensacion"));
            }
        }
        // Series and conditions follow the category passed in, which for a clone is the source's
        // category.
        List<String> series = appSupplier.get().getQuerier().findSeries(serieSupplier.get(), categoria);
        List<String> condiciones = appSupplier.get().getParametros().findCondicionesPago(categoria);
        // With exactly one series or one condition the value is preselected; with several, a clone
        // keeps whatever it had copied, and a new comprobante keeps the empty serie and null
        // conditions set above.
        if (series.size() == 0) {
            throw new RuntimeException("No existen series disponibles para la categoria: " + categoria);
        }
        if (series.size() == 1) {
            ingreso.setSerie(series.get(0));
        }
        if (condiciones.size() == 1) {
            ingreso.setCondicionesPago(condiciones.get(0));
        }
        // Every Donativo, new or cloned, is linked to the currently active donee record instead of
        // any earlier one.
        if ("Donativo".equals(categoria)) {
            DonatariaDto donataria = appSupplier.get().getParametros().findDonatariaActiva();
            if (donataria == null) {
                throw new RuntimeException("No existe el registro activo de donativos");
            }
            ingreso.setDonatariaId(donataria.getId());
        }
        Map<String, Object> retorno = new HashMap<>();
        retorno.put("ingreso", ingreso);
        retorno.put("partidas", partidas);
        retorno.put("otros", extras);
        retorno.put("series", series);
        retorno.put("condiciones", condiciones);
        retorno.put("impuestos", impuestos);
        retorno.put("clientes", clientes);
        return retorno;
    }

    /**
     * Clones the selected comprobante by reopening it through abrirEditor in editing mode, so the
     * data comes from contextoSupplier rather than from the argument. Each category maps to a
     * generation parameter that must be enabled; payments and unknown categories throw before
     * anything opens.
     */
    @Override
    public void selectIngreso(IngresoDto selected) {
        String modo = selected.getTipoComprobante();
        String param = null;
        String title = null;
        if ("Factura".equals(selected.getCategoria())) {
            param = "__0200__";
            title = "Agregar Factura";
        } else if ("Honorarios".equals(selected.getCategoria())) {
            param = "__0201__";
            title = "Agregar Recibo de Honorarios";
        } else if ("Arrendamiento".equals(selected.getCategoria())) {
            param = "__0202__";
            title = "Agregar Recibo de Arrendamiento";
        } else if ("Nota de Crédito".equals(selected.getCategoria())) {
            param = "__0203__";
            title = "Agregar Nota de Crédito";
        } else if ("Donativo".equals(selected.getCategoria())) {
            param = "__0204__";
            title = "Agregar Recibo de Donativo";
        } else if ("Escuelas".equals(selected.getCategoria())) {
            param = "__0205__";
            title = "Agregar Recibo de Escuelas";
        } else if ("Carta Porte".equals(selected.getCategoria())) {
            param = "__0207__";
            // Only a Carta Porte whose extra JSON has a "cartaPorte" complement can be cloned, and
            // the title follows its type, for example "Agregar Carta Porte (Ingreso)" for type
            // "ingreso".
            JSONObject extraObj = ExtraJsonParser.parseExtra(selected.getExtra());
            if (!extraObj.has("cartaPorte")) {
                throw new RuntimeException("La Carta Porte sin complemento no se puede clonar");
            }
            title = "Agregar Carta Porte (Traslado)";
            if ("ingreso".equals(selected.getTipoComprobante())) {
                title = "Agregar Carta Porte (Ingreso)";
            }
        } else if ("Nómina".equals(selected.getCategoria())) {
            param = "__0206__";
            title = "Agregar Recibo de Nómina";
        } else if ("pago".equals(selected.getTipoComprobante())) {
            throw new RuntimeException("El CFDI para recepción de pagos no se puede clonar");
        } else {
            throw new RuntimeException("Categoria inválida");
        }
        if (!appSupplier.get().getParametros().isParamEnabled(param)) {
            throw new RuntimeException("No tiene habilitada la generación de " + selected.getCategoria());
        }
        // The comprobante type of the selection is passed as the mode, so a cloned traslado or
        // nómina receives the same defaults as a new one in abrirEditor.
        this.abrirEditor(true, title + " 3.3", selected.getCategoria(), modo);
    }

    /**
     * Opens a modification dialog for an existing CFDI 3.3 comprobante that has not been stamped,
     * rebuilding every dialog input from storage through PaymentMapper.reloadIngreso and parameter
     * queries; success reports the original selection's id through onEditadoId.
     */
    @Override
    public void refreshIngreso(IngresoDto selected) {
        if (!"CFDI 3.3".equals(selected.getModalidad())) {
            throw new RuntimeException("La versión del comprobante debe ser 3.3");
        }
        // A positive XML id means the comprobante was already stamped, and such comprobantes can
        // only be cancelled, not edited.
        if (selected.getXmlId() > 0) {
            throw new RuntimeException("No puede editar el comprobante por que ya fue timbrado, lo más que puede hacer es cancelarlo");
        }
        IngresoDto ingreso = PaymentMapper.reloadIngreso(selected);
        List<PartidaIngresoDto> partidas = appSupplier.get().getParametros().findPartidas(ingreso.getId());
        List<String> series = appSupplier.get().getQuerier().findSeries(serieSupplier.get(), ingreso.getCategoria());
        List<String> condiciones = appSupplier.get().getParametros().findCondicionesPago(ingreso.getCategoria());
        List relaciones = appSupplier.get().getParametros().findRelaciones(ingreso.getId());
        // As in construirContexto, only "ingreso" and "egreso" comprobantes get the category tax
        // list.
        List<ImpuestoDto> impuestos = Collections.EMPTY_LIST;
        if ("ingreso".equals(ingreso.getTipoComprobante()) || "egreso".equals(ingreso.getTipoComprobante())) {
            impuestos = impuestosPorCategoria.apply(ingreso.getCategoria());
        }
        String title = null;
        // The type "pago" is tested before any category, so a payment comprobante always gets the
        // payment title whatever its category.
        if ("pago".equals(ingreso.getTipoComprobante())) {
            title = "Modificar Recepción de Pago, Folio ";
        } else if ("Factura".equals(ingreso.getCategoria())) {
            title = "Modificar Factura, Folio ";
        } else if ("Honorarios".equals(ingreso.getCategoria())) {
            title = "Modificar Recibo de Honorarios, Folio ";
        } else if ("Arrendamiento".equals(ingreso.getCategoria())) {
            title = "Modificar Recibo de Arrendamiento, Folio ";
        } else if ("Nota de Crédito".equals(ingreso.getCategoria())) {
            title = "Modificar Nota de Crédito, Folio ";
        } else if ("Donativo".equals(ingreso.getCategoria())) {
            title = "Modificar Recibo de Donativo, Folio ";
        } else if ("Escuelas".equals(ingreso.getCategoria())) {
            title = "Modificar Recibo de Escuelas, Folio ";
        } else if ("Carta Porte".equals(ingreso.getCategoria())) {
            title = "Modificar Carta Porte (Traslado), Folio ";
            if ("ingreso".equals(ingreso.getTipoComprobante())) {
                title = "Modificar Carta Porte (Ingreso), Folio ";
            }
        } else if ("Nómina".equals(ingreso.getCategoria())) {
            title = "Modificar Recibo de Nómina, Folio ";
        } else {
            throw new RuntimeException("No se reconoce la categoria: " + ingreso.getCategoria());
        }
        // Serie and folio are appended with no separator, blanks treated as empty: serie "A" and
        // folio "105" give "Modificar Factura, Folio A105".
        title += StringUtils.trimToEmpty(ingreso.getSerie());
        title += StringUtils.trimToEmpty(ingreso.getFolio());
        // Payroll lists employees only; every other type lists persons marked as clients.
        List<PersonaDto> clientes = null;
        if (!"nomina".equals(ingreso.getTipoComprobante())) {
            clientes = appSupplier.get().getParametros().findPersonas(FilterFactory.toList(FilterFactory.eq("e.cliente", true)), Order.toList(Order.asc("e.nombre")), -1, -1);
        } else {
            clientes = appSupplier.get().getParametros().findPersonas(FilterFactory.toList(FilterFactory.notNull("empl.id")), Order.toList(Order.asc("e.nombre")), -1, -1);
        }
        List<PersonaDto> todasPersonas = null;
        if ((!"nomina".equals(ingreso.getTipoComprobante())) && (cargarOtrosSupplier.get())) {
            todasPersonas = appSupplier.get().getParametros().findTodasPersonas(null, Order.toList(Order.asc("e.nombre")), -1, -1);
        }
        // Unlike creation, the extras map always exists and starts with the stored relations;
        // payments later remove that entry.
        Map<String, Object> otros = new HashMap<>();
        List productos = null;
        boolean param800 = appSupplier.get().getParametros().isParamEnabled("__800__");
        boolean param802 = appSupplier.get().getParametros().isParamEnabled("__802__");
        boolean param801 = appSupplier.get().getParametros().isParamEnabled("__801__");
        otros.put("relaciones", relaciones);
        // Payments never load the product catalog; unlike abrirEditor, an empty product result is
        // kept as an empty list here.
        if (!"pago".equals(ingreso.getTipoComprobante())) {
            if ("Factura".equals(ingreso.getCategoria()) || "Donativo".equals(ingreso.getCategoria()) || "Escuelas".equals(ingreso.getCategoria()) || "Carta Porte".equals(ingreso.getCategoria())) {
                productos = appSupplier.get().getParametros().findProductos(null, Order.toList(Order.asc("e.id")), -1, -1);
            }
        }
        IngresoEditorPanel dialog;
        // For payments, each stored payment gets a fresh movement list and is indexed by id; the
        // movements of all those payments are fetched in one query and attached to their payment.
        // The id list is then reused for the comprobantes the movements refer to: payments 5 and 7
        // with movements pointing to comprobantes 12 and 14 turn the list from [5, 7] into [12,
        // 14], and those comprobantes are loaded as "ingresos".
        if ("pago".equals(ingreso.getTipoComprobante())) {
            List<PagoIngresoDto> pagos = appSupplier.get().getParametros().findPagos(FilterBuilder.filterEq("e.ingreso_id", ingreso.getId()), Order.toList(Order.asc("e.id")), -1, -1);
            Map<Integer, PagoIngresoDto> mapPagos = new HashMap<>();
            List<Integer> ilist = new ArrayList<>();
            for (PagoIngresoDto pgo : pagos) {
                pgo.setMovs(new ArrayList<>());
                mapPagos.put(pgo.getId(), pgo);
                ilist.add(pgo.getId());
            }
            List<MovimientoPagoIngresoDto> movimientos = appSupplier.get().getParametros().findMovimientos(FilterBuilder.filterIn("e.pagoingreso_id", ilist), Order.toList(Order.asc("e.id")), -1, -1);
            ilist.clear();
            for (MovimientoPagoIngresoDto mov : movimientos) {
                mapPagos.get(mov.getPagoIngresoId()).getMovs().add(mov);
                ilist.add(mov.getIngresoId());
            }
            otros.put("ingresos", appSupplier.get().getParametros().findIngresos(FilterBuilder.filterIn("e.id", ilist), null, -1, -1));
            otros.put("pagos", pagos);
            otros.remove("relaciones");
            dialog = new PaymentCfdiPanel(window, appSupplier.get(), ingreso, partidas, otros, clientes, series);
        } else if ("Arrendamiento".equals(ingreso.getCategoria())) {
            List domicilios = appSupplier.get().getParametros().findDomicilios(null, Order.toList(Order.asc("e.domicilio")), -1, -1);
            dialog = new RentalLinesDialog(window, appSupplier.get(), ingreso, partidas, otros, clientes, impuestos, series, condiciones, domicilios, param800, param802, param801);
        } else if ("Donativo".equals(ingreso.getCategoria())) {
            List objetosSociales = appSupplier.get().getParametros().findObjetosSociales();
            dialog = new DonativoObjetoSocialPanel(window, appSupplier.get(), ingreso, partidas, otros, productos, clientes, impuestos, series, condiciones, objetosSociales, param800, param802, param801);
        } else if ("Escuelas".equals(ingreso.getCategoria())) {
            List escuelas = appSupplier.get().getParametros().findEscuelas(FilterFactory.toList(FilterFactory.eq("e.deshabilitado", false)), Order.toList(Order.asc("e.clave")), -1, -1);
            // Each school line item with a positive IEDU id gets its IEDU record loaded only when
            // not already attached, so the dialog can show it.
            for (PartidaIngresoDto partida : partidas) {
                if (partida.getIeduId() > 0) {
                    if (partida.getIeduDto() == null) {
                        partida.setIeduDto(appSupplier.get().getParametros().findIedu(partida.getIeduId()));
                    }
                }
            }
            dialog = new LineItemTablePanel(window, appSupplier.get(), ingreso, partidas, otros, productos, clientes, impuestos, series, condiciones, escuelas, param800, param802, param801);
        } else if ("Carta Porte".equals(ingreso.getCategoria())) {
            JSONObject extraObj = ExtraJsonParser.parseExtra(ingreso.getExtra());
            CartaPorte20Extra cartaPorte = (CartaPorte20Extra) ExtraJsonParser.toObject(appSupplier.get().getMapper(), extraObj.getJSONObject("cartaPorte"), CartaPorte20Extra.class);
            otros.put("cartaPorte", cartaPorte);
            if ("ingreso".equals(ingreso.getTipoComprobante())) {
                dialog = new CartaPorteIngresoForm(window, appSupplier.get(), ingreso, partidas, otros, productos, clientes, impuestos, series, param800, param802, param801);
            } else {
                dialog = new CartaPorteMercanciasDialog(window, appSupplier.get(), ingreso, partidas, otros, productos, clientes, series);
            }
        } else if ("Nómina".equals(ingreso.getCategoria())) {
            // The payroll record is found by the comprobante's nómina id, and all its detail
            // lists, metadata and compensation are loaded by that record's id into the extras map.
            NominaDto nomina = appSupplier.get().getParametros().findNomina(ingreso.getNominaId());
            List percepciones = appSupplier.get().getParametros().findPercepciones(nomina.getId());
            List deducciones = appSupplier.get().getParametros().findDeducciones(nomina.getId());
            List incapacidades = appSupplier.get().getParametros().findIncapacidades(nomina.getId());
            List horasExtras = appSupplier.get().getParametros().findHorasExtras(nomina.getId());
            Map metadatos = appSupplier.get().getParametros().findMetadatos(nomina.getId());
            CompensacionNominaDto compensacion = appSupplier.get().getParametros().findCompensacion(nomina.getId());
            otros.put("nomina", nomina);
            otros.put("percepciones", percepciones);
            otros.put("deducciones", deducciones);
            otros.put("incapacidades", incapacidades);
            otros.put("horasExtras", horasExtras);
            otros.put("metadatos", metadatos);
            otros.put("compensacion", compensacion);
            dialog = new IngresoNominaPanel(window, appSupplier.get(), ingreso, partidas, otros, clientes, series);
        } else {
            dialog = new IngresoEditorPanel(window, appSupplier.get(), ingreso, partidas, otros, productos, clientes, todasPersonas, param800, param802, param801, impuestos, series, condiciones);
        }
        dialog.setTitle("Comprobante Emitido v3.3");
        dialog.setHeaderText(title);
        dialog.setDescription("Rellene la información requerida");
        // The callback receives the id of the argument rather than the reloaded copy; both refer
        // to the same stored comprobante.
        if (dialog.cargarDatos()) {
            onEditadoId.accept(selected.getId());
        }
    }


}
