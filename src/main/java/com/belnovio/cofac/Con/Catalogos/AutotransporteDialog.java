/*
 * Shows a form to create or edit a motor-transport record: owner, name, type and subtype, plate,
 * model year, axles, tires, and civil-liability and environmental insurance data. createContent
 * builds and lays out the controls and wires their listeners. editTransporte then fills them from
 * a TransporteDto, or leaves them blank when given null, and shows the dialog. onConfirm validates
 * the input and builds a fresh TransporteDto for transporteService. Owners come from the shared
 * personas list, which the selector's add and edit callbacks update in place, and transporteId
 * carries the record id from editTransporte through onConfirm to getTransporteId.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.TransporteDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.ValueSelectorPanel;
import com.belnovio.cofac.ui.YesNoPanel;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

public class AutotransporteDialog extends FormDialog {

    
    
    /**
     * Passed on unchanged to each ClientSupplierDialog opened from the owner selector.
     */
    DataAccess session;
                          
    /**
     * Reads people and fiscal addresses back by id after the person dialog confirms, and is also
     * handed to ClientSupplierDialog.
     */
    CatalogoDao personaService;           
                      
    /**
     * Receives the TransporteDto built in onConfirm.
     */
    RecordService transporteService;
           
    /**
     * Owner candidates shared with the caller; addPropietario appends to it and editPropietario
     * replaces entries, so the list must be modifiable.
     */
    List<PersonaDto> personas;  
    
    // Controles
    YesNoPanel propietarioToggle;

    ValueSelectorPanel<PersonaDto> propietarioPicker;
    
    JCheckBox rentadoCheckBox;    
    
    JTextField nombreField;    
    JComboBox<String> tipoCombo;
    JComboBox<String> subtipoCombo;
    JTextField placaField;
    JTextField modeloField;
    JTextField ejesField;
    JTextField llantasField;
    
    JTextField aseguradoraRcField;    
    JTextField polizaRcField;
    JXDatePicker vigenciaRcPicker;
    
    JTextField aseguradoraMaField;
    JTextField polizaMaField;
    JXDatePicker vigenciaMaPicker;
    
    /**
     * Zero until a record is loaded or saved; editTransporte copies the loaded record's id and
     * onConfirm overwrites it with the id returned when a new record is saved.
     */
    int transporteId;
    
    /**
     * Constructor
     *    
     * @param parent Parent window
     * @param session Data access
     * @param personaService Person service
     * @param transporteService Transport service
     * @param personas Person list
     */
    public AutotransporteDialog(
            Window parent,
            DataAccess session,
            CatalogoDao personaService,
            RecordService transporteService,
            List<PersonaDto> personas) {
        super(parent);
        this.session = session;
        this.personaService = personaService;
        this.transporteService = transporteService;
        this.personas = personas;
        
        setTitle("Auto Transporte");
        setFormTitle("displayName");
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        
        propietarioToggle = new YesNoPanel(true);
        // Shows an owner as "RFC - name" and obtains a new value from selectPersona, which yields
        // null when the selector is cancelled.
        propietarioPicker = new ValueSelectorPanel<>(                
                p -> p.getRfc() + " - "+p.getNombre(),
                this::selectPersona
        );        
        rentadoCheckBox = GuiUtils.createCheckBox("Es Rentado");
        nombreField = GuiUtils.createTextField();
        tipoCombo = GuiUtils.createComboBox(CollectionUtils.toList(
                "Vehículo Ligero", 
                "Camión Unitario", 
                "Camión-Remolque", 
                "Tractocamión", 
                "Grúa de Pluma", 
                "Grúa de Plataforma",
                "Otro Tipo de Gruas"));
        subtipoCombo = GuiUtils.createComboBox(CollectionUtils.toList("Tipo A" , "Tipo B", "Tipo C", "Tipo D"));
        placaField = GuiUtils.createTextField();
        modeloField = GuiUtils.createTextField();
        ejesField = GuiUtils.createTextField();
        llantasField = GuiUtils.createTextField();
        
        aseguradoraRcField = GuiUtils.createTextField();
        polizaRcField = GuiUtils.createTextField();
        vigenciaRcPicker = GuiUtils.createDatePicker();
        
        aseguradoraMaField = GuiUtils.createTextField();
        polizaMaField = GuiUtils.createTextField();
        vigenciaMaPicker = GuiUtils.createDatePicker();
        
        // Six columns alternate right-aligned labels with fields fixed at 150 px, separated by 3
        // px gaps, so three label/field pairs fit per row.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[150!]3[]3[150!]3[]3[150!]"));    
                
        panel.add(GuiUtils.createBoldLabel("¿Es Propio?"), "r");
        panel.add(propietarioToggle.getCombo(), "w 80!, wrap");
        
        panel.add(GuiUtils.createSimpleLabel("Propietario"), "r");
        panel.add(propietarioPicker, "span, growx, wrap");
        
        // Skips the label column so the checkbox lines up under the fields.
        panel.add(rentadoCheckBox, "skip 1, wrap");                
                
        panel.add(GuiUtils.createBoldLabel("Nombre o Alias (*)"), "r");                
        panel.add(nombreField, "growx"); 
        
        panel.add(GuiUtils.createBoldLabel("Tipo (*)"), "r");
        panel.add(tipoCombo, "growx");

        panel.add(GuiUtils.createSimpleLabel("Subtipo"), "r");
        panel.add(subtipoCombo, "growx, wrap");        
        
        panel.add(GuiUtils.createBoldLabel("Placa (*)"), "r");
        panel.add(placaField, "split 2, w 70!");
        panel.add(GuiUtils.createSimpleLabel("(sin guiones)"), "al l");

        panel.add(GuiUtils.createBoldLabel("Modelo (*)"), "r");
        panel.add(modeloField, "split 2, w 60!");
        panel.add(GuiUtils.createSimpleLabel("(1900-2099)"), "al l, wrap");

        panel.add(GuiUtils.createBoldLabel("Ejes (*)"), "r");
        panel.add(ejesField, "w 100!");

        panel.add(GuiUtils.createBoldLabel("Llantas (*)"), "r");
        panel.add(llantasField, "w 100!, wrap");                
        
        panel.add(GuiUtils.createSimpleLabel("Información sobre el seguro de Responsabilidad Civil"), "skip 1, span, al l, wrap");

        panel.add(GuiUtils.createSimpleLabel("Aseguradora RC"), "r");
        panel.add(aseguradoraRcField, "growx");

        panel.add(GuiUtils.createSimpleLabel("Póliza RC"), "r");
        panel.add(polizaRcField, "growx");

        panel.add(GuiUtils.createSimpleLabel("Vigencia RC"), "r");
        panel.add(vigenciaRcPicker, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Información sobre el seguro de Medio Ambiental (cuando transporte materiales peligrosos)"), "skip 1, span, al l, wrap");

        panel.add(GuiUtils.createSimpleLabel("Aseguradora MA"), "r");
        panel.add(aseguradoraMaField, "growx");

        panel.add(GuiUtils.createSimpleLabel("Póliza MA"), "r");
        panel.add(polizaMaField, "growx");

        panel.add(GuiUtils.createSimpleLabel("Vigencia MA"), "r");
        panel.add(vigenciaMaPicker, "growx, wrap 15");
                
        panel.add(createAcceptCancelPanel(), "span, al c");
        
        // ENTER navigation between fields
        bindEnterNavigation(propietarioToggle.getCombo(), propietarioPicker.getTextField());
        bindEnterNavigation(propietarioPicker.getTextField(), rentadoCheckBox);
        bindEnterNavigation(rentadoCheckBox, nombreField);
        bindEnterNavigation(nombreField, tipoCombo);
        bindEnterNavigation(tipoCombo, subtipoCombo);
        bindEnterNavigation(subtipoCombo, placaField);
        bindEnterNavigation(placaField, modeloField);
        bindEnterNavigation(modeloField, ejesField);
        bindEnterNavigation(ejesField, llantasField);
        bindEnterNavigation(llantasField, aseguradoraRcField);
        bindEnterNavigation(aseguradoraRcField, polizaRcField);
        bindEnterNavigation(polizaRcField, vigenciaRcPicker.getEditor());
        bindEnterNavigation(vigenciaRcPicker.getEditor(), aseguradoraMaField);
        bindEnterNavigation(aseguradoraMaField, polizaMaField);
        bindEnterNavigation(polizaMaField, vigenciaMaPicker.getEditor());
        // Pickers are chained through their text editors, and the chain ends on the accept button,
        // so ENTER on the last date moves focus there.
        bindEnterNavigation(vigenciaMaPicker.getEditor(), getAcceptButton());
        
        // Behavior
        propietarioToggle.getCombo().addActionListener(e -> updatePropietarioState());      
                
        tipoCombo.addActionListener(e -> updateSubtipoState());
        
        // Year, axles and tires accept only digit keys; onConfirm still range-checks the parsed
        // values.
        modeloField.addKeyListener(new SoloNumerosKeyListener());
        ejesField.addKeyListener(new SoloNumerosKeyListener());
        llantasField.addKeyListener(new SoloNumerosKeyListener());
        
        // Brings the owner picker and rental checkbox in line with the toggle's starting value,
        // since the listener fires only on later changes.
        updatePropietarioState();

        // Initial state
        tipoCombo.setSelectedIndex(0);
        // Called directly so the subtype combo matches the first type, "Vehículo Ligero", which
        // leaves the subtype cleared and disabled.
        updateSubtipoState();
        
        return panel;
    }

    private PersonaDto selectPersona()   {
        
        // The add and edit callbacks change personas itself, so people created or edited here also
        // show up in later selections and in the owner lookup of editTransporte.
        ListSelectorDialog<PersonaDto> l = new ListSelectorDialog<>(this,
                personas,
                p -> p.getRfc()+" - "+p.getNombre(),
                this::addPropietario,
                this::editPropietario);
        l.setTitle("Selector de Persona");
        l.setFormTitle("Selector de Persona");
        l.setFormDescription("Seleccione un solo registro");
        return l.showSelector() ? l.getSelected() : null;
    }
    
    private PersonaDto addPropietario() {
        
        // A blank person with empty name, RFC and CURP gives ClientSupplierDialog an empty form,
        // together with an empty address list.
        PersonaDto p = new PersonaDto();
        p.setNombre("");
        p.setRfc("");
        p.setCurp("");
        
        ClientSupplierDialog dialog = new ClientSupplierDialog(
                this,
                session,
                personaService,
                transporteService);
        dialog.setTitle("Agregar Propietario");
        dialog.setFormTitle("Agregar Propietario");
        if(dialog.loadPerson(p, new ArrayList<>())) {
            int personId = dialog.getPersonId();
            // Re-reads the stored person by the id the dialog reports, so the list and the picker
            // hold the saved state instead of the form's object.
            PersonaDto personaDto = personaService.findPersona(CollectionUtils.toList(FilterFactory.eq("e.id", personId)));
            personas.add(personaDto);
            return personaDto;
        } else {
            return null;
        }
    }
    
    private PersonaDto editPropietario(PersonaDto p) {
                                
        ClientSupplierDialog dialog = new ClientSupplierDialog(this, session, personaService, transporteService);
        dialog.setTitle("Modificar Persona");
        dialog.setFormTitle("Modificar Propietario");
        // Loads the person's existing fiscal addresses, ordered by street, so the dialog can show
        // and edit them.
        if(dialog.loadPerson(p, personaService.findDomiciliosFiscales(Filters.on().eq("e.persona_id", p.getId()).get(), Orders.on().asc("e.calle").get()))) {
            int personId = dialog.getPersonId();
            PersonaDto personaDto = personaService.findPersona(CollectionUtils.toList(FilterFactory.eq("e.id", personId)));
            // Replacing at the same index keeps the list order; p must be in personas, because an
            // index of -1 would make remove throw.
            int indexOf = personas.indexOf(p);
            personas.remove(indexOf);
            personas.add(indexOf, personaDto);
            return personaDto;
        } else {
            return null;
        }
    }
    
    /**
     * An owned vehicle has no separate owner and isn't rented, so both are cleared and disabled;
     * picking "no" re-enables them with their values kept empty.
     */
    private void updatePropietarioState() {    
        if(propietarioToggle.isYes()) {
            propietarioPicker.setValue(null);
            rentadoCheckBox.setSelected(false);
        }
        propietarioPicker.setEnabled(!propietarioToggle.isYes());
        rentadoCheckBox.setEnabled(!propietarioToggle.isYes());
    }

    /**
     * Only the two crane types take a subtype; for them the combo starts at "Tipo A" and is
     * enabled. For any other type, e.g. "Tractocamión", the selection is set to -1 (none) and the
     * combo is disabled, which onConfirm stores as an empty subtype.
     */
    private void updateSubtipoState() {    
        String tipo = (String)tipoCombo.getSelectedItem();
        if("Grúa de Pluma".equals(tipo) || "Grúa de Plataforma".equals(tipo)) {
            subtipoCombo.setSelectedIndex(0);
            subtipoCombo.setEnabled(true);
        } else {
            subtipoCombo.setSelectedIndex(-1);
            subtipoCombo.setEnabled(false);
        }
    }
    
    public boolean editTransporte(TransporteDto t) {
        // The controls stay null until createContent has run, so the layout is built before any
        // field is filled.
        buildLayout();
        if(t != null) {
            this.transporteId = (t.getId());
            
            // An owner id of 0 marks a vehicle of our own; the state update runs before the picker
            // and rental flag are set, because it would clear them if run afterwards.
            propietarioToggle.setYes(t.getPropietarioId() == 0);
            updatePropietarioState();
            if(t.getPropietarioId() > 0) {
                // The stored owner must be in personas, otherwise get() on the empty Optional
                // throws NoSuchElementException.
                propietarioPicker.setValue(personas.stream().filter(p->p.getId()==t.getPropietarioId()).findFirst().get());
            }
            rentadoCheckBox.setSelected(t.isRentado());
            
            nombreField.setText(t.getNombre());
            tipoCombo.setSelectedItem(t.getTipo());
            // The subtype is applied after the type's state update, which would otherwise reset it
            // to "Tipo A" or to no selection.
            updateSubtipoState();
            subtipoCombo.setSelectedItem(t.getSubtipo());            
            
            placaField.setText(t.getPlaca());
            
            modeloField.setText(t.getModelo());
            
            // Numbers are shown as text; a stored 0 shows as "0" and would then fail the positive
            // check in onConfirm.
            ejesField.setText(Integer.toString(t.getEjes()));
            
            llantasField.setText(Integer.toString(t.getLlantas()));
            
            aseguradoraRcField.setText(t.getAseguradoraRc());
            polizaRcField.setText(t.getPolizaRc());
            // A missing expiry date leaves the picker empty; otherwise the LocalDate is converted
            // to the Date the picker uses.
            vigenciaRcPicker.setDate(t.getVencimientoPolizaRc()!=null ? LocalDateUtils.fromLocalDate(t.getVencimientoPolizaRc()) : null);
            
            aseguradoraMaField.setText(t.getAseguradoraMa());
            polizaMaField.setText(t.getPolizaMa());
            vigenciaMaPicker.setDate(t.getVencimientoPolizaMa()!=null ? LocalDateUtils.fromLocalDate(t.getVencimientoPolizaMa()) : null);
        }                
        propietarioToggle.getCombo().requestFocus();
        // Returns whatever showDialog reports once the user closes the form.
        return showDialog();
    }

    /**
     * After a new record has been confirmed, holds the id returned by saveTransporte.
     */
    public int getTransporteId() {
        return transporteId;
    }

    @Override
    public void onConfirm() {
        // Each check throws a RuntimeException carrying the user message before any DTO is built
        // or any service is called, so a failed check changes nothing.
        if(!propietarioToggle.isYes()) {
            if(propietarioPicker.getValue() == null) {
                throw new RuntimeException("El propietario del autotransporte es requerido cuando no somos el dueño del mismo");
            }
        }
        
        if(!(nombreField.getText().trim().length() > 3)) {
            throw new RuntimeException("El nombre es inválido debe contener al menos 3 caracteres");
        }
        
        if(tipoCombo.getSelectedItem() == null) {
            throw new RuntimeException("Seleccione un tipo válido");
        }
        
        if(!RfcValidator.isValidPlaca(placaField.getText().trim())) {
            throw new RuntimeException("El formato de la placa es inválido");
        }
        
        // The parsed year must lie in 1900..2099, e.g. 2024 passes and 1899 fails; axles and tires
        // below only need to be positive.
        int anio = CfdiReportUtils.parseIntOrZero(modeloField.getText().trim());
        
        if(!(anio >= 1900 && anio <= 2099)) {
            throw new RuntimeException("El modelo es inválido, debe estar entre 1900 y 2099");
        }
        
        int ejes = CfdiReportUtils.parseIntOrZero(ejesField.getText().trim());
        
        if(!(ejes > 0)) {
            throw new RuntimeException("El número de ejes es inválido");
        }
        
        int llantas = CfdiReportUtils.parseIntOrZero(llantasField.getText().trim());
        
        if(!(llantas > 0)) {
            throw new RuntimeException("El número de llantas es inválido");
        }
        
        Date vigenciaRc = vigenciaRcPicker.getDate();
        Date vigenciaMa = vigenciaMaPicker.getDate();
        
        TransporteDto t = new TransporteDto();
        
        // A zero id marks a record that has not been stored yet.
        t.setId(transporteId);

        // With no owner picked, which is always the case when the toggle says owned, the owner id
        // is 0, matching what editTransporte reads back as owned.
        t.setPropietarioId(propietarioPicker.getValue() != null ? propietarioPicker.getValue().getId() : 0);
        t.setNombre(nombreField.getText());
        t.setTipo((String)tipoCombo.getSelectedItem());
        // trimToEmpty turns the null selection of a disabled subtype combo into an empty string.
        t.setSubtipo(StringUtils.trimToEmpty((String)subtipoCombo.getSelectedItem()));
        t.setPlaca(placaField.getText().trim());
        t.setModelo(modeloField.getText().trim());
        t.setEjes(ejes);
        t.setLlantas(llantas);
        t.setRentado(rentadoCheckBox.isSelected());
        
        t.setAseguradoraRc(aseguradoraRcField.getText().trim());
        t.setPolizaRc(polizaRcField.getText().trim());
        // An empty date picker is stored as a null LocalDate instead of being converted.
        t.setVencimientoPolizaRc(vigenciaRc != null ? LocalDateUtils.toLocalDate(vigenciaRc) : null);
        
        t.setAseguradoraMa(aseguradoraMaField.getText().trim());
        t.setPolizaMa(polizaMaField.getText().trim());
        t.setVencimientoPolizaMa(vigenciaMa != null ? LocalDateUtils.toLocalDate(vigenciaMa) : null);        
        

        
        // When the id is 0 the record is new; the id that saveTransporte returns is kept in
        // transporteId for getTransporteId.
        if(t.getId() == 0) {
            transporteId = transporteService.saveTransporte(t);
        } else {
            transporteService.deleteTransporte(t);
        }
    }
    
}
