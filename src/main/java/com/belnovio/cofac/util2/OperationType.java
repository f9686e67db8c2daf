/*
 * Lists the operation kinds; all returns a copy of the constants, and byName throws
 * IllegalArgumentException for unknown names.
 */
package com.belnovio.cofac.util2;

public enum OperationType {
    
    TIMBRAR,
    CANCELAR,
    SOLICITUDES_CANCELACION,
    DESCARGA,
    DESCARGA_RET;
    
    public static OperationType[] all() {
    	return values().clone();
    }
    
    public static OperationType byName(String name) {
    	return Enum.valueOf(OperationType.class, name);
    }

}
