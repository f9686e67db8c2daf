/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.belnovio.cofac.Con.report.Con;

class ReportAccessMarker {}
