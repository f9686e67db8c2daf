/*
 * Panel that edits and stores the Groovy payroll formula for one PayrollType. The constructor
 * loads the current text through the supplier, keyed by the type's lowercase name plus a colon.
 * Save and download both pass that same key to the onSave callback. Save pairs the key with null,
 * while download pairs it with clave and first replaces the editor text with the service's default
 * formula. The Guardar and Descargar actions call back into saveFormula and downloadFormula. Both
 * of those then show a confirmation dialog over owner.
 */
package com.belnovio.cofac.Con.auX.payroll.formulas;

import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.jsyntaxpane.GroovySyntaxKit;
import com.belnovio.common.util.GuiUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import jsyntaxpane.DefaultSyntaxKit;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Este panel permite al usuario editar la formula de un tipo de nomina
 *
 */
public class FormulaEditorPanel extends JPanel {

    
    static {
        // Runs once when the class loads, before any constructor, so that
        // setContentType("cofac/groovy") on the editor resolves to the Groovy syntax kit.
        DefaultSyntaxKit.registerContentType("cofac/groovy", GroovySyntaxKit.class.getName());
    }    
 
    
    
    /**
     * Guarda la nueva formula
     */
    BiConsumer<Pair<String, String>, String> onSave;
    
    /**
     * La ventana propietaria
     */
    Window owner;
    
    /**
     * El tipo de nomina para el cual se edita la formula
     */
    PayrollType tipo;
    
    /**
     * Sent as the second element of the key pair only when downloading; saving sends null there
     * instead.
     */
    String clave;
    
    /**
     * Para descargar la formula predefinida
     */
    AppService service;
    
    /**
     * Built from the label and handed out through getToggleButton; it is never added to this
     * panel's own layout.
     */
    JToggleButton toggle;
    
    JEditorPane editor;
    
    public FormulaEditorPanel(
        Function<String, String> supplier, 
        BiConsumer<Pair<String, String>, String> onSave, 
        Window owner, String label, PayrollType tipo, String clave, AppService service, LicenciaDto licen
    ) {
        this.onSave = onSave;
        this.owner = owner;
        this.tipo = tipo;
        this.clave = clave;
        this.service = service;
        toggle = new JToggleButton(label);

        editor = new JEditorPane();
        JScrollPane scroll = new JScrollPane(editor);
        // The small preferred size keeps the scroll pane from asking for room to fit all the text;
        // the grow,fill row constraint then stretches it into the space available.
        scroll.setPreferredSize(new Dimension(50, 50));
        editor.setContentType("cofac/groovy");
        editor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

        // Gui
        setLayout(new MigLayout("insets 0", "[grow,fill]", "[][grow,fill][]"));
        // Without a service there is no download button, just a warning label, so downloadFormula
        // can only be reached when service is set.
        if (service != null) {
            add(GuiUtils.createButton(new DownloadFormulaAction(this, licen)), "growx 0, left, wrap");
        } else {
            add(GuiUtils.createSimpleLabel(
                    "<html><font color=red>\u00a1ATENCION!</font>, si escribe una f\u00f3rmula aqu\u00ed se utilizar\u00e1 en lugar de la f\u00f3rmula global</html>"
                ),
                "left, wrap"
            );
        }

        add(scroll, "span, grow, wrap");
        add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveFormulaAction(this, licen))), "growx 0, center");

        // Cargar codigo
        String textoOriginal = supplier.apply(tipo + ":");
        editor.setText(textoOriginal);
    }

    public JToggleButton getToggleButton() {
        return toggle;
    }
    
    final void saveFormula() {
        String key = tipo + ":";
        // Trimming removes leading and trailing blank lines and spaces before storing; a cleared
        // editor saves an empty string.
        String value = editor.getText().trim();
        onSave.accept(Pair.of(key, null), value);        
        JOptionPane.showMessageDialog(owner, "La f\u00f3rmula ha sido guardada", "Informaci\u00f3n", JOptionPane.INFORMATION_MESSAGE);
    }
    
    /**
     * Descarga la formula predefinida y la guarda para el tipo de nomina
     * de este panel.
     */
    final void downloadFormula() {
        String nombreFormula;
        // This maps each constant to the capitalised name the service expects, e.g. FINIQUITO
        // becomes "Finiquito". All four current constants are covered; a new constant would fall
        // into the exception.
        switch(tipo) {
            case NOMINA: nombreFormula = "Nomina"; break;
            case FINIQUITO: nombreFormula = "Finiquito"; break;
            case AGUINALDO: nombreFormula = "Aguinaldo"; break;
            case ASIMILABLES: nombreFormula = "Asimilables"; break;
            default: throw new RuntimeException("Tipo no reconocido");
        }
        String formula = service.downloadFormula(nombreFormula);
        editor.setText(formula);
        onSave.accept(Pair.of(tipo + ":", this.clave), formula);
        JOptionPane.showMessageDialog(owner, "Formula actualizada", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }    
}
