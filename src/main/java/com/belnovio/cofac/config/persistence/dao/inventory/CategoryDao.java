package com.belnovio.cofac.config.persistence.dao.inventory;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;

/**
 * DAO para categorías de productos.
 */
public interface CategoryDao extends BaseDao<CategoriaProductoDto> {

    /**
     * Inserta una categoría con imagen.
     *
     * @param categoria datos de la categoría
     * @param imagen    bytes de la imagen
     * @param namespace nombre asociado a la imagen
     * @return identificador generado
     */
    int saveCategory(CategoriaProductoDto categoria, byte[] imagen, String namespace);

    /**
     * Actualiza una categoría.
     *
     * @param categoria categoría con identificador
     */
    void updateCategory(CategoriaProductoDto categoria);

    /**
     * Actualiza la imagen de una categoría.
     *
     * @param id   identificador de la categoría
     * @param data bytes de la imagen
     * @param name nombre asociado a la imagen
     */
    void updateCategoryImage(int id, byte[] data, String name);

    /**
     * Desactiva una categoría.
     *
     * @param id identificador de la categoría
     */
    void deactivateCategory(int id);
}
