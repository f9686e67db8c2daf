/*
 * Declares eight string keys and four package-private hooks for subclasses. The hooks build a
 * Swing Action from an observer-registration callback and an enabled check, and fill or refresh
 * emission data and an IngresoDto.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.xdata.EmisionComprobanteXdata;

import java.util.Observer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Action;

public abstract class CfdiActionsBase {

    public static final String INGRESO = "ingreso";
    public static final String PARTIDAS = "partidas";
    public static final String OTROS = "otros";
    public static final String SUCURSALES = "sucursales";
    public static final String SERIES = "series";
    public static final String CONDICIONES = "condiciones";
    public static final String IMPUESTOS = "impuestos";
    public static final String CLIENTES = "clientes";

    /**
     * Callers pass a way to register an Observer and a check that answers whether the resulting
     * Action may be enabled.
     */
    abstract Action createAction(Consumer<Observer> observerRegistration, Supplier<Boolean> enabledCheck);

    abstract void fillXdata(EmisionComprobanteXdata xdata);

    abstract void fillIngreso(IngresoDto ingreso);

    abstract void refreshIngreso(IngresoDto ingreso);

}
