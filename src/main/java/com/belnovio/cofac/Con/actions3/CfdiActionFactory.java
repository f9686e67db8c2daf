/*
 * Builds the Swing menu of CFDI 4.0 creation actions and opens the editor panel that fits each
 * document category, for new documents, clones and edits. The add methods pass a title, category,
 * document type and carta porte version to openNewDocument. That method calls buildDraft for a map
 * of defaults, series, taxes and clients, then adjusts the IngresoDto and picks a panel.
 * fillIngreso clones a document through the same path, using the draft from draftSupplier, while
 * refreshIngreso loads a stored, unstamped document straight into a panel. createAction must run
 * before fillXdata, because fillXdata reads the menu it builds.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.Con.dialogs.PersonaSelectDialog;
import com.belnovio.cofac.ingreso.ui.CartaPorteIngresoPanel;
import com.belnovio.cofac.ingreso.ui.PolizaListPanel;
import com.belnovio.cofac.ingreso.ui.DonationEditor;
import com.belnovio.cofac.ingreso.ui.GlobalIngresoPanel;
import com.belnovio.cofac.ingreso.ui.IngresoPanel;
import com.belnovio.cofac.ingreso.ui.NominaPanel;
import com.belnovio.cofac.ingreso.ui.RentalItemsPanel;
import com.belnovio.cofac.ingreso.ui.SchoolReceiptEditor;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaObjetoSocialDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte30.CartaPorte30Extra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte31.CartaPorte31Extra;
import com.belnovio.cofac.dto.xdata.EmisionComprobanteXdata;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.DispositionTypeCatalog;
import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.TaxObjectType;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.Action;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Keeps the callbacks and suppliers handed in by the owner. The catalog facade is read through
 * facadeSupplier at each use, so every lookup goes to whatever facade the supplier returns at that
 * moment rather than one captured once.
 */
public class CfdiActionFactory extends CfdiActionsBase {
    /**
     * Owner window for the client dialog and for every panel opened here.
     */
    Window parentWindow;
  /**
   * Source of the catalog, config, lookup and extra services, of the ObjectMapper and of the
   * config values read here; get is called again at each use.
   */
  Supplier<CatalogCache> facadeSupplier;
  /**
   * Maps a category name to its tax list. It is applied only to documents of type ingreso or
   * egreso; traslado and nomina documents get an empty list.
   */
  Function<String, List<ImpuestoDto>> taxesByCategory;
  /**
   * When it yields true, the sales agent list is loaded for the panels that take it; when false
   * that list stays null.
   */
  Supplier<Boolean> agentesEnabledSupplier;
  /**
   * Yields the draft map of the document being cloned. It is read only when buildDraft runs with
   * clone set, and must then hold at least the ingreso and partidas keys, plus the carta porte or
   * payroll keys for those categories.
   */
  Supplier<Map<String, Object>> draftSupplier;
  /**
   * Company id passed to listValoresRemoto whenever the series of a category are listed.
   */
  Supplier<Integer> empresaIdSupplier;
  /**
   * RFC of the issuer, used to find or create the persona that receives a carta porte of type
   * traslado.
   */
  Supplier<String> rfcSupplier;
  /**
   * Called with the document id after the panel of a new or cloned document returns true from
   * initialize.
   */
  Consumer<Integer> onCreated;
  /**
   * Called with the id of the edited document after the panel opened by refreshIngreso returns
   * true from initialize.
   */
  Consumer<Integer> onEdited;
    /**
     * Built once by createAction and reused afterwards; fillXdata reads its actionsByClass map, so
     * it is null until createAction has run.
     */
    InvoiceActionsMenu menuAction;

    /**
     * Only stores the arguments; no service is queried and no menu is built until createAction or
     * an action runs.
     */
    public CfdiActionFactory(
            Window window,
            Supplier<CatalogCache> catalogFacade,
                             Function<String, List<ImpuestoDto>> taxesByCategory,
                             Supplier<Boolean> agentesEnabled,
                            Supplier<Map<String, Object>> draftSupplier,
                            Supplier<Integer> empresaIdSupplier,
                             Supplier<String> rfcSupplier,
                            Consumer<Integer> onCreated,
                             Consumer<Integer> onEdited){
        this.parentWindow = window;
        this.facadeSupplier = catalogFacade;
        this.taxesByCategory = taxesByCategory;
        this.agentesEnabledSupplier = agentesEnabled;
        this.draftSupplier = draftSupplier;
        this.empresaIdSupplier = empresaIdSupplier;
        this.rfcSupplier = rfcSupplier;
        this.onCreated = onCreated;
        this.onEdited = onEdited;
    }

    /**
     * Builds the menu the first time only. Later calls return the same menu and ignore their
     * arguments, so the observer registration and commit supplier of the first call stay in
     * effect. Each of the eleven actions receives this factory, and they are handed to
     * InvoiceActionsMenu in the order listed.
     */
    @Override
    public Action createAction(Consumer<Observer> commitObserverRegistration,
                               Supplier<Boolean> commitSupplier) {
        if (menuAction == null) {
            List<Action> actions = new ArrayList<>();
            actions.add(new AddInvoiceAction(this));
            actions.add(new AddGlobalInvoiceAction(this));
            actions.add(new AddHonorariosAction(this));
            actions.add(new AddLeaseReceiptAction(this));
            actions.add(new CreditNoteAction(this));
            actions.add(new DonativoAction(this));
            actions.add(new EscuelasAction(this));
            actions.add(new AddTransferAction(this));
            actions.add(new CartaPorteAction(this));
            actions.add(new AddTransferWaybillAction(this));
            actions.add(new AddPayrollAction(this));
            menuAction = new InvoiceActionsMenu(this,
                    commitObserverRegistration, commitSupplier,actions.stream().toArray(Action[]::new));
            menuAction.putValue(Action.NAME, "Agregar 4.0");
            menuAction.putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo CFDI 4.0");
        }
        return menuAction;
    }

    /**
     * Enables or disables each action from the issuer's emission flags. Actions are looked up by
     * class name in actionsByClass, so createAction must have run first. Two pairs share a flag:
     * the invoice and global invoice actions both follow isGeneroFactura, and both carta porte
     * actions follow isGeneroCartaPorte.
     */
    @Override
    public void fillXdata(EmisionComprobanteXdata emisionComprobanteXdata) {
        menuAction.actionsByClass.get(AddInvoiceAction.class.getName()).setEnabled(emisionComprobanteXdata.isGeneroFactura());
        menuAction.actionsByClass.get(AddGlobalInvoiceAction.class.getName()).setEnabled(emisionComprobanteXdata.isGeneroFactura());
        menuAction.actionsByClass.get(AddHonorariosAction.class.getName()).setEnabled(emisionComprobanteXdata.isGeneroHonorarios());
        menuAction.actionsByClass.get(AddLeaseReceiptAction.class.getName()).setEnabled(emisionComprobanteXdata.isGeneroArrendamiento());
        menuAction.actionsByClass.get(CreditNoteAction.class.getName()).setEnabled(emisionComprobanteXdata.isGeneroNotaCredito());
        menuAction.actionsByClass.get(DonativoAction.class.getName()).setEnabled(emisionComprobanteXdata.isGenerogenDonativo());
        menuAction.actionsByClass.get(EscuelasAction.class.getName()).setEnabled(emisionComprobanteXdata.isGeneroIedu());
        menuAction.actionsByClass.get(AddTransferAction.class.getName()).setEnabled(emisionComprobanteXdata.isGeneroTraslado());
        menuAction.actionsByClass.get(CartaPorteAction.class.getName()).setEnabled(emisionComprobanteXdata.isGeneroCartaPorte());
        menuAction.actionsByClass.get(AddTransferWaybillAction.class.getName()).setEnabled(emisionComprobanteXdata.isGeneroCartaPorte());
        menuAction.actionsByClass.get(AddPayrollAction.class.getName()).setEnabled(emisionComprobanteXdata.isGeneroNomimna());
    }

    /**
     * Each add method opens a blank document with clone false. The category picks the panel and
     * the defaults, the document type goes into tipoComprobante, and only the carta porte methods
     * pass a version other than 0.0.
     */
    final void addFactura() {
        this.openNewDocument(false, "Agregar Factura", "Factura", "ingreso", 0.0);
    }

    final void addGlobalInvoice() {
        this.openNewDocument(false, "Agregar Factura Global", "Global", "ingreso", 0.0);
    }

    final void addFeesReceipt() {
        this.openNewDocument(false, "Agregar Recibo de Honorarios", "Honorarios", "ingreso", 0.0);

    }

    final void addLeaseReceipt() {
        this.openNewDocument(false, "Agregar Recibo de Arrendamiento", "Arrendamiento", "ingreso", 0.0);
    }

    /**
     * Credit notes are the only new document of type egreso; taxes are still loaded for them,
     * because buildDraft applies taxesByCategory to both ingreso and egreso.
     */
    final void addCreditNote() {
        this.openNewDocument(false, "Agregar Nota de Crédito", "Nota de Crédito", "egreso", 0.0);
    }

    final void addDonation() {
        this.openNewDocument(false, "Agregar Donativo", "Donativo", "ingreso", 0.0);
    }

    final void addSchoolReceipt() {
        this.openNewDocument(false, "Agregar Recibo de Escuelas", "Escuelas", "ingreso", 0.0);
    }

    /**
     * Category Traslado with type traslado: buildDraft loads no taxes, and openNewDocument then
     * sets currency XXX and the no fiscal effect use.
     */
    final void addTransfer() {
        this.openNewDocument(false, "Agregar Traslado (sin Carta Porte)", "Traslado", "traslado", 0.0);
    }

    /**
     * Version 3.1 makes buildDraft create a CartaPorte31Extra under the key cartaPorte31; with
     * type ingreso the client is still chosen in the dialog.
     */
    final void addCartaPorteIncome() {
        this.openNewDocument(false, "Agregar Carta Porte 3.1 (Ingreso)", "Carta Porte", "ingreso", 3.1);
    }

    /**
     * Carta Porte of type traslado is the case buildDraft calls valesDePeaje: the issuer itself
     * becomes the only client, no dialog is shown, and PolizaListPanel edits the document.
     */
    final void addCartaPorteTransfer() {
        this.openNewDocument(false, "Agregar Carta Porte 3.1 (Traslado)", "Carta Porte", "traslado", 3.1);
    }
    /**
     * Type nomina: the clients are the personas matching the empl.id filter, no client dialog is
     * shown, and a single placeholder line replaces any items.
     */
    final void addPayroll() {
        this.openNewDocument(false, "Agregar Nómina 1.2", "Nómina", "nomina", 0.0);
    }
    /**
     * Runs the whole creation flow: builds the draft, overrides fields by category or type, loads
     * the lists the chosen panel needs, then shows the panel and reports the id if initialize
     * returns true. With clone set, the draft comes from draftSupplier instead of blank defaults,
     * but the overrides and the payroll placeholder line still apply to the clone.
     */
    private void openNewDocument(boolean clone,
                                 String formTitle,
                                 String category,
                                 String comprobante,
                                 double cartaPorteVersion){

        Map draft = buildDraft(clone,category,comprobante, cartaPorteVersion);
        // buildDraft returns null only when the user cancels the client dialog, and nothing opens
        // then. Its other failures are thrown, not returned.
        if(draft == null){
            return;
        }

        IngresoDto ingresoDto = (IngresoDto) draft.get("ingreso");
        // These overrides run after buildDraft, so they replace the currency taken from
        // getTrimmedText1004 and the use taken from the persona. Global is tested by category, but
        // traslado and nomina by document type, so a Carta Porte of type traslado also gets
        // currency XXX.
        if ("Global".equals(category)) {
            ingresoDto.setCondicionesPago(null);
            ingresoDto.setUso(DescriptionCatalog.toKey(ExpenseTypeCatalog.NO_FISCAL_EFFECT));
            ingresoDto.setMetodoPago(DescriptionCatalog.toKey(PaymentCatalog.SINGLE_PAYMENT));
            ingresoDto.setMoneda("MXN");
        }else if ("traslado".equals(comprobante)) {
            ingresoDto.setUso(DescriptionCatalog.toKey(ExpenseTypeCatalog.NO_FISCAL_EFFECT));
            ingresoDto.setMoneda("XXX");
        }else if ("nomina".equals(comprobante)) {
            ingresoDto.setUso(DescriptionCatalog.toKey(ExpenseTypeCatalog.PAYROLL));
            ingresoDto.setFormaPago(null);
            ingresoDto.setMetodoPago(DescriptionCatalog.toKey(PaymentCatalog.SINGLE_PAYMENT));
            ingresoDto.setMoneda("MXN");
        }

        // Reads back the keys that buildDraft puts in its map. otros holds the carta porte or
        // payroll map and is null for other categories; partidas is null for a new document.
        List<PartidaIngresoDto> partidas = (List<PartidaIngresoDto>) draft.get("partidas");
        Map cartaPorteDto = (Map) draft.get("otros");
        List<String> series = (List<String>) draft.get("series");
        List<String> condPago = (List<String>) draft.get("condiciones");
        List<ImpuestoDto> impuestos = (List<ImpuestoDto>) draft.get("impuestos");
        List<PersonaDto> clientes = (List<PersonaDto>) draft.get("clientes");

        // Fallback when the draft holds no client list: every persona marked as client, sorted by
        // name.
        if (clientes == null)
            clientes = facadeSupplier.get().getConfigService().findPersonas(
                    CollectionUtils.toList(FilterFactory.eq("e.cliente", true)),
                    CollectionUtils.toList(Order.asc("e.nombre")),-1,-1);

        List<AgenteVentasDto> clientesGlobal = null;
        // Only IngresoPanel receives this list of sales agents. It stays null unless the setting
        // enables sales agents.
        if (!"Global".equals(category) && !"Traslado".equals(category) && !"Nómina".equals(category)) {
            if(agentesEnabledSupplier.get()) {
                clientesGlobal = facadeSupplier.get().getConfigService().findAgentesVentas(
                        null,
                        CollectionUtils.toList(Order.asc("e.nombre")),
                        -1, -1);
            }
        }

        // Branch list for the panels that take it. It stays null for categories not listed below,
        // and also when the query returns nothing.
        List ordenes = null;
        // A new document gets fresh extra JSON: rf is set when getCodeList002 has exactly one
        // value, and rf_rec when the chosen client lists exactly one regime. For example, a client
        // whose regimes are A|B gets no rf_rec. If neither key is set, extra becomes null, not an
        // empty object.
        if(!clone) {
            JSONObject jsonObject = new JSONObject();
            if(facadeSupplier.get().getCodeList002().size() == 1){
                jsonObject.put("rf",facadeSupplier.get().getCodeList002().get(0));
            }
            int clienteId = ingresoDto.getPersonaId();
            PersonaDto personaDto =
                    clientes.stream().filter(c -> c.getId() == clienteId).findFirst().orElse(null);
            if(personaDto != null) {
                List<String> regimenes =
                        FormUtils.splitPipeList(personaDto.getRegimenesFiscales());
                if (regimenes.size() == 1){
                    jsonObject.put("rf_rec",regimenes.get(0));
                }
            }
            ingresoDto.setExtra(jsonObject.length() > 0 ? jsonObject.toString() : null);
        }else{
            if(ingresoDto.getExtra() != null){
                JSONObject jsonObject = new JSONObject(ingresoDto.getExtra());
                jsonObject.remove("coti");
                jsonObject.remove("pdv");
                jsonObject.remove("ord_ser");
                jsonObject.remove("div_ori");
                jsonObject.remove("addenda");
                ingresoDto.setExtra(jsonObject.toString());
            }
        }

        // Payroll documents always get exactly one line: fixed SAT product and unit keys, quantity
        // one, zero amounts and no tax object. This line replaces any lines in the draft, cloned
        // ones included.
        if ("Nómina".equals(category)) {
            PartidaIngresoDto partidaIngresoDto = new PartidaIngresoDto();
            partidaIngresoDto.setCodigoSat("84111505");
            partidaIngresoDto.setUnidadSat("ACT");
            partidaIngresoDto.setCodigo("");
            partidaIngresoDto.setUnidad("");
            partidaIngresoDto.setDescripcion("Pago de nómina");
            partidaIngresoDto.setCantidad(NumericUtils.ONE);
            partidaIngresoDto.setCostoUnitario(NumericUtils.ZERO);
            partidaIngresoDto.setImporte(NumericUtils.ZERO);
            partidaIngresoDto.setDescuento(NumericUtils.ZERO);
            partidaIngresoDto.setComentarios("");
            partidaIngresoDto.setObjetoImpuesto(DescriptionCatalog.toKey(TaxObjectType.noTaxObject));
            partidaIngresoDto.setImpuestos(null);
            partidas = new ArrayList<>();
            partidas.add(partidaIngresoDto);
        }else if ("Factura".equals(category) || "Global".equals(category)
                || "Donativo".equals(category) || "Escuelas".equals(category) || "Traslado".equals(category)
                || "Carta Porte".equals(category) || "Nómina".equals(category)) {
            ordenes = facadeSupplier.get().getConfigService().findSucursales(
                    null,
                    CollectionUtils.toList(Order.asc("e.id")),
                    -1, -1);
            if (ordenes.size() == 0) {
                ordenes = null;
            }
        }

        IngresoPanel panel;
        // Picks the panel by category. Every branch assigns panel with a subtype of IngresoPanel,
        // and each one receives only the lists its form takes.
        if("Arrendamiento".equals(category)){
            // Rental receipts get the property list sorted by domicilio, and no branch list.
            List domicilios = facadeSupplier.get().getConfigService().findInmuebles(
                    null,
                    CollectionUtils.toList(Order.asc("e.domicilio")),
                    -1,-1);
            panel =
                    new RentalItemsPanel(
                            parentWindow,
                            facadeSupplier.get(), ingresoDto, partidas,
                            cartaPorteDto,
                            clientes,
                            impuestos,
                            series,condPago,
                            domicilios);
        }else if("Donativo".equals(category)) {
            // Donations get the list of donee social purposes; the donee id itself was already set
            // by buildDraft.
            List<DonatariaObjetoSocialDto> donatariaDtos = facadeSupplier.get().getConfigService().listDonatariasObjetoSocial();
            panel =
                    new DonationEditor(
                            parentWindow,
                            facadeSupplier.get(), ingresoDto, partidas,
                            cartaPorteDto,
                            ordenes,
                            clientes,
                            impuestos,
                            series, condPago, donatariaDtos
                    );
        }else if("Escuelas".equals(category)) {
            // School receipts get the records from findRvoes that are not marked deshabilitado,
            // sorted by clave.
            List escuelas = facadeSupplier.get().getConfigService().findRvoes(
                    CollectionUtils.toList(FilterFactory.eq("e.deshabilitado", Boolean.FALSE))
                    ,
                    CollectionUtils.toList(Order.asc("e.clave"))
                    ,
                    -1,-1);

            // Every line ends with ieduId 0. A line whose ieduId points to a stored record but has
            // no ieduDto gets that record loaded, with its id set to 0, so the line carries the
            // data but no link by id. refreshIngreso loads the same records but keeps the ids.
            if(partidas != null){

                for(PartidaIngresoDto partidaIngresoDto : partidas){
                    if(partidaIngresoDto.getIeduId() > 0 && partidaIngresoDto.getIeduDto() == null){
                        partidaIngresoDto.setIeduDto(facadeSupplier.get().getConfigService().findIedu(partidaIngresoDto.getIeduId()));
                        partidaIngresoDto.getIeduDto().setId(0);
                    }
                    partidaIngresoDto.setIeduId(0);
                }
            }

            panel =
                    new SchoolReceiptEditor(
                            parentWindow,
                            facadeSupplier.get(), ingresoDto, partidas,
                            cartaPorteDto,
                            ordenes,
                            clientes,
                            impuestos,
                            series, condPago, escuelas
                    );
        }
        else if("Carta Porte".equals(category)) {
            // Type ingreso gets the income panel with taxes; any other type gets PolizaListPanel,
            // which takes neither taxes nor payment conditions.
            if("ingreso".equals(comprobante)) {
                panel =
                        new CartaPorteIngresoPanel(
                                parentWindow,
                                facadeSupplier.get(),
                                ingresoDto, partidas,
                                cartaPorteDto,
                                ordenes,
                                clientes,
                                impuestos,
                                series);
            }else{
                panel =
                        new PolizaListPanel(
                                parentWindow,
                                facadeSupplier.get(),
                                ingresoDto, partidas,
                                cartaPorteDto,
                                ordenes,
                                clientes,
                                series);
            }
        }
        else if("Nómina".equals(category)) {
            // Payroll gets only the employee personas, the series and the otros map. That map is
            // empty for a new document and holds the seven payroll keys for a clone.
            panel =
                    new NominaPanel(
                            parentWindow,
                            facadeSupplier.get(), ingresoDto, partidas,
                            cartaPorteDto,
                            clientes,
                            series);
        }else {
            // Everything else lands here. Global gets its own panel, without agents or payment
            // conditions; Factura, Honorarios, Nota de Crédito and Traslado get IngresoPanel with
            // payment conditions and the agent list.
            if("Global".equals(category)) {
                panel =
                        new GlobalIngresoPanel(
                                parentWindow,
                                facadeSupplier.get(), ingresoDto, partidas,
                                cartaPorteDto,
                                ordenes,
                                clientes,
                                impuestos,
                                series);
            }else {
                panel =
                        new IngresoPanel(
                                parentWindow,
                                facadeSupplier.get(), ingresoDto, partidas,
                                cartaPorteDto,
                                ordenes, // sucursales
                                clientes, // todos los clientes
                                clientesGlobal,
                                clientes, // todos los clientes
                                impuestos,
                                series, condPago);
            }

        }
        // The window title is the same for every category; only the form title carries the
        // caller's text.
        panel.setTitle("Comprobante Emitido v4.0");
        panel.setFormTitle(formTitle);
        panel.setFormDescription("Rellene la información requerida");
        // A true result from initialize counts as saved. The id is read from the DTO afterwards,
        // so onCreated gets whatever id the panel left there.
        if(panel.initialize()){
            onCreated.accept(ingresoDto.getId());
        }
    }

    /**
     * Returns a map with the keys ingreso, partidas, otros, series, condiciones, impuestos and
     * clientes, or null if the client dialog is cancelled. It throws for a new carta porte whose
     * version is neither 3.0 nor 3.1, for a Global client not named PUBLICO EN GENERAL, when the
     * category has no series, and for a donation with no active donee record. With clone set, the
     * IngresoDto and lines come from draftSupplier, and only otros is rebuilt from that draft.
     */
    private  Map<String,Object> buildDraft(
            boolean clone,
            String category,
            String comprobante,
            double cartaPorteVersion
    ){
        Map<String,Object> draft = null;
        List<PartidaIngresoDto> partidas = null;
        // True only for a Carta Porte of type traslado, where the issuer is its own receiver.
        boolean valesDePeaje =
                "Carta Porte".equals(category) && "traslado".equals(comprobante);
        // Types traslado and nomina keep the empty list. For ingreso and egreso the category
        // decides the taxes: addCreditNote, for example, applies taxesByCategory to Nota de
        // Crédito.
        List<ImpuestoDto> impuestos = Collections.emptyList();
        if("ingreso".equals(comprobante) || "egreso".equals(comprobante)){
            impuestos = taxesByCategory.apply(category);
        }
        Map<String,Object> cartaPorteDto = null;
        List<PersonaDto> clientes;
        // The client list differs by case: employees for payroll, the issuer alone for
        // valesDePeaje, and for Global the client personas filtered by RFC XAXX010101000 and by
        // the name PUBLICO EN GENERAL. All other categories get every client persona.
        if("Nómina".equals(category)) {
            clientes = facadeSupplier.get().getConfigService().findPersonas(
                CollectionUtils.toList(FilterFactory.notNull("empl.id")),
                CollectionUtils.toList(Order.asc("e.nombre")),-1,-1);
        }else if(valesDePeaje) {
            // Finds the issuer's persona by RFC. If none exists, one is created as a client, named
            // with getConfigText003 and given the regimes from getCodeList002 joined with pipes.
            // It is saved, then read back by the id that savePersona returns.
            PersonaDto personaDto = facadeSupplier.get().getConfigService()
                    .findPersona(FilterBuilders.eq("e.rfc", rfcSupplier.get()));
            if(personaDto == null){
                PersonaDto nuevoCliente = new PersonaDto();
                nuevoCliente.setNombre(facadeSupplier.get().getConfigText003());
                nuevoCliente.setRfc(rfcSupplier.get());
                nuevoCliente.setRegimenesFiscales(
                        CollectionUtils.stringsToStringPipe(
                                facadeSupplier.get().getCodeList002()
                        )
                );
                nuevoCliente.setCliente(true);
                nuevoCliente.setNumeroCliente("");
                nuevoCliente.setProveedor(false);
                nuevoCliente.setNumeroProveedor("");
                nuevoCliente.setTipoProveedor("Nacional");
                nuevoCliente.setTipoServicio("Otros");
                int aux1 = facadeSupplier.get().getLookupService()
                        .savePersona(nuevoCliente, null);
                personaDto = facadeSupplier.get().getConfigService()
                        .findPersona(FilterBuilders.byId(aux1));
            }
            // A one-element list, so clienteId below takes its first entry.
            clientes = CollectionUtils.toList(personaDto);
        }else if ("Global".equals(category))
                clientes = facadeSupplier.get().getConfigService().findPersonas(
                    Filters.on()
                            .eq("e.cliente",true)
                            .eq("e.rfc","XAXX010101000")
                            .con("e.nombre","PUBLICO EN GENERAL").get(),
                Orders.on().asc("e.nombre").get(),-1,-1);
        else
            clientes = facadeSupplier.get().getConfigService().findPersonas(
                    CollectionUtils.toList(FilterFactory.eq("e.cliente",true)),
                    CollectionUtils.toList(Order.asc("e.nombre")),-1,-1);

        IngresoDto ingresoDto;
        // New document: pick the receiver, then fill an IngresoDto with blank defaults.
        if (!clone) {
            int clienteId = 0;
            String uso = null;
            // Payroll and valesDePeaje skip the dialog. Payroll leaves clienteId at 0 and uso
            // null; valesDePeaje uses the issuer persona.
            if ("Nómina".equals(category) || valesDePeaje) {
                if(valesDePeaje) {
                    clienteId = clientes.get(0).getId();
                }
            }else {
                PersonaSelectDialog selectDialog = new PersonaSelectDialog(
                        parentWindow,
                        facadeSupplier.get().getCatalogService(),
                        facadeSupplier.get().getConfigService(),
                        facadeSupplier.get().getLookupService(),
                        clientes,
                        true);
                selectDialog.setTitle("Seleccionar Cliente");
                selectDialog.setFormTitle("Seleccionar Cliente");
                selectDialog.setFormDescription("Seleccione el cliente para generar el nuevo CFDI");
                selectDialog.setSize(500, 190);
                // A false result from showDialog means cancel, and the null return stops
                // openNewDocument before anything opens.
                if (!selectDialog.showDialog()) {
                    return null;
                }
                PersonaDto personaDto = selectDialog.getSelectedPersona();
                // Appends a chosen persona that is not in the list, because openNewDocument looks
                // the client up in this list by id.
                if(!clientes.contains(personaDto))
                    clientes.add(personaDto);
                clienteId = personaDto.getId();
                // The persona's default use becomes the document's use, unless openNewDocument
                // later overrides it for Global, traslado or nomina.
                uso = personaDto.getUsoPredeterminado();
                // The check runs after the choice is made, so choosing another persona for a
                // Global invoice aborts with an exception instead of returning to the dialog.
                if ("Global".equals(category) && !"PUBLICO EN GENERAL".equals(personaDto.getNombre())) {
                    throw new RuntimeException("Acorde a la guia de llenado para un CFDI Global, el nombre" +
                            " del receptor debe ser PUBLICO EN GENERAL (sin acento ni comillas)");
                }
            }

            ingresoDto = new IngresoDto();

            // refreshIngreso accepts only documents whose modalidad is this exact string.
            ingresoDto.setModalidad("CFDI 4.0");
            ingresoDto.setSucursalId(0);
            ingresoDto.setPersonaId(clienteId);
            ingresoDto.setDomicilioId(0);
            ingresoDto.setUso(uso);
            ingresoDto.setCategoria(category);
            ingresoDto.setStatus("Pendiente");
            // The expedition time is set ten minutes before now: a document opened at 12:00 gets
            // 11:50.
            ingresoDto.setFechaExpedicion(
                    LocalDateUtils.fromLocalDateTime(LocalDateTime.now().minusMinutes(10)));
            // The serie stays empty unless exactly one series exists; that one is set further
            // down.
            ingresoDto.setSerie("");
            ingresoDto.setFolio("");
            ingresoDto.setFormaPago(null);
            ingresoDto.setCondicionesPago(null);
            ingresoDto.setTipoComprobante(comprobante);
            ingresoDto.setExportacion(DescriptionCatalog.toKey(DispositionTypeCatalog.notApplicable));
            ingresoDto.setMetodoPago(null);
            ingresoDto.setCuentaPago(null);
            ingresoDto.setLugarExpedicion(facadeSupplier.get().getConfigText016());
            ingresoDto.setDescuento(null);
            ingresoDto.setMotivoDescuento("");
            // Default currency from config; openNewDocument replaces it for Global, traslado and
            // nomina.
            ingresoDto.setMoneda(facadeSupplier.get().getTrimmedText1004());
            ingresoDto.setTipoCambio(null);
            ingresoDto.setSubtotal(NumericUtils.ZERO);
            ingresoDto.setTotal(NumericUtils.ZERO);
            ingresoDto.setTotalLetra("");
            ingresoDto.setConfirmacion(null);
            ingresoDto.setImpuestos(null);
            // An xmlId of 0 marks the document as not stamped; refreshIngreso refuses documents
            // whose xmlId is above 0.
            ingresoDto.setXmlId(0);
            ingresoDto.setUuid(null);
            ingresoDto.setEnviado(null);
            ingresoDto.setFoliosCfdiId(0);
            ingresoDto.setCertificadoEmisor(null);
            ingresoDto.setDonatariaId(0);
            ingresoDto.setDonatariaObjetoSocialId(0);
            ingresoDto.setOrigenId(0);
            ingresoDto.setNominaId(0);

            ingresoDto.setContabilidad(null);
            ingresoDto.setStatusBanco(null);
            ingresoDto.setTipoDocumento(null);
            ingresoDto.setExtra(null);
            // A new carta porte gets an extra block: TransporteInternacional, RegistroIstmo and
            // EsLogisticaInversaRecoleccionDevolucion set to NO, zero distance, zero weight in
            // KGM, no cargo insurance, empty locations and goods, and the SCT permit type and
            // number from config, trimmed to null when blank. Versions 3.0 and 3.1 differ only in
            // the class and the map key; any other value throws.
            if ("Carta Porte".equals(category)) {

                if (cartaPorteVersion == 3.0) {
                    CartaPorte30Extra cartaPorteExtra = new CartaPorte30Extra();
                    cartaPorteExtra.setTransporteInternacional(ConstantsHolder.NO);
                    cartaPorteExtra.setTotalDistanciaEnKm(NumericUtils.ZERO);
                    cartaPorteExtra.setRegistroIstmo(ConstantsHolder.NO);
                    cartaPorteExtra.setTipoSeguroCarga("Sin Seguro");
                    cartaPorteExtra.setEsLogisticaInversaRecoleccionDevolucion(ConstantsHolder.NO);
                    cartaPorteExtra.setTotalPeso(NumericUtils.ZERO);
                    cartaPorteExtra.setTotalPesoUnidad("KGM");
                    cartaPorteExtra.setUbicaciones(new ArrayList<>());
                    cartaPorteExtra.setMercancias(new ArrayList<>());
                    cartaPorteExtra.setTipoPermisoSct(StringUtils.trimToNull(facadeSupplier.get().getConfigText298()));
                    cartaPorteExtra.setNumeroPermisoSct(StringUtils.trimToNull(facadeSupplier.get().getConfigText299()));
                    cartaPorteDto = new HashMap<>();
                    cartaPorteDto.put("cartaPorte30", cartaPorteExtra);
                } else if (cartaPorteVersion == 3.1) {
                    CartaPorte31Extra cartaPorteExtra = new CartaPorte31Extra();
                    cartaPorteExtra.setTransporteInternacional(ConstantsHolder.NO);
                    cartaPorteExtra.setTotalDistanciaEnKm(NumericUtils.ZERO);
                    cartaPorteExtra.setRegistroIstmo(ConstantsHolder.NO);
                    cartaPorteExtra.setTipoSeguroCarga("Sin Seguro");
                    cartaPorteExtra.setEsLogisticaInversaRecoleccionDevolucion(ConstantsHolder.NO);
                    cartaPorteExtra.setTotalPeso(NumericUtils.ZERO);
                    cartaPorteExtra.setTotalPesoUnidad("KGM");
                    cartaPorteExtra.setUbicaciones(new ArrayList<>());
                    cartaPorteExtra.setMercancias(new ArrayList<>());
                    cartaPorteExtra.setTipoPermisoSct(StringUtils.trimToNull(facadeSupplier.get().getConfigText298()));
                    cartaPorteExtra.setNumeroPermisoSct(StringUtils.trimToNull(facadeSupplier.get().getConfigText299()));
                    cartaPorteDto = new HashMap<>();
                    cartaPorteDto.put("cartaPorte31", cartaPorteExtra);
                }else{
                    throw new RuntimeException("La version del complemento carta porte no es soportada: " + cartaPorteVersion);
                }
            }else if("Nómina".equals(category)) {
                cartaPorteDto = new HashMap<>();
            }
        } else {
            draft = draftSupplier.get();
            ingresoDto = (IngresoDto) draft.get("ingreso");
            partidas = (List<PartidaIngresoDto>) draft.get("partidas");
            if("Carta Porte".equals(ingresoDto.getCategoria())){
                cartaPorteDto = new HashMap<>();
                if(draft.containsKey("cartaPorte30")) {
                    cartaPorteDto.put("cartaPorte30", draft.get("cartaPorte30"));
                }else if(draft.containsKey("cartaPorte31")) {
                    cartaPorteDto.put("cartaPorte31", draft.get("cartaPorte31"));
                }
            }else if("Nómina".equals(ingresoDto.getCategoria())){
                cartaPorteDto = new HashMap<>();
                cartaPorteDto.put("nomina", draft.get("nomina"));
                cartaPorteDto.put("percepciones", draft.get("percepciones"));
                cartaPorteDto.put("deducciones", draft.get("deducciones"));
                cartaPorteDto.put("incapacidades", draft.get("incapacidades"));
                cartaPorteDto.put("horasExtras", draft.get("horasExtras"));
                cartaPorteDto.put("metadatos", draft.get("metadatos"));
                cartaPorteDto.put("compensacion", draft.get("compensacion"));
            }
        }
        // Payment conditions stay empty for Global; every other category lists them by its own
        // name.
        List<String> condPagos = Collections.emptyList();

        List<String> series;
        // Global documents draw from the Factura series; every other category draws from the
        // series listed under its own name.
        if ("Global".equals(category)) {
            series = facadeSupplier.get().getCatalogService().listValoresRemoto(empresaIdSupplier.get(),"Factura");
        } else {
            series = facadeSupplier.get().getCatalogService().listValoresRemoto(empresaIdSupplier.get(),category);
            condPagos = facadeSupplier.get().getConfigService().listNombresCfdiRelacionado(category);
        }

        // No series aborts the flow. Exactly one series is preselected, for a clone too, replacing
        // the cloned serie; with more than one, the choice is left to the panel.
        if(series.size() == 0)
            throw new RuntimeException("No existen series disponibles para la categoria: " + category);
        if (series.size() == 1) {
            ingresoDto.setSerie(series.get(0));
        }

        // A single payment condition is preselected, both for new documents and for clones.
        if (condPagos.size() == 1) {
            ingresoDto.setCondicionesPago(condPagos.get(0));
        }

        if("Donativo".equals(category)) {
            // cargar donatoria activa
            DonatariaDto donatariaDto = facadeSupplier.get().getConfigService().findDonataria();
            // Donations need the active donee record; its id goes on the DTO, and for a clone it
            // replaces the stored one.
            if(donatariaDto== null){
                throw new RuntimeException("No existe el registro activo de donativos");
            }
            ingresoDto.setDonatariaId(donatariaDto.getId());

        }

        // This map is the contract read back in openNewDocument; every key is always present, even
        // when its value is null.
        Map<String, Object> map = new HashMap<>();
        map.put("ingreso", ingresoDto);
        map.put("partidas", partidas);
        map.put("otros", cartaPorteDto);
        map.put("series", series);
        map.put("condiciones", condPagos);
        map.put("impuestos", impuestos);
        map.put("clientes", clientes);
        return map;
    }

    /**
     * Clones an existing document. The category is mapped to a key and an Agregar title, the key
     * is checked with existePorClave, and the document reopens through openNewDocument with clone
     * set, where the draft comes from draftSupplier rather than from this argument. The key only
     * feeds the check; the type passed on is the argument's own tipoComprobante. Example: a
     * Factura gets key __0200__ and the title Agregar Factura 4.0. An unknown category throws.
     */
    @Override
    public void fillIngreso(IngresoDto ingreso) {
        String comprobante = ingreso.getTipoComprobante();
        String formTitle = null;
        double cartaPorteVersion = 0.0;
        if ("Factura".equals(ingreso.getCategoria())) {
            comprobante = "__0200__";
            formTitle = "Agregar Factura";
        } else if ("Global".equals(ingreso.getCategoria())) {
            comprobante = "__0200__";
            formTitle = "Agregar Factura Global";
        } else if ("Honorarios".equals(ingreso.getCategoria())) {
            comprobante = "__0201__";
            formTitle = "Agregar Recibo de Honorarios";
        } else if ("Arrendamiento".equals(ingreso.getCategoria())) {
            comprobante = "__0202__";
            formTitle = "Agregar Recibo de Arrendamiento";
        } else if ("Nota de Crédito".equals(ingreso.getCategoria())) {
            comprobante = "__0203__";
            formTitle = "Agregar Nota de Crédito";
        } else if ("Donativo".equals(ingreso.getCategoria())) {
            comprobante = "__0204__";
            formTitle = "Agregar Recibo de Donativo";
        } else if ("Escuelas".equals(ingreso.getCategoria())) {
            comprobante = "__0205__";
            formTitle = "Agregar Recibo de Escuelas";
        }else if ("Traslado".equals(ingreso.getCategoria())) {
            comprobante = "__0209__";
            formTitle = "Agregar Traslado";
        }else if ("Carta Porte".equals(ingreso.getCategoria())) {
            comprobante = "__0207__";
            // The version comes from which key the extra JSON holds, checked 3.0 first; a carta
            // porte with neither key throws. buildDraft's clone path reads the version key from
            // the draft, not from this value.
            JSONObject jsonObject = VentaJsonUtils.parseJsonOrEmpty(ingreso.getExtra());
            if(jsonObject.has("cartaPorte30")){
                cartaPorteVersion = 3.0;
                formTitle = "Agregar Carta Porte 3.0 (Traslado)";
                if ("ingreso".equals(ingreso.getTipoComprobante())) {
                    formTitle = "Agregar Carta Porte 3.0 (Ingreso)";
                }
            }else if(jsonObject.has("cartaPorte31")){
                cartaPorteVersion = 3.1;
                formTitle = "Agregar Carta Porte 3.1 (Traslado)";
                if ("ingreso".equals(ingreso.getTipoComprobante())) {
                    formTitle = "Agregar Carta Porte 3.1 (Ingreso)";
                }
            }else{
                throw new RuntimeException("Esta versión de carta porte no se puede clonar");
            }
        } else if ("Nómina".equals(ingreso.getCategoria())) {
            comprobante = "__0206__";
            formTitle = "Agregar Recibo de Nómina";
        } else {
            throw new RuntimeException("Categoria inválida");
        }

        // Throws when generation for the category is not enabled, before any dialog or panel
        // opens.
        if (!facadeSupplier.get().getConfigService().existePorClave(comprobante)) {
            throw new RuntimeException("No tiene habilitada la generación de " + ingreso.getCategoria());
        }
        this.openNewDocument(true,
                formTitle + " 4.0",
                ingreso.getCategoria(),
                ingreso.getTipoComprobante(), cartaPorteVersion);
    }

    /**
     * Opens a stored document for editing; only CFDI 4.0 documents with no stamped XML are
     * accepted. Unlike the creation flow, it loads the lines, related CFDIs and category data from
     * the services and passes them in an args map in place of otros. No client dialog is shown.
     * The panel works on the DtoCopier copy, while onEdited receives the id of the argument.
     */
    @Override
    public void refreshIngreso(IngresoDto ingreso) {
        if (!"CFDI 4.0".equals(ingreso.getModalidad())) {
            throw new RuntimeException("La versión del comprobante debe ser 4.0");
        }
        if (ingreso.getXmlId() > 0) {
            throw new RuntimeException("No puede editar el comprobante por que ya fue timbrado");
        }
        IngresoDto ingresoDto = DtoCopier.copyIngreso(ingreso);
        List<PartidaIngresoDto> partidas = facadeSupplier.get().getConfigService().findPartidasIngreso(ingresoDto.getId());
        // Lines with a third party are fetched again through findPartidasIngresoPaginadas. The RFC and name from
        // that query replace those from findPartidasIngreso. Collectors.toMap throws
        // IllegalStateException if the same id comes back twice.
        List<Integer> partidasIdsTerceros =
                partidas.stream().filter(p -> p.getTerceroId() > 0).map(PartidaIngresoDto::getId).collect(Collectors.toList());
        if (partidasIdsTerceros.size() > 0) {
            Filters filters = Filters.on().in("e.id", partidasIdsTerceros);
            List<PartidaIngresoDto> partidasObtenidas =
                    facadeSupplier.get().getConfigService()
                            .findPartidasIngresoPaginadas(filters.get(), null, -1, -1);
            Map<Integer, PartidaIngresoDto> map = partidasObtenidas.stream()
                    .collect(Collectors.toMap(PartidaIngresoDto::getId, Function.identity()));
            partidas.stream().filter(p -> p.getTerceroId() > 0).forEach(pDb -> {
                PartidaIngresoDto partidaIngresoDto = map.get(pDb.getId());
                pDb.setTerceroRfc(partidaIngresoDto.getTerceroRfc());
                pDb.setTerceroNombre(partidaIngresoDto.getTerceroNombre());
            });
        }
        // Series and payment conditions follow the same rule as in buildDraft, but here an empty
        // series list does not throw and nothing is preselected.
        List<String> series;
        List<String> condPago = Collections.emptyList();
        if ("Global".equals(ingresoDto.getCategoria())) {
            series = facadeSupplier.get().getCatalogService().listValoresRemoto(empresaIdSupplier.get(),"Factura");
        } else {
            series = facadeSupplier.get().getCatalogService().listValoresRemoto(empresaIdSupplier.get(),ingresoDto.getCategoria());
            condPago = facadeSupplier.get().getConfigService().listNombresCfdiRelacionado(ingresoDto.getCategoria());
        }
        // Related CFDIs go into args under relaciones for every category.
        List relaciones =
                facadeSupplier.get().getConfigService().findCfdisRelacionados(ingresoDto.getId());
        List<ImpuestoDto> impuestos = Collections.emptyList();
        if("ingreso".equals(ingresoDto.getTipoComprobante()) || "egreso".equals(ingresoDto.getTipoComprobante())){
            impuestos = taxesByCategory.apply(ingresoDto.getCategoria());
        }
        // Edit titles start with Modificar and end with the serie and folio; an unknown category
        // throws before any further lists are loaded.
        String formTitle = null;
        if ("Factura".equals(ingresoDto.getCategoria())) {
            formTitle = "Modificar Factura, Folio ";
        } else if ("Global".equals(ingresoDto.getCategoria())) {
            formTitle = "Modificar Factura Global, Folio ";
        } else if ("Honorarios".equals(ingresoDto.getCategoria())) {
            formTitle = "Modificar Recibo de Honorarios, Folio ";
        } else if ("Arrendamiento".equals(ingresoDto.getCategoria())) {
            formTitle = "Modificar Recibo de Arrendamiento, Folio ";
        } else if ("Nota de Crédito".equals(ingresoDto.getCategoria())) {
            formTitle = "Modificar Nota de Crédito, Folio ";
        } else if ("Donativo".equals(ingresoDto.getCategoria())) {
            formTitle = "Modificar Recibo de Donativo, Folio ";
        } else if ("Escuelas".equals(ingresoDto.getCategoria())) {
            formTitle = "Modificar Recibo de Escuelas, Folio ";
        }else if ("Traslado".equals(ingresoDto.getCategoria())) {
            formTitle = "Modificar Traslado, Folio ";
        }else if ("Carta Porte".equals(ingresoDto.getCategoria())) {
            formTitle = "Modificar Carta Porte (Traslado), Folio ";
            if ("ingreso".equals(ingresoDto.getTipoComprobante())) {
                formTitle = "Modificar Carta Porte (Ingreso), Folio ";
            }
        } else if ("Nómina".equals(ingresoDto.getCategoria())) {
            formTitle = "Modificar Recibo de Nómina 1.2, Folio ";
        } else {
            throw new RuntimeException("No se reconoce la categoria: " + ingresoDto.getCategoria());
        }
        // A null serie or folio counts as empty: serie A with folio 15 gives Modificar Factura,
        // Folio A15.
        String title = formTitle + StringUtils.trimToEmpty(ingresoDto.getSerie());
        title += StringUtils.trimToEmpty(ingresoDto.getFolio());
        List<PersonaDto> clientes;
        // Clients depend on the type here, not the category: nomina gets the employee personas,
        // and every other type gets all client personas. Unlike buildDraft, no Global or
        // issuer-only filter applies.
        if(!"nomina".equals(ingresoDto.getTipoComprobante()))
            clientes = facadeSupplier.get().getConfigService().findPersonas(
                    CollectionUtils.toList(FilterFactory.eq("e.cliente", true)),
                    CollectionUtils.toList(Order.asc("e.nombre")),-1,-1);
        else
            clientes = facadeSupplier.get().getConfigService()
                    .findPersonas(CollectionUtils.toList(
                            FilterFactory.notNull("empl.id")),
                            CollectionUtils.toList(Order.asc("e.nombre"))
                            ,-1,-1);

        // Agents load for every type except nomina when enabled, Global and Traslado included,
        // though only IngresoPanel receives them.
        List<AgenteVentasDto> clientesGlobal = null;
        if(!"nomina".equals(ingresoDto.getTipoComprobante())) {
            if(agentesEnabledSupplier.get()) {
                clientesGlobal = facadeSupplier.get().getConfigService().findAgentesVentas(
                        null,
                        CollectionUtils.toList(Order.asc("e.nombre")),
                        -1, -1);
            }
        }

        Map<String, Object> args = new HashMap<>();
        List ordenes = null;

        args.put("relaciones", relaciones);
        // Branches load only when the type is not pago and the category is one of the five listed.
        // Traslado is not among them here, unlike openNewDocument, and an empty result is passed
        // on as is rather than turned into null.
        if (!"pago".equals(ingresoDto.getTipoComprobante())) {
            if ("Factura".equals(ingresoDto.getCategoria())
                    || "Global".equals(ingresoDto.getCategoria())
                    || "Donativo".equals(ingresoDto.getCategoria())
                    || "Escuelas".equals(ingresoDto.getCategoria())
                    || "Carta Porte".equals(ingresoDto.getCategoria())) {
                ordenes = facadeSupplier.get().getConfigService().findSucursales(
                        null,
                        CollectionUtils.toList(Order.asc("e.id")),
                        -1, -1);
            }
        }

        IngresoPanel panel;
        // Same panel choice as openNewDocument, with args in place of the otros map.
        if("Arrendamiento".equals(ingresoDto.getCategoria())){
            List domicilios = facadeSupplier.get().getConfigService().findInmuebles(
                    null,
                    CollectionUtils.toList(Order.asc("e.domicilio")),
                    -1,-1);
            panel =
                    new RentalItemsPanel(
                            parentWindow,
                            facadeSupplier.get(), ingresoDto, partidas, args,
                            clientes,
                            impuestos,
                            series,condPago,
                            domicilios);
        }else if("Donativo".equals(ingresoDto.getCategoria())){
            List<DonatariaObjetoSocialDto> donatariaDtos = facadeSupplier.get().getConfigService().listDonatariasObjetoSocial();
            panel =
                    new DonationEditor(
                            parentWindow,
                            facadeSupplier.get(), ingresoDto, partidas, args, ordenes,
                            clientes,
                            impuestos,
                            series, condPago, donatariaDtos
                    );
        }else if("Escuelas".equals(ingresoDto.getCategoria())) {
            List escuelas = facadeSupplier.get().getConfigService().findRvoes(
                    CollectionUtils.toList(FilterFactory.eq("e.deshabilitado", Boolean.FALSE))
                    ,
                    CollectionUtils.toList(Order.asc("e.clave"))
                    ,
                    -1, -1);

            // Missing ieduDto records are loaded, but every id stays as stored, unlike the
            // creation path in openNewDocument.
            for (PartidaIngresoDto partidaIngresoDto : partidas) {
                if (partidaIngresoDto.getIeduId() > 0 && partidaIngresoDto.getIeduDto() == null) {
                    partidaIngresoDto.setIeduDto(facadeSupplier.get().getConfigService().findIedu(partidaIngresoDto.getIeduId()));
                }
            }

            panel =
                    new SchoolReceiptEditor(
                            parentWindow,
                            facadeSupplier.get(), ingresoDto, partidas, args, ordenes,
                            clientes,
                            impuestos,
                            series, condPago, escuelas
                    );
        }else if("Carta Porte".equals(ingresoDto.getCategoria())) {
            // Only a cartaPorte31 block can be edited. It is read from the extra JSON into a
            // CartaPorte31Extra with the facade's ObjectMapper and put in args; a 3.0 block, or no
            // block, throws.
            JSONObject jsonObject = VentaJsonUtils.parseJsonOrEmpty(ingresoDto.getExtra());
            if(jsonObject.has("cartaPorte31")) {
                args.put("cartaPorte31",
                        VentaJsonUtils.readJsonAs(facadeSupplier.get().getObjectMapper(),
                                jsonObject.getJSONObject("cartaPorte31"), CartaPorte31Extra.class));
                if("ingreso".equals(ingresoDto.getTipoComprobante())) {
                    panel =
                            new CartaPorteIngresoPanel(
                                    parentWindow,
                                    facadeSupplier.get(),
                                    ingresoDto, partidas, args, ordenes,
                                    clientes,
                                    impuestos,
                                    series);
                }else{
                    panel =
                            new PolizaListPanel(
                                    parentWindow,
                                    facadeSupplier.get(),
                                    ingresoDto, partidas, args, ordenes,
                                    clientes,
                                    series);
                }
            }else{
                throw new RuntimeException("La versión de la carta porte ya no es soportada");
            }

        }else if("Nómina".equals(ingresoDto.getCategoria())) {
            // Loads the payroll record by nominaId and its six related sets by that record's id,
            // then stores all seven under the keys that buildDraft's clone path copies from a
            // draft.
            NominaDto nominaDto = facadeSupplier.get().getExtraService().findById(
                    NominaDto.class,
                    ingresoDto.getNominaId()
            );
            List percepciones = facadeSupplier.get().getConfigService().listPercepciones(nominaDto.getId());
            List deducciones = facadeSupplier.get().getConfigService().listDeducciones(nominaDto.getId());
            List incapacidades = facadeSupplier.get().getConfigService().listIncapacidades(nominaDto.getId());
            List horasExtras = facadeSupplier.get().getConfigService().listHorasExtra(nominaDto.getId());
            Map metadatos = facadeSupplier.get().getConfigService().mapaClaveValorNomina(nominaDto.getId());
            CompensacionNominaDto compensacion = facadeSupplier.get().getConfigService().findCompensacionNomina(nominaDto.getId());
            args.put("nomina", nominaDto);
            args.put("percepciones", percepciones);
            args.put("deducciones", deducciones);
            args.put("incapacidades", incapacidades);
            args.put("horasExtras", horasExtras);
            args.put("metadatos", metadatos);
            args.put("compensacion", compensacion);
            panel =
                    new NominaPanel(
                            parentWindow,
                            facadeSupplier.get(), ingresoDto, partidas, args,
                            clientes,
                            series);
        }else {
            // Global gets its own panel; all other categories, Factura, Honorarios, Nota de
            // Crédito and Traslado among them, get IngresoPanel with agents and payment
            // conditions.
            if ("Global".equals(ingresoDto.getCategoria())) {
                panel =
                        new GlobalIngresoPanel(
                                parentWindow,
                                facadeSupplier.get(), ingresoDto, partidas, args, ordenes,
                                clientes,
                                impuestos,
                                series);
            } else {
                panel =
                        new IngresoPanel(
                                parentWindow,
                                facadeSupplier.get(), ingresoDto, partidas, args, ordenes,
                                clientes,
                                clientesGlobal,
                                clientes,
                                impuestos,
                                series, condPago);
            }
        }

        panel.setTitle("Comprobante Emitido v4.0");
        panel.setFormTitle(title);
        panel.setFormDescription("Rellene la información requerida");
        // On success the id reported is the original argument's, not the copy's.
        if(panel.initialize()){
            onEdited.accept(ingreso.getId());
        }
    }
    
}
