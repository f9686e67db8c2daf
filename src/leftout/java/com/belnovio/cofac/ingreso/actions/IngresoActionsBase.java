/*
 * Abstract contract for the income-actions holder. It defines string keys naming the action
 * groups, and package-private hooks to build an action from an observer registrar and an
 * enablement supplier, to set eight action states in one call, and to select or refresh a single
 * IngresoDto.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.dto.empresa.IngresoDto;

import java.util.Observer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Action;

public abstract class IngresoActionsBase {

    public static final String INGRESO = "ingreso";
    public static final String PARTIDAS = "partidas";
    public static final String OTROS = "otros";
    public static final String SERIES = "series";
    public static final String CONDICIONES = "condiciones";
    public static final String IMPUESTOS = "impuestos";
    public static final String CLIENTES = "clientes";

    /**
     * The Consumer receives the Observer to register and the Supplier answers whether the action
     * is enabled; when each is called is up to the implementation.
     */
    abstract Action createAction(Consumer<Observer> addObserver, Supplier<Boolean> checkEnabled);

    abstract void setActionStates(boolean nuevoEnabled,
                                  boolean editarEnabled,
                                  boolean eliminarEnabled,
                                  boolean eliminarSelEnabled,
                                  boolean verEnabled,
                                  boolean reporteEnabled,
                                  boolean filtroFechasEnabled,
                                  boolean duplicarEnabled);

    abstract void selectIngreso(IngresoDto t);

    abstract void refreshIngreso(IngresoDto dto);

}
