package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util.image.ImageProcessor;

import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

/**
 * Diálogo para seleccionar una opción de las declaradas en un producto "Paquete" o "Agrupador".
 */
public class SelectorOpcionDialog extends FormDialog {

    String tipo;
    /**
     * Options are keyed by index as a string, "0" to length-1. A missing key makes getJSONObject
     * throw.
     */
    JSONObject opciones;
    /**
     * Products by id: "o_pid" gives the id for Paquete options, "aId" for Agrupador ones.
     */
    Map<Integer, ProductoDto> productos;
    ImageProcessor imageProcessor;
    /**
     * Null until a button is pressed, so a dialog closed any other way returns null.
     */
    JSONObject seleccionado;

    /**
     * Crear selector de opción.
     *
     * @param owner          Parent.
     * @param tipo           Tipo de producto ("Paquete" o "Agrupador").
     * @param opciones       Opciones disponibles.
     * @param productos      Catálogo de productos, del que se obtiene el producto de cada opción.
     * @param imageProcessor Procesador de imágenes.
     */
    public SelectorOpcionDialog(Window owner, String tipo, JSONObject opciones, Map<Integer, ProductoDto> productos, ImageProcessor imageProcessor) {
        super(null);
        this.tipo = tipo;
        this.opciones = opciones;
        this.productos = productos;
        this.imageProcessor = imageProcessor;
        setTitle("Selector de Opción");
        setFormTitle("Selector de Opción");
        setFormDescription("Indique la opción del cliente");
    }

    @Override
    protected JComponent createContent() {
        ActionListener listener = event -> select(event.getSource());

        //Panel externo con muchos botones.
        JPanel panel = new JPanel(new MigLayout("insets 10, wrap 3, gapx 15, gapy 15"));

        //Por cada opción.
        for (int i = 0; i < opciones.length(); i++) {
            // Keys are read in numeric order, so buttons follow that order, three per row.
            JSONObject opcion = opciones.getJSONObject(Integer.toString(i));

            //Obtener el producto y ajustar su imagen con una descripción.
            ProductoDto producto;
            Image image = null;
            // Any other tipo throws on the first option; with no options, tipo is never checked.
            if ("Paquete".equals(tipo)) {
                producto = productos.get(opcion.getInt("o_pid"));
            } else if ("Agrupador".equals(tipo)) {
                producto = productos.get(opcion.getInt("aId"));
            } else {
                throw new RuntimeException("El tipo es desconocido para seleccionar subproducto opcion");
            }

            //Crear un botón con un icono que indique el producto.
            OpcionBoton boton = new OpcionBoton(this, null, opcion);
            boton.applyComponentOrientation(panel.getComponentOrientation());
            // The id must be present in productos, otherwise getDescripcion fails on null.
            boton.setIcon(new ImageIcon(imageProcessor.watermark(image, producto.getDescripcion())));
            // Buttons never take focus; an option is chosen only by clicking.
            boton.setFocusPainted(false);
            boton.setFocusable(false);
            boton.setToolTipText(producto.getDescripcion());
            boton.setRequestFocusEnabled(false);
            boton.setHorizontalTextPosition(SwingConstants.CENTER);
            boton.setVerticalTextPosition(SwingConstants.BOTTOM);
            boton.setMargin(new Insets(2, 2, 2, 2));
            boton.addActionListener(listener);
            panel.add(boton, "grow");
        }

        return panel;
    }

    /**
     * The source is always an OpcionBoton, since only those buttons get this listener. The dialog
     * is confirmed right after choosing.
     */
    private void select(Object source) {
        seleccionado = ((OpcionBoton) source).opcion;
        confirm();
    }

    /**
     * @return Obtener la opción seleccionada.
     */
    public JSONObject getSeleccionado() {
        return seleccionado;
    }

}
