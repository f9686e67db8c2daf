/*
 * Empty package-private class with no fields, constructors or methods.
 */
package com.belnovio.cofac.Con.finiquito;

class ActionHolder {
}
