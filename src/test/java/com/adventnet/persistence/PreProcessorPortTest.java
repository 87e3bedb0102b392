/*
 * Checks that DefaultPreProcessor.install returns 1 while the port written in bin/.lock is free
 * and 9, with the port message, while a socket holds it.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/** DefaultPreProcessor.install refuses while the port written in bin/.lock is held. */
class PreProcessorPortTest {

    @Test
    void installChecksThePortInLockFile() throws Exception {
        try (ProductHome ph = new ProductHome(false)) {
            int port;
            try (ServerSocket probe = new ServerSocket(0)) {
                // The probe is closed at once, so the port is free for the first install.
                port = probe.getLocalPort();
            }
            ph.write("bin/.lock", port + "\n");
            assertEquals(1, ph.run("install", "com.adventnet.persistence.DefaultPreProcessor"), ph.output);
            // Binding the same port makes it busy for the second install.
            try (ServerSocket held = new ServerSocket(port)) {
                assertEquals(9, ph.run("install", "com.adventnet.persistence.DefaultPreProcessor"), ph.output);
                assertEquals("DBPort is already in use. Hence free the port.", ph.error);
            }
        }
    }
}
