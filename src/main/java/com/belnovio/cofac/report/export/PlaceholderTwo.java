/*
 * Declares a package-private class whose body is empty, without any members.
 */
package com.belnovio.cofac.report.export;

class PlaceholderTwo {}
