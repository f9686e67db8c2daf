/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

class MarcadorReservado {
}
