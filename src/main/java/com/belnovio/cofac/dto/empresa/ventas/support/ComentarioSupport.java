package com.belnovio.cofac.dto.empresa.ventas.support;

import java.math.BigDecimal;

/**
 * Comentario con una cantidad adicional opcional.
 *
 */
public class ComentarioSupport {

    /**
     * Comentario a mostrar.
     */
    String comentario;

    /**
     * Cantidad adicional.
     */
    BigDecimal adicional;

    /**
     * @return the comentario
     */
    public String getComentario() {
        return comentario;
    }

    /**
     * @param comentario the comentario to set
     */
    public void setComentario(String comentario) {
        this.comentario = comentario;
    }

    /**
     * @return the adicional
     */
    public BigDecimal getAdicional() {
        // Has no default and is never set here, so it stays null until a caller sets it.
        return adicional;
    }

    /**
     * @param adicional the adicional to set
     */
    public void setAdicional(BigDecimal adicional) {
        this.adicional = adicional;
    }

}
