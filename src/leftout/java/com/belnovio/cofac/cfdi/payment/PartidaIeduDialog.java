package com.belnovio.cofac.cfdi.payment;

import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.AlumnoDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.IeduDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.RvoeDto;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.gui.modules.income.dialogs.AlumnoDialog;
import com.belnovio.cofac.accounting2.NamedObjectMapper;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Item dialog for the IEDU complement. It listens to its own student combo, so choosing a student
 * fills CURP, level and RVOE from the IEDU data stored for that student.
 */
public class PartidaIeduDialog extends InvoiceItemDialog implements ItemListener {
	
	// Alumnos del contribuyente.
	List<AlumnoDto> alumnos;
	int personaId;
	
	// Catalogo de RVOEs del contribuyente.
	List<RvoeDto> rvoes;
	
	// UI.
	JComboBox alumnoCombo;
	JTextField curpField;
	JComboBox nivelCombo;
	JComboBox rvoeCombo;
	
	/**
	 * Constructor primario.
	 */
	public PartidaIeduDialog(Window owner, CatalogoCache context, int personaId, List<ImpuestoDto> impuestosCatalog,  String tipoComprobante,
			List<AlumnoDto> alumnos, List<RvoeDto> rvoes, boolean useIva, boolean useInteresesReales) {
		super(owner, context, impuestosCatalog, tipoComprobante, useIva, useInteresesReales, false);
		this.personaId = personaId;
		this.alumnos = alumnos;
		this.rvoes = rvoes;
	}
  
	/**
	 * Agrega los componentes especificos para el CFDI de tipo IEDU en el panel padre.
	 */
	@Override
	protected void decorateLayout(JPanel main) {
		alumnoCombo = GuiUtils.createAutocompletionComboBox();
		curpField = GuiUtils.createTextField();
		nivelCombo = GuiUtils.createAutocompletionComboBox();
		rvoeCombo = GuiUtils.createAutocompletionComboBox();
		
		// Agregamos todos los elementos.
		for (AlumnoDto alumno : alumnos) {
			alumnoCombo.addItem(NamedObjectMapper.studentToNamedObject(alumno));
		}
		
		// Levels are plain strings and are selected by equality with the stored nivelEducativo, so
		// stored values must match these texts exactly.
		nivelCombo.addItem("Preescolar");
		nivelCombo.addItem("Primaria");
		nivelCombo.addItem("Secundaria");
		nivelCombo.addItem("Profesional técnico");
		nivelCombo.addItem("Bachillerato o su equivalente");
		
		for (RvoeDto rvoe : rvoes) {
			rvoeCombo.addItem(NamedObjectMapper.rvoeToNamedObject(rvoe));
		}
		
		// Sin seleccion inicial.
		alumnoCombo.setSelectedIndex(-1);
		nivelCombo.setSelectedIndex(-1);
		rvoeCombo.setSelectedIndex(-1);
		
		JPanel alumnoStack = new JPanel(new MigLayout("insets 0", "[]5[]"));
		alumnoStack.add(GuiUtils.createButton(new AddStudentAction(this)));
		alumnoStack.add(GuiUtils.createButton(new EditStudentAction(this)));
		
		main.add(GuiUtils.createSimpleLabel("Alumno"), "r");
		main.add(alumnoCombo, "span 3, growx");
		main.add(alumnoStack, "span, left, wrap");
		main.add(GuiUtils.createSimpleLabel("CURP"), "r");
		main.add(GuiUtils.setReadOnly(curpField), "span 2, w 150!, wrap");
		main.add(GuiUtils.createSimpleLabel("Nivel"), "r");
		main.add(nivelCombo, "span 2, growx, wrap");
		main.add(GuiUtils.createSimpleLabel("Clave RVOE"), "r");
		main.add(rvoeCombo, "span 3, growx, wrap");
		
		// The listener is registered last so the fills and setSelectedIndex(-1) calls above do not
		// trigger recalculateAmounts.
		alumnoCombo.addItemListener(this);
	}

	/**
	 * 	Al seleccionar un alumno se cargan sus datos IEDU.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		// A change of student also fires DESELECTED for the previous item. Only SELECTED is
		// handled, so the fields load once per change.
		if(e.getStateChange() == ItemEvent.SELECTED) {
			recalculateAmounts();
		}
	}
	
	/**
	 * Asigna CURP, nivel educativo y RVOE a partir del alumno seleccionado.
	 */
	private void recalculateAmounts() {
		// When the selection is cleared, CURP, level and RVOE keep their current values.
		if(alumnoCombo.getSelectedItem() != null) {
			// Alumno seleccionado.
			AlumnoDto alumno = focusNextInvalidField();
			
			// Obtenemos los datos IEDU registrados del alumno.
			IeduDto iedu = parent.getParametros().findIedu(personaId, alumno.getCurp());
			
			// CURP del alumno.
			curpField.setText(alumno.getCurp());
			
			// Con los datos IEDU se asignan el Nivel Educativo y el RVOE.
			if(iedu!=null) {
				nivelCombo.setSelectedItem(iedu.getNivelEducativo());
				// If the stored key is not in the catalog, index stays -1 and the RVOE selection
				// is cleared.
				int index = -1;
				
				// Buscamos el RVOE por su clave.
				for(int i=0; i<rvoeCombo.getItemCount(); i++) {
					NamedObject obj = (NamedObject) rvoeCombo.getItemAt(i);
					RvoeDto dto = (RvoeDto)obj.getObject();
					// Every catalog entry needs a non-null clave, because equals is called on it.
					if(dto.getClave().equals(iedu.getRvoe())) {
						index = i;
						break;
					}
				}
				
				rvoeCombo.setSelectedIndex(index);
			} else {
				nivelCombo.setSelectedItem(null);
				rvoeCombo.setSelectedItem(null);
			}
		}
	}
	
	/**
	 * Devuelve el alumno seleccionado.
	 */
	public AlumnoDto focusNextInvalidField() {
		// Throws NullPointerException when no student is selected. Callers check the selection
		// first or run after validateInput.
		return (AlumnoDto)((NamedObject)alumnoCombo.getSelectedItem()).getObject();
	}
	
	/**
	 * Devuelve el nivel educativo.
	 */
	public String openSatCatalog() {
		return (String)nivelCombo.getSelectedItem();
	}
	
	/**
	 * Devuelve el RVOE.
	 */
	public RvoeDto recalculateUnitPrice() {
		NamedObject nobj = (NamedObject)rvoeCombo.getSelectedItem();
		// Returns null when no RVOE is chosen.
		return nobj!=null ? (RvoeDto)nobj.getObject(): (RvoeDto)null;
	}

	@Override
	public boolean fillFromDto(PartidaIngresoDto pdto, boolean auxiliar) {
		// Cleared first so values from a previously loaded item do not carry over.
		clearFields();
		
		if(pdto!=null && pdto.getIeduDto()!=null) {
			// The listener is detached while the student is matched. Otherwise recalculateAmounts
			// would overwrite the item's saved CURP, level and RVOE with the registry data.
			alumnoCombo.removeItemListener(this);
			
			// Nos toca recorrer todo el catalogo.
			for(int i=0; i<alumnoCombo.getItemCount(); i++) {
				NamedObject obj = (NamedObject)alumnoCombo.getItemAt(i);
				AlumnoDto dto = (AlumnoDto)obj.getObject();
				// Matching is by name. With two students of the same name the first one wins, and
				// with no match nothing is selected.
				if(StringUtils.equals(dto.getNombre(), pdto.getIeduDto().getAlumno())) {
					alumnoCombo.setSelectedIndex(i);
					break;
				}
			}
			
			alumnoCombo.addItemListener(this);
			curpField.setText(pdto.getIeduDto().getCurp());
			nivelCombo.setSelectedItem(pdto.getIeduDto().getNivelEducativo());
			
			// Nos toca recorrer todo el catalogo.
			for(int i=0; i<rvoeCombo.getItemCount(); i++) {
				NamedObject obj = (NamedObject)rvoeCombo.getItemAt(i);
				RvoeDto dto = (RvoeDto)obj.getObject();
				if(StringUtils.equals(dto.getClave(), pdto.getIeduDto().getRvoe())) {
					rvoeCombo.setSelectedIndex(i);
					break;
				}
			}
		}
		
		// PartidasPanel reads the dialog fields only when this returns true.
		return super.fillFromDto(pdto, auxiliar);
	}

	/**
	 * El alumno es obligatorio.
	 */
	@Override
	public void validateInput() {
		// Only the student is checked here. Level and RVOE are not checked here.
		if(alumnoCombo.getSelectedItem()==null) throw new RuntimeException("El inmueble es requerido");
		super.validateInput();
	}

	/**
	 * Creates a new student for personaId. On acceptance it is reloaded by id, appended and
	 * selected.
	 */
	final void updateTotals() {
	     // Dialogo para desplegar informacion del alumno.
	     AlumnoDialog dlg = new AlumnoDialog(this, parent.getMapper(), personaId);
	     dlg.setHeaderText("Agregar Alumno");
	     
	     if(dlg.showDialog((AlumnoDto)null)) {
	    	 int alumnoId = dlg.getSelectedId();
	    	 
	    	 // Recuperamos el alumno.
	    	 AlumnoDto alumno = parent.getParametros().findAlumno(alumnoId);
	    	 alumnoCombo.addItem(NamedObjectMapper.studentToNamedObject(alumno));
	    	 // The last index is the student just added. Selecting it fires itemStateChanged and
	    	 // loads its IEDU data.
	    	 alumnoCombo.setSelectedIndex(alumnoCombo.getItemCount()-1);
	     }
	}
   
	/**
	 * Mecanismo interno para editar al alumno seleccionado.
	 */
	final void editStudent() {
		// Precondition: a student is selected, otherwise this throws NullPointerException.
		AlumnoDto alumno = focusNextInvalidField();
		int selectedIndex = alumnoCombo.getSelectedIndex();
		AlumnoDialog dlg = new AlumnoDialog(this, parent.getMapper(), personaId);
		dlg.setHeaderText("Modificar Alumno");
        
		// Mostramos el dialogo y en caso de modificar, se actualiza el alumno en la UI.
		if(dlg.showDialog(alumno)) {
			// Reloaded by id so the combo shows the saved data.
			AlumnoDto actualizado = parent.getParametros().findAlumno(alumno.getId());
			// Removing the selected item moves the selection. The updated student is inserted at
			// the same index and reselected, which keeps the order and fires the listener again.
			alumnoCombo.removeItemAt(selectedIndex);
			alumnoCombo.insertItemAt(NamedObjectMapper.studentToNamedObject(actualizado), selectedIndex);
			alumnoCombo.setSelectedIndex(selectedIndex);
		}
    }
}
