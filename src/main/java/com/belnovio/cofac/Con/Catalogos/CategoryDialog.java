/*
 * Edits a product category: its name, description, numeric position, optional parent category,
 * disabled flag and optional image. createContent loads the catalog's categories, ordered by
 * position and then name, into an autocomplete picker for the parent. loadCategoria fills the form
 * from an existing item, selects its parent and previews its image from a cached file before
 * showing the dialog. onConfirm validates the form, builds the DTO and saves it through the record
 * service, keeping the resulting id for getId.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.report.file.FileService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.ui.ImageFilePanel;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.io.File;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class CategoryDialog extends FormDialog {
    public CategoryDialog(Window owner, CatalogoDao service, RecordService repository, AppContext imageService) {
        super(owner);
        this.service = service;
        this.repository = repository;
        this.imageService = imageService;
        setTitle("Categoria");
        setFormTitle("displayName");
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        // The parent candidates include the category being edited, which is why onConfirm rejects
        // it as its own parent.
        List<CategoriaProductoDto> categoryList = service.findCategoriasProducto(null, CollectionUtils.toList(Order.asc("e.posicion"), Order.asc("e.nombre")), -1, -1);
        nameField = GuiUtils.createTextField();
        descriptionField = GuiUtils.createTextField();
        positionField = GuiUtils.createTextField();
        PojoColumn idColumn = new DefaultPojoColumn("nombre", "Nombre").setSize("100");
        PojoColumn positionColumn = new DefaultPojoColumn("posicion", "Posici\u00f3n").setSize("60");
        PojoColumn descriptionColumn = new DefaultPojoColumn("descripcion", "Descripci\u00f3n").setSize("250");
        PojoColumn disabledColumn = new DefaultPojoColumn("deshabilitado", "Deshabilitada").setSize("60");
        // The picker lists name, position, description and disabled columns, and
        // CategoriaTextFormatter supplies the text shown for a chosen item.
        parentTree = new AutoCompletePanel<>(CategoriaProductoDto.class, categoryList, new PojoColumn[]{idColumn, positionColumn, descriptionColumn, disabledColumn}, new CategoriaTextFormatter(this));
        disabledCheckBox = GuiUtils.createCheckBox("Est\u00e1 Deshablitada");
        imageChooser = new ImageFilePanel(100, 100);
        JPanel form = new JPanel(new MigLayout("insets 10", "[]3[100!]0[150!]"));
        form.add(GuiUtils.createBoldLabel("Nombre (*)"), "r");
        form.add(nameField, "span, growx, wrap");
        form.add(GuiUtils.createSimpleLabel("Descripci\u00f3n"), "r");
        form.add(descriptionField, "span, growx, wrap");
        form.add(GuiUtils.createSimpleLabel("Posici\u00f3n"), "r");
        form.add(positionField, "growx, wrap");
        form.add(GuiUtils.createSimpleLabel("Categoria Superior"), "r");
        form.add(parentTree, "span, growx, wrap");
        form.add(disabledCheckBox, "skip 1, span, growx, wrap");
        form.add(GuiUtils.createSimpleLabel("Seleccione una imagen opcional (control + clic se quita)"), "span, wrap");
        form.add(GuiUtils.createSimpleLabel("Se recomienda una imagen de 32x32 pixeles"), "span, wrap");
        form.add(imageChooser, "span, al c, wrap 15");
        form.add(createAcceptCancelPanel(), "span, align center");
        bindEnterNavigation(nameField, descriptionField);
        bindEnterNavigation(descriptionField, positionField);
        bindEnterNavigation(positionField, parentTree.getSearchField());
        bindEnterNavigation(parentTree.getSearchField(), disabledCheckBox);
        bindEnterNavigation(disabledCheckBox, getAcceptButton());
        // The key listener limits typing to digits, which onConfirm relies on when it parses the
        // field.
        positionField.addKeyListener(new SoloNumerosKeyListener());
        return form;
    }

    public boolean loadCategoria(CategoriaProductoDto item) {
        buildLayout();
        if (item != null) {
            id = item.getId();
            nameField.setText(item.getNombre());
            descriptionField.setText(item.getDescripcion());
            positionField.setText(Integer.toString(item.getPosicion()));
            // A parent id of 0 or less means the category has no parent. Otherwise the parent is
            // looked up by id among the picker's items, and null is passed to select when none
            // matches.
            if (item.getPadreId() > 0) {
                CategoriaProductoDto parent = parentTree.getItems().stream().filter(categoria -> categoria.getId() == item.getPadreId()).findFirst().orElse(null);
                parentTree.select(parent);
            }
            disabledCheckBox.setSelected(item.isDeshabilitado());
            // An image id above 0 means a stored image exists. Its bytes are fetched through the
            // catalog service, cast to FileService, written to a cached file keyed by the company
            // id from the application context, and previewed.
            if (item.getImagenId() > 0) {
                File imageFile = ReportCache.cachedFileFromBytes((FileService) service, imageService.getEmpresaId(), item.getImagenId(), item.getImagenNombre());
                imageChooser.showPreview(imageFile);
            }
        }
        nameField.requestFocus();
        return showDialog();
    }

    public int getId() {
        return id;
    }

    @Override
    public void onConfirm() {
        String nombre = StringUtils.trimToNull(nameField.getText());
        String descripcion = StringUtils.trimToEmpty(descriptionField.getText());
        // A blank field yields 0. Otherwise the text goes to Integer.parseInt, so "12" gives 12,
        // and anything that is not a plain integer throws NumberFormatException.
        int posicion = positionField.getText().trim().length() > 0 ? Integer.parseInt(positionField.getText()) : 0;
        CategoriaProductoDto padre = parentTree.getValue();
        if (nombre == null) {
            throw new RuntimeException("El nombre es requerido");
        }
        // Choosing the category itself as its parent is refused, and nothing is saved.
        if (padre != null && padre.getId() == id) {
            throw new RuntimeException("La categoria superior no puede ser la misma categoria");
        }
        CategoriaProductoDto modelo = new CategoriaProductoDto();
        modelo.setId(id);
        modelo.setNombre(nombre);
        modelo.setDescripcion(descripcion);
        modelo.setPosicion(posicion);
        // A parent id of 0 stores the category as top level, which matches the check in
        // loadCategoria.
        modelo.setPadreId(padre != null ? padre.getId() : 0);
        modelo.setDeshabilitado(disabledCheckBox.isSelected());
        // An id of 0 means a new category, which is created with the image bytes and file name,
        // and its returned id is kept. An existing category is saved without the image.
        if (modelo.getId() == 0) {
            id = repository.saveCategoriaProductoImage(modelo, imageChooser.getFileBytes(), imageChooser.getFileName());
        } else {
            repository.saveCategoriaProducto(modelo);
        }
        // When the image panel holds a loaded file, its bytes are written for the current id in a
        // separate call. For a new category this uses the id just returned.
        if (imageChooser.isLoaded()) {
            repository.updateCategoriaProductoImage(id, imageChooser.getFileBytes(), imageChooser.getFileName());
        }
    }

    CatalogoDao service;
    RecordService repository;
    /**
     * This context is used only to obtain the company id for the image cache.
     */
    AppContext imageService;
    JTextField nameField;
    JTextField descriptionField;
    JTextField positionField;
    AutoCompletePanel<CategoriaProductoDto> parentTree;
    JCheckBox disabledCheckBox;
    ImageFilePanel imageChooser;
    int id;
}
