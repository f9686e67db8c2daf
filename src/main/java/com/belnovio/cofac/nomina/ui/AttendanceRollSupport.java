/*
 * Empty package-private class that declares no members.
 */
package com.belnovio.cofac.nomina.ui;

class AttendanceRollSupport {}
