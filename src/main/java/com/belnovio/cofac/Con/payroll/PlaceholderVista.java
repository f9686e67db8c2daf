/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.belnovio.cofac.Con.payroll;

class PlaceholderVista {}
