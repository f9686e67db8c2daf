/*
 * Empty package-private class with no members or behaviour.
 */
package com.belnovio.cofac.nomina.ui;

class EmptyNominaHolder {
}
