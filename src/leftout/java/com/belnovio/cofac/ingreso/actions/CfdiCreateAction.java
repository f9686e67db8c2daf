/*
 * Builds the "Agregar 4.0" menu action that groups the CFDI 4.0 creation sub-actions, and opens
 * the create, clone and edit dialogs for emitted comprobantes. Each start method passes a caption,
 * a category and a comprobante type to openComprobante. openComprobante calls prepareDraft, which
 * picks the receiver list, asks for a client and either builds a fresh IngresoDto or loads saved
 * data. It then adjusts the defaults for the category, picks the dialog subclass by category,
 * shows it and reports the new id if accepted. selectIngreso clones after a permission check,
 * refreshIngreso edits an unstamped copy, and every catalog lookup goes through cacheSupplier each
 * time it is needed.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cfdi.SatUtil;
import com.belnovio.payroll.catalog.CatalogoExportacion;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.payroll.catalog.ObjetoImpuesto;
import com.belnovio.payroll.catalog.PaymentCodes;
import com.belnovio.payroll.catalog.UsoCfdi;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.PaymentMapper;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.cfdi.payment.CartaPorteIngresoDialog;
import com.belnovio.cofac.cfdi.payment.CartaPorteMercanciasPanel;
import com.belnovio.cofac.cfdi.payment.CfdiDialog;
import com.belnovio.cofac.cfdi.payment.DonatariaPanel;
import com.belnovio.cofac.cfdi.payment.InmueblePartidasPanel;
import com.belnovio.cofac.cfdi.payment.PartidasPanel;
import com.belnovio.cofac.cfdi.payment.PartidasPanel2;
import com.belnovio.cofac.cfdi.payment.PeriodicidadPanel;
import com.belnovio.cofac.dialogs.ClientPickerDialog;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20Extra;
import com.belnovio.cofac.util.CofacUtils;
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

@SuppressWarnings("unchecked")
public class CfdiCreateAction extends IngresoActionsBase {
  /**
   * Parent window handed to every picker and dialog opened here.
   */
  Window window;
  Supplier<CatalogoCache> cacheSupplier;
  /**
   * Maps a category to the tax list offered in the dialog; only called for "ingreso" and "egreso"
   * comprobantes.
   */
  Function<String, List<ImpuestoDto>> taxesByCategory;
  /**
   * When true, the generic CfdiDialog also receives the full persona list, not only clients.
   */
  Supplier<Boolean> includeOthersSupplier;
  /**
   * Source of the stored comprobante and its related records, read by prepareDraft whenever
   * editing is true.
   */
  Supplier<Map<String, Object>> savedDataSupplier;
  /**
   * Folio configuration id used to look up the series available for a category.
   */
  Supplier<Integer> folioIdSupplier;
  /**
   * Receives the id of the comprobante after a create or clone dialog is accepted.
   */
  Consumer<Integer> onCreatedCallback;
  /**
   * Receives the id of the edited comprobante after refreshIngreso's dialog is accepted.
   */
  Consumer<Integer> onEditedCallback;
  /**
   * Built on the first createAction call and reused afterwards; setActionStates reads its
   * sub-actions.
   */
  CfdiAction cachedAction;

  public CfdiCreateAction(Window window,
                          Supplier<CatalogoCache> cacheSupplier,
                          Function<String, List<ImpuestoDto>> taxesByCategory,
                          Supplier<Boolean> includeOthersSupplier,
                          Supplier<Map<String, Object>> savedDataSupplier,
                          Supplier<Integer> folioIdSupplier,
                          Consumer<Integer> onCreatedCallback,
                          Consumer<Integer> onEditedCallback) {
    this.window = window;
    this.cacheSupplier = cacheSupplier;
    this.taxesByCategory = taxesByCategory;
    this.includeOthersSupplier = includeOthersSupplier;
    this.savedDataSupplier = savedDataSupplier;
    this.folioIdSupplier = folioIdSupplier;
    this.onCreatedCallback = onCreatedCallback;
    this.onEditedCallback = onEditedCallback;
  }

  @Override
  public Action createAction(Consumer<Observer> observerConsumer, Supplier<Boolean> enabledSupplier) {
    // Later calls return the first CfdiAction unchanged, so the observerConsumer and
    // enabledSupplier passed on those calls have no effect.
    if (cachedAction == null) {
      List<Action> actions = new ArrayList<>();
      actions.add(new FacturaAction(this));
      actions.add(new AddFacturaGlobalAction(this));
      actions.add(new AgregarHonorariosAction(this));
      actions.add(new HonorariosAction(this));
      actions.add(new AddNotaCreditoAction(this));
      actions.add(new DonativoAction(this));
      actions.add(new EscuelasAction(this));
      actions.add(new AddCartaPorteIngresoAction(this));
      actions.add(new AgregarCartaPorteAction(this));
      actions.add(new NominaAction(this));
      // The ten sub-actions receive this instance and become the entries of one grouped action.
      cachedAction = new CfdiAction(this, observerConsumer, enabledSupplier, actions.toArray(new Action[0]));
      cachedAction.putValue(Action.NAME, "Agregar 4.0");
      cachedAction.putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo CFDI 4.0");
    }
    return cachedAction;
  }

  @Override
  public void setActionStates(boolean facturaEnabled,
                              boolean agregarHonorariosEnabled,
                              boolean honorariosEnabled,
                              boolean notaCreditoEnabled,
                              boolean donativoEnabled,
                              boolean escuelasEnabled,
                              boolean cartaPorteEnabled,
                              boolean nominaEnabled) {
    // Must run after createAction, because cachedAction is only assigned there and would still be
    // null. Each sub-action is found by its class name.
    cachedAction.actionsByName.get(FacturaAction.class.getName()).setEnabled(facturaEnabled);
    // The Factura flag also governs the global invoice entry, since both share one permission
    // switch here.
    cachedAction.actionsByName.get(AddFacturaGlobalAction.class.getName()).setEnabled(facturaEnabled);
    cachedAction.actionsByName.get(AgregarHonorariosAction.class.getName()).setEnabled(agregarHonorariosEnabled);
    cachedAction.actionsByName.get(HonorariosAction.class.getName()).setEnabled(honorariosEnabled);
    cachedAction.actionsByName.get(AddNotaCreditoAction.class.getName()).setEnabled(notaCreditoEnabled);
    cachedAction.actionsByName.get(DonativoAction.class.getName()).setEnabled(donativoEnabled);
    cachedAction.actionsByName.get(EscuelasAction.class.getName()).setEnabled(escuelasEnabled);
    cachedAction.actionsByName.get(AddCartaPorteIngresoAction.class.getName()).setEnabled(cartaPorteEnabled);
    // Both Carta Porte entries, ingreso and traslado, follow the same flag.
    cachedAction.actionsByName.get(AgregarCartaPorteAction.class.getName()).setEnabled(cartaPorteEnabled);
    cachedAction.actionsByName.get(NominaAction.class.getName()).setEnabled(nominaEnabled);
  }

  /**
   * Each start method only fixes the caption, category and comprobante type. A new draft always
   * goes through openComprobante with editing false.
   */
  final void startFactura() {
    openComprobante(false, "Agregar Factura", "Factura", "ingreso");
  }

  final void startFacturaGlobal() {
    openComprobante(false, "Agregar Factura Global", "Global", "ingreso");
  }

  final void startHonorarios() {
    openComprobante(false, "Agregar Recibo de Honorarios", "Honorarios", "ingreso");
  }

  final void startArrendamiento() {
    openComprobante(false, "Agregar Recibo de Arrendamiento", "Arrendamiento", "ingreso");
  }

  final void startNotaCredito() {
    openComprobante(false, "Agregar Nota de Crédito", "Nota de Crédito", "egreso");
  }

  final void startDonativo() {
    openComprobante(false, "Agregar Donativo", "Donativo", "ingreso");
  }

  final void startEscuelas() {
    openComprobante(false, "Agregar Recibo de Escuelas", "Escuelas", "ingreso");
  }

  /**
   * Ingreso and traslado share the "Carta Porte" category and differ only in comprobante type.
   * That type later chooses the dialog and the receiver.
   */
  final void startCartaPorteIngreso() {
    openComprobante(false, "Agregar Carta Porte (Ingreso)", "Carta Porte", "ingreso");
  }

  final void startCartaPorteTraslado() {
    openComprobante(false, "Agregar Carta Porte (Traslado)", "Carta Porte", "traslado");
  }

  /**
   * Nómina is the only path whose comprobante type is "nomina". That type skips the client picker
   * and the tax list in prepareDraft.
   */
  final void startNomina() {
    openComprobante(false, "Agregar Nómina", "Nómina", "nomina");
  }

  /**
   * Shared by new drafts and clones. When editing is true the draft comes from savedDataSupplier,
   * and the extra keys tied to the source comprobante are stripped.
   */
  private void openComprobante(boolean editing, String title, String category, String tipoComprobante) {
    Map<String, Object> draft = prepareDraft(editing, category, tipoComprobante);
    // A null draft means the client picker was cancelled, so nothing is opened and no callback
    // fires.
    if (draft == null) {
      return;
    }

    IngresoDto dto = (IngresoDto) draft.get("ingreso");
    // Fixed values override the general defaults from prepareDraft. Global gets no payment
    // conditions, a use without tax effects, payment in one instalment and MXN.
    if ("Global".equals(category)) {
      dto.setCondicionesPago(null);
      dto.setUso(ConceptRegistry.keyOf(UsoCfdi.SIN_EFECTOS_FISCALES));
      dto.setMetodoPago(ConceptRegistry.keyOf(PaymentCodes.PAGO_UNA_EXHIBICION));
      dto.setMoneda("MXN");
    } else if ("traslado".equals(tipoComprobante)) {
      dto.setUso(ConceptRegistry.keyOf(UsoCfdi.SIN_EFECTOS_FISCALES));
      dto.setMoneda("XXX");
    } else if ("nomina".equals(tipoComprobante)) {
      dto.setUso(ConceptRegistry.keyOf(UsoCfdi.NOMINA));
      dto.setFormaPago(null);
      dto.setMetodoPago(ConceptRegistry.keyOf(PaymentCodes.PAGO_UNA_EXHIBICION));
      dto.setMoneda("MXN");
    }

    List<PartidaIngresoDto> partidas = (List<PartidaIngresoDto>) draft.get("partidas");
    Map<String, Object> otros = (Map<String, Object>) draft.get("otros");
    List<String> series = (List<String>) draft.get("series");
    List<String> condiciones = (List<String>) draft.get("condiciones");
    List<ImpuestoDto> impuestos = (List<ImpuestoDto>) draft.get("impuestos");
    List<PersonaDto> clientes = (List<PersonaDto>) draft.get("clientes");

    // Fallback to the general client list when the draft carries none.
    if (clientes == null) {
      clientes = cacheSupplier.get().getParametros().findPersonas(FilterFactory.toList(FilterFactory.eq("e.cliente", true)), Order.toList(Order.asc("e.nombre")), -1, -1);
    }

    List<PersonaDto> personas = null;
    // The wider persona list is loaded only when the setting asks for it and the category is
    // neither Nómina nor Global. Only the generic CfdiDialog receives it.
    if (!"Nómina".equals(category) && !"Global".equals(category) && includeOthersSupplier.get()) {
      personas = cacheSupplier.get().getParametros().findAllPersonas(null, Order.toList(Order.asc("e.nombre")), -1, -1);
    }

    List<IngresoDto> comprobantes = null;
    // For a new draft prepareDraft leaves extra null, so the JSON built here starts empty. It gets
    // "rf" only when the emitter has exactly one fiscal regime.
    if (!editing) {
      // Identificar y en su caso proponer el regimen del emisor
      JSONObject object = new JSONObject();
      if (cacheSupplier.get().getRegimenesFiscales().size() == 1) {
        object.put("rf", cacheSupplier.get().getRegimenesFiscales().get(0));
      }
      int personaId = dto.getPersonaId();
      // personaId is the picked client, or the emitter persona for traslado. Payroll leaves it 0,
      // so no client matches and no receiver regime is proposed.
      PersonaDto cliente = clientes.stream().filter(dto2 -> dto2.getId() == personaId).findFirst().orElse(null);
      if (cliente != null) {
        // With a pipe list holding two regimes nothing is proposed; with exactly one, it becomes
        // "rf_rec".
        List<String> regimenes = CofacUtils.parsePipeList(cliente.getRegimenesFiscales());
        // Identificar y en su caso proponer el regimen del receptor
        if (regimenes.size() == 1) {
          object.put("rf_rec", regimenes.get(0));
        }
      }
      // An empty JSON object is stored as null rather than as "{}".
      dto.setExtra(object.length() > 0 ? object.toString() : null);
    } else if (dto.getExtra() != null) {
      // Al clonar se descartan los datos ligados al comprobante original
      JSONObject object = new JSONObject(dto.getExtra());
      object.remove("coti");
      object.remove("pdv");
      object.remove("ord_ser");
      object.remove("div_ori");
      object.remove("addenda");
      object.remove("cartaPorte");
      dto.setExtra(object.length() > 0 ? object.toString() : null);
    }

    CfdiDialog dialog;
    // Payroll always starts from one fixed concept line with quantity one, zero amounts and no tax
    // object. Any saved partidas are replaced, including those of a cloned payroll.
    if ("Nómina".equals(category)) {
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
      partidaNomina.setObjetoImpuesto(ConceptRegistry.keyOf(ObjetoImpuesto.NO_OBJETO));
      partidaNomina.setImpuestos(null);

      partidas = new ArrayList<>();
      partidas.add(partidaNomina);
    } else if ("Factura".equals(category) || "Donativo".equals(category) || "Escuelas".equals(category) || "Carta Porte".equals(category) || "Nómina".equals(category)) {
      // Existing comprobantes are loaded for these categories only. An empty result becomes null,
      // so the dialogs get null rather than an empty list. Global and the other categories also
      // get null.
      comprobantes = cacheSupplier.get().getParametros().findComprobantes(null, Order.toList(Order.asc("e.id")), -1, -1);
      if (comprobantes.size() == 0) {
        comprobantes = null;
      }
    }

    // The dialog subclass follows the category; any category not listed here, such as Factura,
    // Honorarios or Nota de Crédito, gets the generic CfdiDialog.
    if ("Arrendamiento".equals(category)) {
      // Arrendamiento also needs the stored addresses, sorted by address text, for its property
      // lines.
      List domicilios = cacheSupplier.get().getParametros().findDomicilios(null, Order.toList(Order.asc("e.domicilio")), -1, -1);
      dialog = new InmueblePartidasPanel(window, cacheSupplier.get(), dto, partidas, otros, clientes, impuestos, series, condiciones, domicilios);
    } else if ("Donativo".equals(category)) {
      List objetosSociales = cacheSupplier.get().getParametros().findObjetosSociales();
      dialog = new DonatariaPanel(window, cacheSupplier.get(), dto, partidas, otros, comprobantes, clientes, impuestos, series, condiciones, objetosSociales);
    } else if ("Escuelas".equals(category)) {
      // Only enabled schools are offered, sorted by their key.
      List escuelas = cacheSupplier.get().getParametros().findEscuelas(FilterFactory.toList(FilterFactory.eq("e.deshabilitado", false)), Order.toList(Order.asc("e.clave")), -1, -1);
      dialog = new PartidasPanel(window, cacheSupplier.get(), dto, partidas, otros, comprobantes, clientes, impuestos, series, condiciones, escuelas);
    } else if ("Carta Porte".equals(category)) {
      // Carta Porte ingreso gets the ingreso dialog with taxes. The traslado type gets the goods
      // panel, which takes neither taxes nor conditions.
      if ("ingreso".equals(tipoComprobante)) {
        dialog = new CartaPorteIngresoDialog(window, cacheSupplier.get(), dto, partidas, otros, comprobantes, clientes, impuestos, series);
      } else {
        dialog = new CartaPorteMercanciasPanel(window, cacheSupplier.get(), dto, partidas, otros, comprobantes, clientes, series);
      }
    } else if ("Nómina".equals(category)) {
      dialog = new PartidasPanel2(window, cacheSupplier.get(), dto, partidas, otros, clientes, series);
    } else if ("Global".equals(category)) {
      dialog = new PeriodicidadPanel(window, cacheSupplier.get(), dto, partidas, otros, comprobantes, clientes, impuestos, series);
    } else {
      dialog = new CfdiDialog(window, cacheSupplier.get(), dto, partidas, otros, comprobantes, clientes, personas, impuestos, series, condiciones);
    }
    dialog.setTitle("Comprobante Emitido v4.0");
    dialog.setCaption(title);
    dialog.setInstructions("Rellene la información requerida");
    dialog.setVisible(true);
    // isAccepted is read right after setVisible returns. The id passed on is whatever the dialog
    // left in dto.
    if (dialog.isAccepted()) {
      onCreatedCallback.accept(dto.getId());
    }
  }

  /**
   * Returns null only when the client picker is cancelled. Otherwise the map holds the keys
   * ingreso, partidas, otros, series, condiciones, impuestos and clientes. Missing series, a wrong
   * Global receiver name or no active donataria throw a RuntimeException instead.
   */
  private Map<String, Object> prepareDraft(boolean editing, String category, String tipoComprobante) {
    IngresoDto dto;
    List<PartidaIngresoDto> partidas = null;
    Map<String, Object> otros = null;
    // Traslado and payroll keep this empty list, so their dialogs are offered no taxes.
    List<ImpuestoDto> impuestos = Collections.EMPTY_LIST;
    if ("ingreso".equals(tipoComprobante) || "egreso".equals(tipoComprobante)) {
      impuestos = taxesByCategory.apply(category);
    }
    List<PersonaDto> clientes = null;
    // Payroll receivers are the personas linked to an employee record, not clients.
    if ("Nómina".equals(category)) {
      clientes = cacheSupplier.get().getParametros().findPersonas(FilterFactory.toList(FilterFactory.notNull("empl.id")), Order.toList(Order.asc("e.nombre")), -1, -1);
    } else if ("traslado".equals(tipoComprobante)) {
      // A traslado is issued to the emitter itself, found by its RFC. If no persona has that RFC,
      // one is built from the emitter data and saved as a client, then read back by its new id.
      PersonaDto persona = cacheSupplier.get().getParametros().findPersona(FilterBuilder.filterEq("e.rfc", cacheSupplier.get().getRfcEmisor()));
      if (persona == null) {
        PersonaDto nuevaPersona = new PersonaDto();
        nuevaPersona.setNombre(cacheSupplier.get().getNombreEmisor());
        nuevaPersona.setRfc(cacheSupplier.get().getRfcEmisor());
        nuevaPersona.setRegimenesFiscales(CollectionUtils.stringsToStringPipe(cacheSupplier.get().getRegimenesFiscales()));
        nuevaPersona.setCliente(true);
        nuevaPersona.setNumeroCliente("");
        nuevaPersona.setProveedor(false);
        nuevaPersona.setNumeroProveedor("");
        nuevaPersona.setTipoProveedor("Nacional");
        nuevaPersona.setTipoServicio("Otros");
        int personaId = cacheSupplier.get().getConfigStore().save(nuevaPersona, null);
        persona = cacheSupplier.get().getParametros().findPersona(FilterBuilder.filterById(personaId));
      }
      // The receiver list for traslado holds exactly that one persona.
      clientes = Arrays.asList(persona);
    } else if ("Global".equals(category)) {
      // Global only offers clients whose RFC equals this literal, and the name check below also
      // requires the exact receiver name.
      clientes = cacheSupplier.get().getParametros().findPersonas(FilterFactory.toList(FilterFactory.eq("e.cliente", true), FilterFactory.eq("e.rfc", "XAXX010101000")), Order.toList(Order.asc("e.nombre")), -1, -1);
    } else {
      clientes = cacheSupplier.get().getParametros().findPersonas(FilterFactory.toList(FilterFactory.eq("e.cliente", true)), Order.toList(Order.asc("e.nombre")), -1, -1);
    }

    if (!editing) {
      int personaId = 0;
      String uso = null;
      // Payroll and traslado skip the picker. Payroll leaves personaId at 0, and traslado takes
      // the emitter persona.
      if (!"Nómina".equals(category) && !"traslado".equals(tipoComprobante)) {
        ClientPickerDialog clientPicker = new ClientPickerDialog(window, cacheSupplier.get().getQuerier(), cacheSupplier.get().getParametros(), cacheSupplier.get().getConfigStore(), clientes);
        clientPicker.setTitle("Seleccionar Cliente");
        clientPicker.setCaption("Seleccionar Cliente");
        clientPicker.setInstructions("Seleccione el cliente para generar el nuevo CFDI");
        clientPicker.setSize(500, 190);
        if (!clientPicker.showDialog()) {
          return null;
        }
        PersonaDto seleccionado = (PersonaDto) clientPicker.getSelectedNamed().getObject();
        // The picked persona may be missing from the filtered list. It is appended so that
        // openComprobante's lookup by personaId finds it.
        if (!clientes.contains(seleccionado)) {
          clientes.add(seleccionado);
        }
        personaId = seleccionado.getId();
        // The client's default use becomes the draft's use. Global and traslado later overwrite it
        // in openComprobante.
        uso = seleccionado.getUsoPredeterminado();
        // The check runs after the pick, so a wrong receiver aborts the whole draft with an
        // exception.
        if ("Global".equals(category) && !"PUBLICO EN GENERAL".equals(seleccionado.getNombre())) {
          throw new RuntimeException("Acorde a la guia de llenado para un CFDI Global, el nombre del receptor debe ser \"PUBLICO EN GENERAL\" (sin acento)");
        }
      } else if ("traslado".equals(tipoComprobante)) {
        personaId = clientes.get(0).getId();
      }

      // A fresh draft has zero ids and no stamp, uuid or xml. It starts "Pendiente", with empty
      // series and folio and zero totals.
      dto = new IngresoDto();
      dto.setModalidad("CFDI 4.0");
      dto.setSucursalId(0);
      dto.setPersonaId(personaId);
      dto.setDomicilioId(0);
      dto.setUso(uso);
      dto.setCategoria(category);
      dto.setStatus("Pendiente");
      // Backdated 15 minutes from now, so a draft opened at 10:00 gets 09:45.
      dto.setFechaExpedicion(LocalDateUtils.fromLocalDateTime(LocalDateTime.now().minusMinutes(15)));
      dto.setSerie("");
      dto.setFolio("");
      dto.setFormaPago(null);
      dto.setCondicionesPago(null);
      dto.setTipoComprobante(tipoComprobante);
      // The export key defaults to "not applicable", and place of issue and currency come from the
      // cached settings.
      dto.setExportacion(ConceptRegistry.keyOf(CatalogoExportacion.NO_APLICA));
      dto.setMetodoPago(null);
      dto.setCuentaPago(null);
      dto.setLugarExpedicion(cacheSupplier.get().getLugarExpedicion());
      dto.setDescuento(null);
      dto.setMotivoDescuento("");
      dto.setMoneda(cacheSupplier.get().getMoneda());
      dto.setTipoCambio(null);
      dto.setSubtotal(NumericUtils.ZERO);
      dto.setTotal(NumericUtils.ZERO);
      dto.setTotalLetra("");
      dto.setConfirmacion(null);
      dto.setImpuestos(null);
      dto.setXmlId(0);
      dto.setUuid(null);
      dto.setEnviado(null);
      dto.setFoliosCfdiId(0);
      dto.setCertificadoEmisor(null);
      dto.setDonatariaId(0);
      dto.setDonatariaObjetoSocialId(0);
      dto.setOrigenId(0);
      dto.setNominaId(0);
      dto.setContabilidad(null);
      dto.setStatusBanco(null);
      dto.setTipoDocumento(null);
      dto.setExtra(null);

      // New Carta Porte drafts start with no international transport, zero distance and weight in
      // KGM, empty locations and goods lists. Blank permit settings become null through
      // trimToNull.
      if ("Carta Porte".equals(category)) {
        CartaPorte20Extra extra = new CartaPorte20Extra();
        extra.setTransporteInternacional(SatUtil.NO);
        extra.setTotalDistanciaEnKm(NumericUtils.ZERO);
        extra.setTipoSeguroCarga("Sin Seguro");
        extra.setTotalPeso(NumericUtils.ZERO);
        extra.setTotalPesoUnidad("KGM");
        extra.setUbicaciones(new ArrayList<>());
        extra.setMercancias(new ArrayList<>());
        extra.setTipoPermisoSct(StringUtils.trimToNull(cacheSupplier.get().getTipoPermisoSct()));
        extra.setNumeroPermisoSct(StringUtils.trimToNull(cacheSupplier.get().getNumeroPermisoSct()));

        otros = new HashMap<>();
        otros.put("cartaPorte", extra);
      } else if ("Nómina".equals(category)) {
        otros = new HashMap<>();
      }
    } else {
      // The editing path takes the comprobante and partidas from the saved data, ignoring the
      // category argument for this choice. Related records are copied into otros according to the
      // saved category.
      Map<String, Object> saved = savedDataSupplier.get();
      dto = (IngresoDto) saved.get("ingreso");
      partidas = (List<PartidaIngresoDto>) saved.get("partidas");
      // For other saved categories otros stays null.
      if ("Carta Porte".equals(dto.getCategoria())) {
        otros = new HashMap<>();
        otros.put("cartaPorte", saved.get("cartaPorte"));
      } else if ("Nómina".equals(dto.getCategoria())) {
        otros = new HashMap<>();
        otros.put("nomina", saved.get("nomina"));
        otros.put("percepciones", saved.get("percepciones"));
        otros.put("deducciones", saved.get("deducciones"));
        otros.put("incapacidades", saved.get("incapacidades"));
        otros.put("horasExtras", saved.get("horasExtras"));
        otros.put("metadatos", saved.get("metadatos"));
        otros.put("compensacion", saved.get("compensacion"));
      }
    }

    List<String> condiciones = Collections.emptyList();
    List<String> series;
    // Global uses the "Factura" series and gets no payment conditions, so condiciones stays empty.
    if ("Global".equals(category)) {
      series = cacheSupplier.get().getQuerier().findSeries(folioIdSupplier.get(), "Factura");
    } else {
      series = cacheSupplier.get().getQuerier().findSeries(folioIdSupplier.get(), category);
      condiciones = cacheSupplier.get().getParametros().findCondicionesPorCategoria(category);
    }

    // A category with no series cannot be issued, so the draft aborts here.
    if (series.size() == 0) {
      throw new RuntimeException("No existen series disponibles para la categoria: " + category);
    }
    // A single series or a single condition is preselected. With two or more, the field keeps its
    // earlier value and the choice is left to the dialog.
    if (series.size() == 1) {
      dto.setSerie(series.get(0));
    }
    if (condiciones.size() == 1) {
      dto.setCondicionesPago(condiciones.get(0));
    }

    // Donativo needs an active donataria record, whose id is stored on the comprobante; without
    // one the draft aborts.
    if ("Donativo".equals(category)) {
      // Validar registro de donataria
      DonatariaDto donataria = cacheSupplier.get().getParametros().findDonatariaActiva();
      if (donataria == null) {
        throw new RuntimeException("No existe el registro activo de donativos");
      }
      dto.setDonatariaId(donataria.getId());
    }

    Map<String, Object> result = new HashMap<>();
    result.put("ingreso", dto);
    result.put("partidas", partidas);
    result.put("otros", otros);
    result.put("series", series);
    result.put("condiciones", condiciones);
    result.put("impuestos", impuestos);
    result.put("clientes", clientes);
    return result;
  }

  @Override
  public void selectIngreso(IngresoDto dto) {
    String tipoComprobante = dto.getTipoComprobante();
    String clave = null;
    String title = null;

    if ("Factura".equals(dto.getCategoria())) {
      clave = "__0200__";
      title = "Agregar Factura";
    } else if ("Global".equals(dto.getCategoria())) {
      clave = "__0200__";
      title = "Agregar Factura Global";
    } else if ("Honorarios".equals(dto.getCategoria())) {
      clave = "__0201__";
      title = "Agregar Recibo de Honorarios";
    } else if ("Arrendamiento".equals(dto.getCategoria())) {
      clave = "__0202__";
      title = "Agregar Recibo de Arrendamiento";
    } else if ("Nota de Crédito".equals(dto.getCategoria())) {
      clave = "__0203__";
      title = "Agregar Nota de Crédito";
    } else if ("Donativo".equals(dto.getCategoria())) {
      clave = "__0204__";
      title = "Agregar Recibo de Donativo";
    } else if ("Escuelas".equals(dto.getCategoria())) {
      clave = "__0205__";
      title = "Agregar Recibo de Escuelas";
    } else if ("Carta Porte".equals(dto.getCategoria())) {
      clave = "__0207__";
      // A Carta Porte can only be cloned when its extra JSON holds the "cartaPorte" complement.
      if (!ExtraJsonParser.parse(dto.getExtra()).has("cartaPorte")) {
        throw new RuntimeException("La Carta Porte sin complemento no se puede clonar");
      }
      // The caption defaults to traslado and switches to ingreso only for the "ingreso" type.
      title = "Agregar Carta Porte (Traslado)";
      if ("ingreso".equals(dto.getTipoComprobante())) {
        title = "Agregar Carta Porte (Ingreso)";
      }
    } else if ("Nómina".equals(dto.getCategoria())) {
      clave = "__0206__";
      title = "Agregar Recibo de Nómina";
    } else {
      throw new RuntimeException("Categoria inválida");
    }

    // The key chosen above must be enabled in the parameters, or the clone is refused.
    if (!cacheSupplier.get().getParametros().isHabilitado(clave)) {
      throw new RuntimeException("No tiene habilitada la generación de " + dto.getCategoria());
    }

    // The clone's caption gets " 4.0" appended, e.g. "Agregar Factura 4.0".
    openComprobante(true, title + " 4.0", dto.getCategoria(), tipoComprobante);
  }

  @Override
  public void refreshIngreso(IngresoDto dto) {
    if (!"CFDI 4.0".equals(dto.getModalidad())) {
      throw new RuntimeException("La versión del comprobante debe ser 4.0");
    }
    if (dto.getXmlId() > 0) {
      throw new RuntimeException("No puede editar el comprobante por que ya fue timbrado, lo más que puede hacer es cancelarlo");
    }

    // The dialog works on this copy, not on the dto passed in. The callback still reports the id
    // of the original dto.
    IngresoDto copia = PaymentMapper.copy(dto);
    List<PartidaIngresoDto> partidas = cacheSupplier.get().getParametros().findPartidas(copia.getId());
    // As for new drafts, Global reads the "Factura" series.
    List<String> series = cacheSupplier.get().getQuerier().findSeries(folioIdSupplier.get(), "Global".equals(copia.getCategoria()) ? "Factura" : copia.getCategoria());
    List<String> condiciones = cacheSupplier.get().getParametros().findCondicionesPorCategoria(copia.getCategoria());
    List relaciones = cacheSupplier.get().getParametros().findRelaciones(copia.getId());
    List<ImpuestoDto> impuestos = Collections.EMPTY_LIST;
    // Taxes are offered only to "ingreso" and "egreso" comprobantes, matching prepareDraft.
    if ("ingreso".equals(copia.getTipoComprobante()) || "egreso".equals(copia.getTipoComprobante())) {
      impuestos = taxesByCategory.apply(copia.getCategoria());
    }

    // Obtiene el titulo
    String title = null;
    if ("Factura".equals(copia.getCategoria())) {
      title = "Modificar Factura, Folio ";
    } else if ("Global".equals(copia.getCategoria())) {
      title = "Modificar Factura Global, Folio ";
    } else if ("Honorarios".equals(copia.getCategoria())) {
      title = "Modificar Recibo de Honorarios, Folio ";
    } else if ("Arrendamiento".equals(copia.getCategoria())) {
      title = "Modificar Recibo de Arrendamiento, Folio ";
    } else if ("Nota de Crédito".equals(copia.getCategoria())) {
      title = "Modificar Nota de Crédito, Folio ";
    } else if ("Donativo".equals(copia.getCategoria())) {
      title = "Modificar Recibo de Donativo, Folio ";
    } else if ("Escuelas".equals(copia.getCategoria())) {
      title = "Modificar Recibo de Escuelas, Folio ";
    } else if ("Carta Porte".equals(copia.getCategoria())) {
      title = "Modificar Carta Porte (Traslado), Folio ";
      if ("ingreso".equals(copia.getTipoComprobante())) {
        title = "Modificar Carta Porte (Ingreso), Folio ";
      }
    } else if ("Nómina".equals(copia.getCategoria())) {
      title = "Modificar Recibo de Nómina, Folio ";
    } else {
      throw new RuntimeException("No se reconoce la categoria: " + copia.getCategoria());
    }

    // Series and folio are appended with no separator, so serie "A" and folio "15" give "Modificar
    // Factura, Folio A15". A null series or folio adds nothing.
    String conSerie = title + StringUtils.trimToEmpty(copia.getSerie());
    title = conSerie + StringUtils.trimToEmpty(copia.getFolio());

    List<PersonaDto> clientes;
    // Payroll comprobantes list employee personas, and every other type lists clients, as in
    // prepareDraft.
    if (!"nomina".equals(copia.getTipoComprobante())) {
      clientes = cacheSupplier.get().getParametros().findPersonas(FilterFactory.toList(FilterFactory.eq("e.cliente", true)), Order.toList(Order.asc("e.nombre")), -1, -1);
    } else {
      clientes = cacheSupplier.get().getParametros().findPersonas(FilterFactory.toList(FilterFactory.notNull("empl.id")), Order.toList(Order.asc("e.nombre")), -1, -1);
    }
    List<PersonaDto> personas = null;
    if (!"nomina".equals(copia.getTipoComprobante()) && includeOthersSupplier.get()) {
      personas = cacheSupplier.get().getParametros().findAllPersonas(null, Order.toList(Order.asc("e.nombre")), -1, -1);
    }

    // Unlike prepareDraft, otros is never null here. It always carries the existing relations of
    // the comprobante.
    Map<String, Object> otros = new HashMap<>();
    List<IngresoDto> comprobantes = null;
    otros.put("relaciones", relaciones);
    // Existing comprobantes are loaded only for these four categories and never for the "pago"
    // type. An empty result is passed as is, not turned into null.
    if (!"pago".equals(copia.getTipoComprobante()) && ("Factura".equals(copia.getCategoria()) || "Donativo".equals(copia.getCategoria()) || "Escuelas".equals(copia.getCategoria()) || "Carta Porte".equals(copia.getCategoria()))) {
      comprobantes = cacheSupplier.get().getParametros().findComprobantes(null, Order.toList(Order.asc("e.id")), -1, -1);
    }

    CfdiDialog dialog;
    if ("Arrendamiento".equals(copia.getCategoria())) {
      List domicilios = cacheSupplier.get().getParametros().findDomicilios(null, Order.toList(Order.asc("e.domicilio")), -1, -1);
      dialog = new InmueblePartidasPanel(window, cacheSupplier.get(), copia, partidas, otros, clientes, impuestos, series, condiciones, domicilios);
    } else if ("Donativo".equals(copia.getCategoria())) {
      List objetosSociales = cacheSupplier.get().getParametros().findObjetosSociales();
      dialog = new DonatariaPanel(window, cacheSupplier.get(), copia, partidas, otros, comprobantes, clientes, impuestos, series, condiciones, objetosSociales);
    } else if ("Escuelas".equals(copia.getCategoria())) {
      List escuelas = cacheSupplier.get().getParametros().findEscuelas(FilterFactory.toList(FilterFactory.eq("e.deshabilitado", false)), Order.toList(Order.asc("e.clave")), -1, -1);
      // For school lines, the related record is loaded only when the line has an id above zero and
      // no record attached yet.
      for (PartidaIngresoDto dto2 : partidas) {
        if (dto2.getIeduId() > 0 && dto2.getIeduDto() == null) {
          dto2.setIeduDto(cacheSupplier.get().getParametros().findIedu(dto2.getIeduId()));
        }
      }
      dialog = new PartidasPanel(window, cacheSupplier.get(), copia, partidas, otros, comprobantes, clientes, impuestos, series, condiciones, escuelas);
    } else if ("Carta Porte".equals(copia.getCategoria())) {
      // getJSONObject throws when "cartaPorte" is missing, so the stored extra must hold the
      // complement. It is mapped into a CartaPorte20Extra for the dialog.
      JSONObject object = ExtraJsonParser.parse(copia.getExtra());
      otros.put("cartaPorte", (CartaPorte20Extra) ExtraJsonParser.fromJson(cacheSupplier.get().getMapper(), object.getJSONObject("cartaPorte"), CartaPorte20Extra.class));
      if ("ingreso".equals(copia.getTipoComprobante())) {
        dialog = new CartaPorteIngresoDialog(window, cacheSupplier.get(), copia, partidas, otros, comprobantes, clientes, impuestos, series);
      } else {
        dialog = new CartaPorteMercanciasPanel(window, cacheSupplier.get(), copia, partidas, otros, comprobantes, clientes, series);
      }
    } else if ("Nómina".equals(copia.getCategoria())) {
      // The payroll record is found by the comprobante's nominaId. Its own id then selects the
      // perceptions, deductions, disabilities, overtime, metadata and compensation.
      NominaDto nomina = cacheSupplier.get().getParametros().findNomina(copia.getNominaId());
      List percepciones = cacheSupplier.get().getParametros().findPercepciones(nomina.getId());
      List deducciones = cacheSupplier.get().getParametros().findDeducciones(nomina.getId());
      List incapacidades = cacheSupplier.get().getParametros().findIncapacidades(nomina.getId());
      List horasExtras = cacheSupplier.get().getParametros().findHorasExtras(nomina.getId());
      Map<String, Object> metadatos = cacheSupplier.get().getParametros().findMetadatos(nomina.getId());
      CompensacionNominaDto compensacion = cacheSupplier.get().getParametros().findCompensacion(nomina.getId());
      otros.put("nomina", nomina);
      otros.put("percepciones", percepciones);
      otros.put("deducciones", deducciones);
      otros.put("incapacidades", incapacidades);
      otros.put("horasExtras", horasExtras);
      otros.put("metadatos", metadatos);
      otros.put("compensacion", compensacion);
      dialog = new PartidasPanel2(window, cacheSupplier.get(), copia, partidas, otros, clientes, series);
    } else if ("Global".equals(copia.getCategoria())) {
      dialog = new PeriodicidadPanel(window, cacheSupplier.get(), copia, partidas, otros, comprobantes, clientes, impuestos, series);
    } else {
      dialog = new CfdiDialog(window, cacheSupplier.get(), copia, partidas, otros, comprobantes, clientes, personas, impuestos, series, condiciones);
    }
    dialog.setTitle("Comprobante Emitido v4.0");
    dialog.setCaption(title);
    dialog.setInstructions("Rellene la información requerida");
    dialog.setVisible(true);
    // The edited id is reported only when the dialog is accepted.
    if (dialog.isAccepted()) {
      onEditedCallback.accept(dto.getId());
    }
  }
}
