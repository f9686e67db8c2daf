/*
 * Carries one person record that can be cliente, proveedor, empleado and operador at once. Each
 * role has its own boolean, followed by a block of fields named with that role's prefix. Each
 * field has a getter/setter pair that stores or returns the value as given, with no validation,
 * defaults or links between fields. Primitive fields start at 0 or false and the String and
 * BigDecimal fields start at null, so an unset id reads 0 and an unset amount reads null.
 */
package com.belnovio.cofac.dto.empresa;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;

public class PersonaDto extends AbstractDto {
    /**
     * Fields have package access, so other classes in com.belnovio.cofac.dto.empresa can read and
     * write them without going through the setters.
     */
    int id;
    String nombre;
    String rfc;
    String curp;
    /**
     * Held as one String however many regímenes it names; this class does no splitting or parsing
     * of it.
     */
    String regimenesFiscales;
    String paisResidencia;
    String identificacionFiscal;
    /**
     * The role flags are independent: setting cliente to false does not clear the cliente-prefixed
     * fields below, and nothing here stops several flags from being true together.
     */
    boolean cliente;
    String numeroCliente;
    String usoPredeterminado;

    String clienteCorreoVentas;
    String clienteCorreoPagos;
    boolean clienteCredito;
    /**
     * The BigDecimal amounts stay null until set, unlike the int day counts, which start at 0, so
     * code reading these amounts has to handle null.
     */
    BigDecimal clienteSaldoInicial;
    BigDecimal clienteLimiteCredito;
    /**
     * clienteDiasCredito is an int count, while clientePeriodoPago and clienteDiaPago are free
     * text whose format is not checked here.
     */
    int clienteDiasCredito;
    String clientePeriodoPago;
    String clienteDiaPago;

    /**
     * The agente is kept both as an int id and as a String, and each has its own setter, so the
     * two can disagree if only one is set.
     */
    int agenteVentasId;
    String agenteVentas;

    boolean proveedor;
    String numeroProveedor;
    String tipoProveedor;
    String tipoServicio;
    String proveedorCorreoPagos;
    boolean proveedorCredito;
    int proveedorDiasCredito;

    boolean empleado;
    /**
     * empleadoId and empleadoNumero are separate ints, and both read 0 until set.
     */
    int empleadoId;
    int empleadoNumero;
    boolean operador;

    String extra;

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return this.nombre;
    }
    public void setNombre(String x) {
        this.nombre = x;
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public String getCurp() {
        return curp;
    }

    public void setCurp(String curp) {
        this.curp = curp;
    }

    public String getRegimenesFiscales() {
        return regimenesFiscales;
    }

    public void setRegimenesFiscales(String regimenesFiscales) {
        this.regimenesFiscales = regimenesFiscales;
    }

    public String getPaisResidencia() {
        return paisResidencia;
    }

    public void setPaisResidencia(String paisResidencia) {
        this.paisResidencia = paisResidencia;
    }

    public String getIdentificacionFiscal() {
        return identificacionFiscal;
    }

    public void setIdentificacionFiscal(String identificacionFiscal) {
        this.identificacionFiscal = identificacionFiscal;
    }

    /**
     * Boolean getters use the is prefix, so JavaBeans-style tools see this property as cliente
     * rather than isCliente; the same holds for every boolean field here.
     */
    public boolean isCliente() {
        return cliente;
    }

    public void setCliente(boolean cliente) {
        this.cliente = cliente;
    }

    public String getNumeroCliente() {
        return numeroCliente;
    }

    public void setNumeroCliente(String numeroCliente) {
        this.numeroCliente = numeroCliente;
    }

    public String getUsoPredeterminado() {
        return usoPredeterminado;
    }

    public void setUsoPredeterminado(String usoPredeterminado) {
        this.usoPredeterminado = usoPredeterminado;
    }

    public String getClienteCorreoVentas() {
        return clienteCorreoVentas;
    }

    public void setClienteCorreoVentas(String clienteCorreoVentas) {
        this.clienteCorreoVentas = clienteCorreoVentas;
    }

    public String getClienteCorreoPagos() {
        return clienteCorreoPagos;
    }

    public void setClienteCorreoPagos(String clienteCorreoPagos) {
        this.clienteCorreoPagos = clienteCorreoPagos;
    }

    public boolean isClienteCredito() {
        return clienteCredito;
    }

    public void setClienteCredito(boolean clienteCredito) {
        this.clienteCredito = clienteCredito;
    }

    public BigDecimal getClienteSaldoInicial() {
        return clienteSaldoInicial;
    }

    public void setClienteSaldoInicial(BigDecimal clienteSaldoInicial) {
        this.clienteSaldoInicial = clienteSaldoInicial;
    }

    public BigDecimal getClienteLimiteCredito() {
        return clienteLimiteCredito;
    }

    public void setClienteLimiteCredito(BigDecimal clienteLimiteCredito) {
        this.clienteLimiteCredito = clienteLimiteCredito;
    }

    public int getClienteDiasCredito() {
        return clienteDiasCredito;
    }

    public void setClienteDiasCredito(int clienteDiasCredito) {
        this.clienteDiasCredito = clienteDiasCredito;
    }

    public String getClientePeriodoPago() {
        return clientePeriodoPago;
    }

    public void setClientePeriodoPago(String clientePeriodoPago) {
        this.clientePeriodoPago = clientePeriodoPago;
    }

    public String getClienteDiaPago() {
        return clienteDiaPago;
    }

    public void setClienteDiaPago(String clienteDiaPago) {
        this.clienteDiaPago = clienteDiaPago;
    }

    public int getAgenteVentasId() {
        return agenteVentasId;
    }

    public void setAgenteVentasId(int agenteVentasId) {
        this.agenteVentasId = agenteVentasId;
    }

    public String getAgenteVentas() {
        return agenteVentas;
    }

    public void setAgenteVentas(String agenteVentas) {
        this.agenteVentas = agenteVentas;
    }

    public boolean isProveedor() {
        return proveedor;
    }

    public void setProveedor(boolean proveedor) {
        this.proveedor = proveedor;
    }

    public String getNumeroProveedor() {
        return numeroProveedor;
    }

    public void setNumeroProveedor(String numeroProveedor) {
        this.numeroProveedor = numeroProveedor;
    }

    public String getTipoProveedor() {
        return tipoProveedor;
    }

    public void setTipoProveedor(String tipoProveedor) {
        this.tipoProveedor = tipoProveedor;
    }

    public String getTipoServicio() {
        return tipoServicio;
    }

    public void setTipoServicio(String tipoServicio) {
        this.tipoServicio = tipoServicio;
    }

    public String getProveedorCorreoPagos() {
        return proveedorCorreoPagos;
    }

    public void setProveedorCorreoPagos(String proveedorCorreoPagos) {
        this.proveedorCorreoPagos = proveedorCorreoPagos;
    }

    public boolean isProveedorCredito() {
        return proveedorCredito;
    }

    public void setProveedorCredito(boolean proveedorCredito) {
        this.proveedorCredito = proveedorCredito;
    }

    public int getProveedorDiasCredito() {
        return proveedorDiasCredito;
    }

    public void setProveedorDiasCredito(int proveedorDiasCredito) {
        this.proveedorDiasCredito = proveedorDiasCredito;
    }

    public boolean isEmpleado() {
        return empleado;
    }

    public void setEmpleado(boolean empleado) {
        this.empleado = empleado;
    }

    public int getEmpleadoId() {
        return empleadoId;
    }

    public void setEmpleadoId(int empleadoId) {
        this.empleadoId = empleadoId;
    }

    public int getEmpleadoNumero() {
        return empleadoNumero;
    }

    public void setEmpleadoNumero(int empleadoNumero) {
        this.empleadoNumero = empleadoNumero;
    }

    public boolean isOperador() {
        return operador;
    }

    public void setOperador(boolean operador) {
        this.operador = operador;
    }

    /**
     * extra is stored and returned as given; this class never reads or interprets its contents.
     */
    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
