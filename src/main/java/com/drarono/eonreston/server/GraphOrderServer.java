/*
 * Contract for supplying order bytes and saving an order string.
 */
package com.drarono.eonreston.server;

public interface GraphOrderServer {
    byte[] getOrderData();

    void saveOrder(String order);
}
