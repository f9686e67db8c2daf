/*
 * Lets the user pick a persona from a list narrowed by a search field, and optionally create, edit
 * or import one from a PDF before accepting. The full persona list lives in an EventList; a
 * FilterList over it, driven by the search text, is what the JList displays, so list indices
 * always refer to the filtered view. Create, edit and import all reuse one lazily built
 * ClientSupplierDialog and add or update entries in the shared list so they show at once. An
 * import can set selectedPersona directly and confirm, and getSelectedPersona prefers that value
 * over the list selection; showDialog clears it on every opening.
 */
package com.belnovio.cofac.Con.dialogs;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.filter.StringTextFilterator;
import ca.odell.glazedlists.swing.EventListModel;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.aux.catalog.CountryCodes2;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoPostalSatDto;
import com.belnovio.cofac.dto.global.cfdi.ColoniaSatDto;
import com.belnovio.cofac.dto.global.cfdi.MunicipioSatDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.Catalogos.ClientSupplierDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util.PdfQrReader;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.NamedObjectFactory;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PersonaSelectDialog
  extends FormDialog
{
  private DataAccess catalogService;
  private CatalogoDao personaService;
  private RecordService rfcRegistry;
  private JTextField searchField;
  JList personaList;
  /**
   * Unfiltered source of NamedObject wrappers around PersonaDto; additions here propagate to
   * filteredPersonas and the JList.
   */
  private EventList personas;
  /**
   * Live view of personas restricted by the search field's matcher; it backs the JList model, so
   * its indices match the list's.
   */
  private FilterList filteredPersonas;
  private boolean allowCreate;
  /**
   * Built on first use by whichever of importFromSat, addNewCustomer or editCustomer runs first,
   * then reused; checkRfc also cancels it.
   */
  ClientSupplierDialog clientForm;
  
  public PersonaSelectDialog(Window parent, DataAccess catalogService, CatalogoDao personaService, RecordService rfcRegistry, List<PersonaDto> personas, boolean allowCreate)
  {
    super(parent);
    this.catalogService = catalogService;
    this.personaService = personaService;
    this.rfcRegistry = rfcRegistry;
    // Each PersonaDto is wrapped in a NamedObject so the list and filter work on its display name
    // while getObject still yields the DTO.
    this.personas = GlazedLists.eventList(NamedObjectFactory.personaNamedObjects(personas));
    this.filteredPersonas = new FilterList(this.personas);
    this.allowCreate = allowCreate;
    setResizable(false);
  }
  
  /**
   * Unwraps every persona, ignoring the current filter, including those added during this dialog's
   * lifetime.
   */
  public List<PersonaDto> getAllPersonas()
  {
    List<PersonaDto> lis = new ArrayList();
    for (Iterator localIterator = this.personas.iterator(); localIterator.hasNext();)
    {
      NamedObject obj = (NamedObject)localIterator.next();
      lis.add((PersonaDto)obj.getObject());
    }
    return lis;
  }
  
  @Override
  protected JComponent createContent()
  {
    JComponent sf = createSearchField();
    JComponent sl = createPersonaList();
    // Three fixed-width columns: the search field takes 500 pixels and the two buttons 80 each;
    // the list and the accept/cancel panel span all three.
    JPanel panel = new JPanel(new MigLayout("insets 10", "[500!][80!][80!]", ""));
    // The add-client button is placed on its own row above the search line, only when the dialog
    // was built with allowCreate.
    if (this.allowCreate)
    {
      JButton btn = GuiUtils.createButton(new AddClientAction(this));
      panel.add(btn, "span, al l, wrap 15");
    }
    panel.add(sf, "growx");
    
    JButton agregar = GuiUtils.createButton(new AddAction(this));
    JButton mod = GuiUtils.createButton(new EditAction(this));
    
    panel.add(agregar, "growx");
    panel.add(mod, "growx, wrap");
    
    panel.add(sl, "span, height 300!, grow, wrap");
    
    panel.add(createAcceptCancelPanel(), "span, c");
    return panel;
  }
  
  @Override
  public boolean showDialog()
  {
    buildLayout();
    // Clearing the text also clears the filter, so every opening starts with the full list.
    this.searchField.setText(null);
    this.searchField.requestFocus();
    // Drops any persona chosen by a previous import so getSelectedPersona falls back to the list
    // selection.
    this.selectedPersona = null;
    return super.showDialog();
  }
  
  @Override
  protected Action getAcceptAction()
  {
    return new SelectionEnabledAction(this);
  }
  
  private JComponent createSearchField()
  {
    this.searchField = new JTextField();
    // The matcher editor re-filters filteredPersonas as the text changes, matching the typed text
    // against each entry's string form.
    this.filteredPersonas.setMatcherEditor(new TextComponentMatcherEditor(this.searchField, new StringTextFilterator()));
    
    JComponent source = this.searchField;
    // Down and a released Enter get key bindings here, keyed "transfer_focus" and "aceptar", so
    // the list can be reached or the dialog accepted from the keyboard.
    GuiUtils.registerFocusAction("pressed DOWN", source, new FocusKeyAction(this, "transfer_focus"));
    GuiUtils.registerFocusAction("released ENTER", source, new KeyBindingAction(this, "aceptar"));
    
    return this.searchField;
  }
  
  private JComponent createPersonaList()
  {
    this.personaList = new JList();
    // The model is wired to the filtered view, not the full list, which is why selected indices
    // are looked up in filteredPersonas.
    this.personaList.setModel(new EventListModel(this.filteredPersonas));
    this.personaList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    this.personaList.addMouseListener(new DoubleClickOpener(this));
    JComponent source = this.personaList;
    GuiUtils.registerFocusAction("released ENTER", source, new ActionKeyBinding(this, "aceptar"));
    
    JScrollPane scrollPane = new JScrollPane(this.personaList);
    return scrollPane;
  }
  
  /**
   * Set by importFromSat just before confirm(); null otherwise.
   */
  PersonaDto selectedPersona;
  
  public PersonaDto getSelectedPersona()
  {
    // Without an imported persona this reads the row selected in the filtered list, so a row must
    // be selected; index -1 has no entry.
    return this.selectedPersona != null ? this.selectedPersona : (PersonaDto)((NamedObject)this.filteredPersonas.get(this.personaList.getSelectedIndex())).getObject();
  }
  
  /**
   * Looks up the typed RFC among stored personas; an unknown RFC passes without any message.
   */
  final void checkRfc(JTextField field, String rfc)
  {
    Filter filter = FilterFactory.eq("e.rfc", rfc);
    PersonaDto dto = this.personaService.findPersona(CollectionUtils.toList(new Filter[] { filter }));
    if (dto != null) {
      // An RFC already used by a client is rejected and the field is emptied so another can be
      // typed.
      if (dto.isCliente())
      {
        JOptionPane.showMessageDialog(this, "El RFC ya existe como cliente", "Mensaje", JOptionPane.ERROR_MESSAGE);
        field.setText(null);
      }
      else
      {
        // For a supplier or employee with this RFC the user may reuse that record: on OK it is
        // added to the list and the client form is cancelled, otherwise the field is emptied.
        int opcion = JOptionPane.showConfirmDialog(this, "El RFC '" + rfc + "' que está registrando como cliente ya existe como proveedor o empleado, si acepta se reutilizará si no capture otro RFC", "Nuevo Cliente Existe Como Proveedor o Empleado", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
        if (opcion == JOptionPane.OK_OPTION)
        {
          this.rfcRegistry.findPersonaByRfc(rfc);
          
          this.personas.add(com.belnovio.cofac.util2.NamedObjectFactory.personaNamedObject(dto));
          this.clientForm.clickCancel();
        }
        else
        {
          field.setText(null);
        }
      }
    }
  }
  
  private void bindCheckRfcKey(JTextField field)
  {
    KeyStroke keyEnter = KeyStroke.getKeyStroke("pressed ENTER");
    // Binding in the WHEN_FOCUSED map means Enter runs the RFC check only while this field has
    // focus.
    field.getInputMap(JComponent.WHEN_FOCUSED).put(keyEnter, "checkRfc");
    field.getActionMap().put("checkRfc", new ValidatedTextAction(this));
  }
  
  /**
   * Reads the QR code of a chosen PDF, loads the linked page and takes the
   * persona's identification, address and tax regimes from it to add or update the client.
   */
  final void importFromSat()
  {
    // Cancelling the file chooser leaves the dialog unchanged.
    File selectedFile = FileChooserHelper.choosePdf(this);
    if (selectedFile == null) {
      return;
    }
    Document doc;
    try
    {
      String url = PdfQrReader.findQrCode(selectedFile);
      System.out.println(url);
      URL imputsGenerationURL = new URL(url);
      
      // Jsoup fetches and parses the page with a 10000 ms timeout; any I/O or URL failure surfaces
      // as a RuntimeException.
      doc = Jsoup.parse(imputsGenerationURL, 10000);
    }
    catch (MalformedURLException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (IOException ex)
    {
      throw new RuntimeException(ex);
    }
    // The page must hold a #ubicacionForm whose ul elements are read by position: 0 holds the RFC,
    // 1 identification, 2 location, 3 tax characteristics.
    Element form = doc.selectFirst("#ubicacionForm");
    if (form == null) {
      throw new RuntimeException("La consulta no arrojó el formulario de información");
    }
    Elements div = form.select("ul");
    if (div == null) {
      throw new RuntimeException("No se encontraron las listas de información");
    }
    Element divRfc = div.get(0);
    if (divRfc == null) {
      throw new RuntimeException("El formulario no contiene el elemento para el RFC");
    }
    // Each section links to its data table through the id of its first div plus "_data"
    BiFunction<Element, String, Element> getTable = (section, title) -> {
      if (section == null) {
        throw new RuntimeException(String.format("No se encontró la sección '%s'", new Object[] { title }));
      }
      // A section with no div yields an empty id, so the table searched for is the element with id
      // "_data".
      String divName = Optional.ofNullable(section.selectFirst("div")).map(d -> d.id()).orElse("");
      Element table = doc.getElementById(divName + "_data");
      if (table == null) {
        throw new RuntimeException(String.format("No se encontró la tabla '%s'", new Object[] { title }));
      }
      return table;
    };
    Element personaTabla = getTable.apply(div.get(1), "Datos de Identificación");
    Element locationTabla = getTable.apply(div.get(2), "Datos de Ubicación");
    Element taxTabla = getTable.apply(div.get(3), "Caracteristicas Fiscales");
    
    // The RFC comes from the text of the first li; RfcValidator.extractRfc must find one in it or
    // the import stops.
    String rfcTxt = Optional.ofNullable(divRfc.select("li").first()).map(e -> e.text()).orElse("");
    String rfc = com.belnovio.cofac.util2.RfcValidator.extractRfc(rfcTxt);
    if (rfc == null) {
      throw new RuntimeException("No se logró obtener el RFC del texto: " + rfcTxt);
    }
    String nombre = "";
    String curp = "";
    if (rfc.length() == 12)
    {
      // 12-character RFC: the name comes as a single value in the first row
      nombre = Optional.ofNullable(personaTabla.selectFirst("tr")).map(tr -> tr.selectFirst("td:nth-child(2)")).map(n -> n.text()).orElse("");
    }
    else
    {
      // Other RFC lengths read labelled rows; the first label match wins, checked in the order
      // curp, nombre, paterno, materno.
      Elements personaCampos = personaTabla.select("tr");
      String pname = null;
      String sname = null;
      String mname = null;
      for (int i = 0; i < personaCampos.size(); i++)
      {
        Elements tds = personaCampos.get(i).select("td");
        String label = Optional.ofNullable(tds.get(0)).map(td -> td.selectFirst("span")).map(span -> span.text().trim()).orElse("");
        if (StringUtils.containsIgnoreCase(label, "curp")) {
          curp = tds.get(1).text().trim();
        } else if (StringUtils.containsIgnoreCase(label, "nombre")) {
          pname = tds.get(1).text().trim();
        } else if (StringUtils.containsIgnoreCase(label, "paterno")) {
          sname = tds.get(1).text().trim();
        } else if (StringUtils.containsIgnoreCase(label, "materno")) {
          mname = tds.get(1).text().trim();
        }
      }
      // Surnames are appended only when found, e.g. nombre "Ana", paterno "Ruiz", no materno gives
      // "Ana Ruiz".
      StringBuilder sb = new StringBuilder(pname);
      if (sname != null)
      {
        sb.append(" ");
        sb.append(sname);
      }
      if (mname != null)
      {
        sb.append(" ");
        sb.append(mname);
      }
      nombre = sb.toString();
    }
    Elements locationCampos = locationTabla.select("tr");
    
    String pais = null; String estado = null; String codigoPostal = null; String ciudad = null; String calle = null; String noext = null; String noint = null; String localidad = null; String email = null; NamedDescription state = null;
    // Variables receive rows by label, first match wins: pais takes "entidad", estado "municipio",
    // codigoPostal "colonia", ciudad "tipo", calle "nombre", noext "exterior", noint "interior",
    // localidad "cp", email "correo"; they are stored below as state, municipality, neighbourhood,
    // street type, street, numbers and postal code.
    for (int i = 0; i < locationCampos.size(); i++)
    {
      Elements tds = locationCampos.get(i).select("td");
      String label = Optional.ofNullable(tds.get(0)).map(td -> td.selectFirst("span")).map(span -> span.text().trim()).orElse("");
      if (StringUtils.containsIgnoreCase(label, "entidad")) {
        pais = tds.get(1).text().trim();
      } else if (StringUtils.containsIgnoreCase(label, "municipio")) {
        estado = tds.get(1).text().trim();
      } else if (StringUtils.containsIgnoreCase(label, "colonia")) {
        codigoPostal = tds.get(1).text().trim();
      } else if (StringUtils.containsIgnoreCase(label, "tipo")) {
        ciudad = tds.get(1).text().trim();
      } else if (StringUtils.containsIgnoreCase(label, "nombre")) {
        calle = tds.get(1).text().trim();
      } else if (StringUtils.containsIgnoreCase(label, "exterior")) {
        noext = tds.get(1).text().trim();
      } else if (StringUtils.containsIgnoreCase(label, "interior")) {
        noint = tds.get(1).text().trim();
      } else if (StringUtils.containsIgnoreCase(label, "cp")) {
        localidad = tds.get(1).text().trim();
      } else if (StringUtils.containsIgnoreCase(label, "correo")) {
        email = tds.get(1).text().trim();
      }
    }
    // An entity reading exactly México, with or without accent, is matched below under the name
    // "Estado de México".
    if (("MEXICO".equalsIgnoreCase(pais)) || ("MÉXICO".equalsIgnoreCase(pais))) {
      pais = "Estado de México";
    }
    String stateStrip = StringUtils.stripAccents(pais);
    // Accents are stripped on both sides and the longest catalog description contained in the
    // entity text wins, e.g. if both "Mexico" and "Estado de Mexico" were contained, the longer
    // one is kept; a null entity matches nothing.
    for (NamedDescription candidate : GeographyCatalog.mexicanStatesDifCatalog().getEntries())
    {
      String descStrip = StringUtils.stripAccents(candidate.getDescription());
      if (StringUtils.containsIgnoreCase(stateStrip, descStrip) && (state == null || descStrip.length() > StringUtils.stripAccents(state.getDescription()).length()))
      {
        state = candidate;
      }
    }
    // With no state match every address part stays as the raw page text and the postal code goes
    // unchecked.
    if (state != null)
    {
      pais = DescriptionCatalog.toKey(state);
      // The postal code must exist in the catalog and belong to the matched state, otherwise the
      // import stops with a message.
      CodigoPostalSatDto codigoPostalSatDto = this.catalogService.findCodigoPostal(com.belnovio.cofac.util2.FilterBuilders.eq("e.codigo", localidad));
      if (codigoPostalSatDto == null) {
        throw new RuntimeException(String.format("El código postal %s no fue encontrado en el catálogo de códigos postales, debe actualizarlo primero", new Object[] { localidad }));
      }
      if (!state.getName().equals(codigoPostalSatDto.getClaveEstado())) {
        throw new RuntimeException(String.format("El código postal %s no corresponde al estado %s", new Object[] { localidad, state.getName() }));
      }
      // Municipalities of the state are compared ignoring case against their accent-stripped
      // descriptions; a match becomes "clave/descripcion", otherwise the page text is kept.
      Iterator<MunicipioSatDto> sendTargetRatesMessage = this.catalogService.findMunicipios(CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.estado", state.getName()) }), CollectionUtils.toList(new Order[] { Order.asc("e.descripcion") }), -1, -1).iterator();
      while (sendTargetRatesMessage.hasNext())
      {
        MunicipioSatDto dto = sendTargetRatesMessage.next();
        if (StringUtils.equalsIgnoreCase(estado, StringUtils.stripAccents(dto.getDescripcion())))
        {
          estado = String.format("%s/%s", new Object[] { dto.getClave(), dto.getDescripcion() });
          break;
        }
      }
      // Same lookup for the neighbourhood, limited to colonies of the confirmed postal code and
      // stored as "clave/nombre".
      Iterator<ColoniaSatDto> iter = this.catalogService.findColonias(CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.codigopostal", codigoPostalSatDto.getCodigo()) }), CollectionUtils.toList(new Order[] { Order.asc("e.nombre") }), -1, -1).iterator();
      while (iter.hasNext())
      {
        ColoniaSatDto dto = iter.next();
        if (StringUtils.equalsIgnoreCase(codigoPostal, StringUtils.stripAccents(dto.getNombre())))
        {
          codigoPostal = String.format("%s/%s", new Object[] { dto.getClave(), dto.getNombre() });
          break;
        }
      }
    }
    // A street type other than "calle" is prefixed to the street name, e.g. "AVENIDA" and
    // "REFORMA" give "AVENIDA REFORMA".
    if (!StringUtils.equalsIgnoreCase("calle", ciudad)) {
      calle = String.format("%s %s", new Object[] { ciudad, calle });
    }
    DomicilioFiscalDto domicilioFiscalDto = new DomicilioFiscalDto();
    // The country is always Mexico and this address is marked as the default one.
    domicilioFiscalDto.setPais(DescriptionCatalog.toKey(CountryCodes2.mexico));
    domicilioFiscalDto.setEstado(pais);
    domicilioFiscalDto.setCodigoPostal(localidad);
    domicilioFiscalDto.setMunicipio(estado);
    domicilioFiscalDto.setColonia(codigoPostal);
    domicilioFiscalDto.setCalle(calle);
    domicilioFiscalDto.setExterior(noext);
    domicilioFiscalDto.setInterior(noint);
    domicilioFiscalDto.setPredeterminado(true);
    List<String> regimenesFiscales = new ArrayList();
    Elements taxeCampos = taxTabla.select("tr");
    for (int i = 0; i < taxeCampos.size(); i++)
    {
      Elements tds = taxeCampos.get(i).select("td");
      String label = Optional.ofNullable(tds.get(0)).map(td -> td.selectFirst("span")).map(span -> StringUtils.stripAccents(span.text())).orElse("");
      // Labels are accent-stripped before matching "regimen"; regimes whose description is not
      // found in TaxRegimeCatalog are dropped.
      if (StringUtils.containsIgnoreCase(label, "regimen"))
      {
        NamedDescription regimen = TaxRegimeCatalog.findByDescription(tds.get(1).text());
        if (regimen != null) {
          regimenesFiscales.add(DescriptionCatalog.toKey(regimen));
        }
      }
    }
    // The RFC decides between creating a new client and updating an existing persona.
    Filters filters = Filters.on().eq("rfc", rfc);
    PersonaDto dto = this.personaService.findPersona(filters.get());
    
    boolean regresar = false;
    
    List<DomicilioFiscalDto> domicilios = new ArrayList();
    // A new persona always needs the form, since regresar is set; it starts as a client only, with
    // the page email for both sales and payment mail and general expenses as default use.
    if (dto == null)
    {
      dto = new PersonaDto();
      dto.setNombre(nombre);
      dto.setRfc(rfc);
      dto.setCurp(curp);
      dto.setCliente(true);
      // numeroCliente ends up as the empty string, set after the null assignment.
      dto.setNumeroCliente(null);
      dto.setRegimenesFiscales(regimenesFiscales.stream().collect(Collectors.joining("|")));
      dto.setNumeroCliente("");
      dto.setUsoPredeterminado(DescriptionCatalog.toKey(ExpenseTypeCatalog.GENERAL_EXPENSES));
      dto.setClienteCorreoVentas(email);
      dto.setClienteCorreoPagos(email);
      dto.setProveedor(false);
      domicilios.add(domicilioFiscalDto);
      regresar = true;
    }
    else
    {
      // Existing addresses are loaded ordered by street so the form shows them with the imported
      // one possibly appended.
      List<DomicilioFiscalDto> regs = this.personaService.findDomiciliosFiscales(Filters.on().eq("e.persona_id", Integer.valueOf(dto.getId())).get(), Orders.on().asc("e.calle").get());
      domicilios.addAll(regs);
      // Name and CURP are compared ignoring case; only a real difference overwrites them and
      // forces the form.
      if (!StringUtils.equalsIgnoreCase(dto.getNombre(), nombre))
      {
        dto.setNombre(nombre);
        regresar = true;
      }
      if (!StringUtils.equalsIgnoreCase(dto.getCurp(), curp))
      {
        dto.setCurp(curp);
        regresar = true;
      }
      List<String> regimenesFiscales2 = FormUtils.splitPipeList(dto.getRegimenesFiscales());
      // Regimes count as changed when sizes differ or an imported key is missing from the stored
      // pipe list, so order does not matter: "A|B" against B, A is unchanged.
      if ((regimenesFiscales2.size() != regimenesFiscales.size()) || (regimenesFiscales.stream().filter(regimen -> !regimenesFiscales2.contains(regimen)).count() > 0L))
      {
        dto.setRegimenesFiscales(regimenesFiscales.stream().collect(Collectors.joining("|")));
        regresar = true;
      }
      String clave = localidad;
      // The imported address is added only if no stored address has its postal code; the old ones
      // then lose their default flag so the new one is the only default.
      if (domicilios.stream().filter(domicilioFiscal -> domicilioFiscal.getCodigoPostal().equals(clave)).count() == 0L)
      {
        domicilios.forEach(domicilio -> domicilio.setPredeterminado(false));
        domicilios.add(domicilioFiscalDto);
        regresar = true;
      }
    }
    // Only changed or new data opens the form; otherwise the stored persona is selected and the
    // dialog confirmed directly.
    if (regresar)
    {
      if (this.clientForm == null)
      {
        // The RFC Enter binding is installed once, when the shared form is first built.
        this.clientForm = new ClientSupplierDialog(this, this.catalogService, this.personaService, this.rfcRegistry);
        this.clientForm.setTitle("Cliente");
        this.clientForm.setFormDescription("Rellene la información correspondiente");
        this.clientForm.buildLayout();
        bindCheckRfcKey(this.clientForm.getRfcField());
      }
      // An id of 0 means the persona has never been stored.
      boolean nuevo = dto.getId() == 0;
      
      this.clientForm.setFormTitle(nuevo ? "Agregar Cliente" : "Modificar Cliente");
      
      // loadPerson returns true when the user saved; the saved persona is then reloaded by the id
      // the form reports and becomes the selection.
      boolean result = this.clientForm.loadPerson(dto, domicilios);
      if (result)
      {
        int personaId = this.clientForm.getPersonId();
        
        Filter filter2 = FilterFactory.eq("e.id", Integer.valueOf(personaId));
        this.selectedPersona = this.personaService.findPersona(CollectionUtils.toList(new Filter[] { filter2 }));
        
        confirm();
      }
    }
    else
    {
      this.selectedPersona = dto;
      confirm();
    }
  }
  
  /**
   * Opens the shared form with an empty client that is neither supplier nor has supplier data.
   */
  final void addNewCustomer()
  {
    PersonaDto dto = new PersonaDto();
    dto.setNombre("");
    dto.setRfc("");
    dto.setCurp("");
    dto.setCliente(true);
    dto.setNumeroCliente(null);
    dto.setProveedor(false);
    dto.setNumeroProveedor(null);
    dto.setTipoProveedor(null);
    dto.setTipoServicio(null);
    if (this.clientForm == null)
    {
      this.clientForm = new ClientSupplierDialog(this, this.catalogService, this.personaService, this.rfcRegistry);
      this.clientForm.setTitle("Cliente");
      this.clientForm.setFormDescription("Rellene la información correspondiente");
      this.clientForm.buildLayout();
      bindCheckRfcKey(this.clientForm.getRfcField());
    }
    this.clientForm.setFormTitle("Agregar Cliente");
    boolean result = this.clientForm.loadPerson(dto, new ArrayList());
    if (result)
    {
      int personaId = this.clientForm.getPersonId();
      
      Filter filter2 = FilterFactory.eq("e.id", Integer.valueOf(personaId));
      PersonaDto dto2 = this.personaService.findPersona(CollectionUtils.toList(new Filter[] { filter2 }));
      
      // The saved persona is appended to the full list; it appears in the JList only if it passes
      // the current search filter, and it is not selected.
      this.personas.add(com.belnovio.cofac.util2.NamedObjectFactory.personaNamedObject(dto2));
    }
  }
  
  /**
   * Edits the selected row in place: the list element is the same NamedObject held in personas, so
   * changes to its DTO and name show without rebuilding the list.
   */
  final void editCustomer()
  {
    // A row must be selected; the index refers to the filtered model.
    int index = this.personaList.getSelectedIndex();
    
    NamedObject selected = (NamedObject)this.personaList.getModel().getElementAt(index);
    PersonaDto dto = (PersonaDto)selected.getObject();
    
    // Addresses are fetched by the NamedObject's id, while the reload below uses the DTO's id.
    List<DomicilioFiscalDto> addresses = this.personaService.findDomiciliosFiscales(Filters.on().eq("e.persona_id", Integer.valueOf(selected.getId())).get(), Orders.on().asc("e.calle").get());
    if (this.clientForm == null)
    {
      this.clientForm = new ClientSupplierDialog(this, this.catalogService, this.personaService, this.rfcRegistry);
      this.clientForm.setTitle("Cliente");
      this.clientForm.setFormDescription("Rellene la información correspondiente");
      this.clientForm.buildLayout();
      bindCheckRfcKey(this.clientForm.getRfcField());
    }
    this.clientForm.setFormTitle("Modificar Cliente");
    boolean result = this.clientForm.loadPerson(dto, addresses);
    if (result)
    {
      Filter filter = FilterFactory.eq("e.id", Integer.valueOf(dto.getId()));
      PersonaDto dto2 = this.personaService.findPersona(CollectionUtils.toList(new Filter[] { filter }));
      // The reloaded persona and the DTO held by the list entry are both passed to the copier; the
      // display name is then rebuilt as "RFC - Nombre" from the list entry's DTO.
      com.belnovio.cofac.util2.DtoCopier.copyPersonaFields(dto, dto2);
      selected.setName(dto.getRfc() + " - " + dto.getNombre());
      // Setting the index again keeps the edited row selected after its entry changed.
      this.personaList.setSelectedIndex(index);
    }
  }
}
