/*
 * Builds an ordered list of sort entries through chained asc and desc calls. on() starts it, and
 * get() returns the live list in call order.
 */
package com.belnovio.common.querier;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Orders {
    
    List<Order> orders;

    private Orders() {
        orders = new ArrayList<>();
    }

    public static Orders on() {
        return new Orders();
    }
    
    public List<Order> get() {
        return orders;
    }

    public Orders asc(String property) {
        orders.add(Order.asc(property));
        return this;
    }

    public Orders desc(String property) {
        orders.add(Order.desc(property));
        return this;
    }

    @Override
    public String toString() {
        // Entries are joined as property,direction with "],[" between them. Entry a with type 1
        // and entry b with type 2 print as Orders{orders=[a,asc],[b,desc]}, since any type other
        // than 1 prints desc.
        String strOrders = orders.stream().map(o -> o.getProperty() + "," +((o.getType() == 1) ? "asc" : "desc")).collect(Collectors.joining("],["));
        return "Orders{" + "orders=[" + strOrders + "]}";
    }
    
}
