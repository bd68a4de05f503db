/*
 * Sends a one-line stop command over a local TCP socket, then blocks until the peer answers or
 * closes the connection.
 */
package com.zalrorel.download;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 *  Main class for connecting with DM's "Stop Socket" (port 10536)
 *  and sending the "stop" command, then waiting for the reply.
 */
public final class DMStopper {
    private DMStopper() {
    }

    public static void main(String[] args) {
        try {
            // A null host resolves to the loopback address, and the cast selects the String-host
            // constructor.
            try (Socket s = new Socket((String) null, 10536)) { 
                s.getOutputStream().write(("stop\n").getBytes());                
                System.out.println("Waiting for the application to stop");
                // The reply line is discarded; returning only means a line arrived or the stream
                // ended.
                new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            } 
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            System.err.println("Error stopping the application");
        } catch (IOException ex) {
            ex.printStackTrace();
            System.err.println("Error stopping the application");
        }
    }
}
