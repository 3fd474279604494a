/*
 * Declares send, receive and establish operations, with establish returning a boolean.
 */
package com.dradania.uart;

public interface UartController {
    void send();

    void receive();

    boolean establish();

}
