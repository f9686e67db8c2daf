package com.belnovio.cofac.dto.global.support;

import java.time.YearMonth;

/**
 * Datos del consumo mensual de timbres
 */
public class ConsumoDtoSupport {

    /**
     * month stays null and consumidos stays 0 until their setters are called, because the default
     * constructor assigns nothing.
     */
    YearMonth month;
    int consumidos;
    
    /**
     * Constructor default
     */
    public ConsumoDtoSupport() {
    }

    /**
     * Obtiene el mes del consumo
     * @return the month
     */
    public YearMonth getMonth() {
        return month;
    }

    /**
     * Establece el mes del consumo
     * @param month the month to set
     */
    public void setMonth(YearMonth month) {
        this.month = month;
    }

    /**
     * Obtiene valor consumido
     * @return the consumidos
     */
    public int getConsumidos() {
        return consumidos;
    }

    /**
     * Establece valor consumido
     * @param consumidos the consumidos to set
     */
    public void setConsumidos(int consumidos) {
        this.consumidos = consumidos;
    }
    
}
