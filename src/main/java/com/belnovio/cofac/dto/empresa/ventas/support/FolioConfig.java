package com.belnovio.cofac.dto.empresa.ventas.support;

import com.belnovio.common.dto.AbstractDto;

/**
 * Clase de soporte para configurar un folio auto-incremental para una
 * sucursal.
 *
 */
public class FolioConfig extends AbstractDto {
    
	/**
     * Clave de la tienda que representa.
     */
    int id;

    /**
     * Alias de la tienda.
     */
    String tienda;

    /**
     * Cadena fija a adicionar al folio autoincremental.
     */
    String fijo;

    /**
     * Si hay o no separación de la cadena fija.
     */
    boolean fijoSep;

    /**
     * Bandera para indicar si debe estar presente o no el año en cuatro dígitos.
     */
    boolean anioCuatro;

    /**
     * Bandera para indicar si está o no el año en dos dígitos.
     */
    boolean anioDos;

    /**
     * Bandera para indicar si hay separación del año.
     */
    boolean anioSep;

    /**
     * Bandera para indicar si está o no presente el mes.
     */
    boolean mes;

    /**
     * Bandera para indicar si hay separación del mes.
     */
    boolean mesSep;

    /**
     * Cuantas posiciones de números tendrá el autoincremental.
     */
    int posiciones;

    /**
     * @return the id
     */
    public int getId() {
        // This is the store's key, not the folio's number or sequence.
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the tienda
     */
    public String getTienda() {
        return tienda;
    }

    /**
     * @param tienda the tienda to set
     */
    public void setTienda(String tienda) {
        this.tienda = tienda;
    }

    /**
     * @return the fijo
     */
    public String getFijo() {
        return fijo;
    }

    /**
     * @param fijo the fijo to set
     */
    public void setFijo(String fijo) {
        this.fijo = fijo;
    }

    /**
     * @return the fijoSep
     */
    public boolean isFijoSep() {
        // The flags default to false, so a fresh config adds no fixed text, year, month or
        // separators.
        return fijoSep;
    }

    /**
     * @param fijoSep the fijoSep to set
     */
    public void setFijoSep(boolean fijoSep) {
        this.fijoSep = fijoSep;
    }

    /**
     * @return the anioCuatro
     */
    public boolean isAnioCuatro() {
        return anioCuatro;
    }

    /**
     * @param anioCuatro the anioCuatro to set
     */
    public void setAnioCuatro(boolean anioCuatro) {
        this.anioCuatro = anioCuatro;
    }

    /**
     * @return the anioDos
     */
    public boolean isAnioDos() {
        // anioDos is independent of anioCuatro. Nothing here prevents both from being true at
        // once.
        return anioDos;
    }

    /**
     * @param anioDos the anioDos to set
     */
    public void setAnioDos(boolean anioDos) {
        this.anioDos = anioDos;
    }

    /**
     * @return the anioSep
     */
    public boolean isAnioSep() {
        // Each separator flag is its own boolean. Nothing here ties it to whether its part is
        // present.
        return anioSep;
    }

    /**
     * @param anioSep the anioSep to set
     */
    public void setAnioSep(boolean anioSep) {
        this.anioSep = anioSep;
    }

    /**
     * @return the mes
     */
    public boolean isMes() {
        return mes;
    }

    /**
     * @param mes the mes to set
     */
    public void setMes(boolean mes) {
        this.mes = mes;
    }

    /**
     * @return the mesSep
     */
    public boolean isMesSep() {
        return mesSep;
    }

    /**
     * @param mesSep the mesSep to set
     */
    public void setMesSep(boolean mesSep) {
        this.mesSep = mesSep;
    }

    /**
     * @return the posiciones
     */
    public int getPosiciones() {
        // Defaults to zero. Nothing here checks that the value is positive or sets an upper limit.
        return posiciones;
    }

    /**
     * @param posiciones the posiciones to set
     */
    public void setPosiciones(int posiciones) {
        // Accepts any int, including zero and negative values.
        this.posiciones = posiciones;
    }
}
