/*
 * Tests MatlabServer by playing both sides of its protocol. A thread drives the server loop:
 * startServer, then nextCmd, then isGet and cmdData, answered with sendValue or sendOK, and
 * finally exitOnDisconnect. The test thread is the client. It accepts the server's connection back
 * on a free port and reads the command port from it. It acknowledges that port, then connects to
 * it, writes text requests that each end with an ESI_REQUEST_EOM line, and reads serialized reply
 * objects in request order. The second test shows that end-of-stream from the client ends the
 * loop.
 */
package com.elranex.component.matlabserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MatlabServerTest {

    /** The MATLAB side's loop as the part's startup script runs it, the client side as the part's channel does. */
    @Test
    void answersRequestsTheWayTheChannelExpects() throws Exception {
        MatlabServer server = new MatlabServer();
        // Filled on the server thread with each evaluate body, and read only after the join.
        List<String> evaluated = new ArrayList<>();
        // Starts true, so a false at the end can only come from exitOnDisconnect having been
        // reached and returning false.
        boolean[] exit = {true};
        // Port 0 lets the OS pick a free port; startServer is given that port to connect back to.
        try (ServerSocket callback = new ServerSocket(0)) {
            int port = callback.getLocalPort();
            Thread matlab = new Thread(() -> {
                try {
                    server.startServer(port);
                    while (server.nextCmd()) {
                        if (server.isGet()) {
                            // A get for "v" answers a one-dimensional array, which the client
                            // reads as the matrix {{1, 2}}. Any other name sends null, which
                            // reaches the client as an Exception.
                            server.sendValue(server.cmdData().equals("v") ? new double[] {1, 2} : null);
                        } else {
                            evaluated.add(server.cmdData());
                            server.sendOK();
                        }
                    }
                    exit[0] = server.exitOnDisconnect();
                } catch (Exception e) {
                    // Wraps checked exceptions so they fit the Runnable; a failure here shows up
                    // as a failed read on the client side.
                    throw new IllegalStateException(e);
                }
            });
            matlab.start();
            try (Socket back = callback.accept()) {
                // startServer leaves a file named after the callback port in the working
                // directory; the assertion proves it was written and removes it.
                assertTrue(new File(port + ".txt").delete());
                // The first line on the callback connection is the port the server listens on for
                // commands.
                int cmdPort = Integer.parseInt(new BufferedReader(new InputStreamReader(back.getInputStream())).readLine());
                new PrintWriter(back.getOutputStream(), true).println("ESI SUCCESS");
                try (Socket cmd = new Socket("localhost", cmdPort)) {
                    PrintWriter out = new PrintWriter(cmd.getOutputStream(), true);
                    // The ObjectInputStream constructor blocks until it has read the server's
                    // stream header.
                    ObjectInputStream in = new ObjectInputStream(cmd.getInputStream());
                    // Each request is a header line, body lines and an EOM line; TEST has an empty
                    // body. With print and auto-flush, nothing is sent until the println below
                    // flushes all five requests together.
                    out.print("ESI_REQUEST_TEST\n\nESI_REQUEST_EOM\n");
                    out.print("ESI_REQUEST_GET:\nv\nESI_REQUEST_EOM\n");
                    out.print("ESI_REQUEST_GET:\nw\nESI_REQUEST_EOM\n");
                    out.print("ESI_REQUEST_EVALUATE:\na=1\nb=2\nESI_REQUEST_EOM\n");
                    out.println("ESI_REQUEST_SHUTDOWN\nfalse\nESI_REQUEST_EOM");
                    // Replies come in request order: TEST, get v, get w, evaluate (sendOK) and
                    // shutdown.
                    assertEquals("ESI SUCCESS", in.readObject());
                    assertArrayEquals(new double[][] {{1, 2}}, (double[][]) in.readObject());
                    assertEquals("Variable does not exist or is set to null", ((Exception) in.readObject()).getMessage());
                    assertEquals("ESI SUCCESS", in.readObject());
                    assertEquals("ESI SUCCESS", in.readObject());
                }
            }
            // Bounded wait, so a server stuck in nextCmd cannot hang the test.
            matlab.join(5000);
        }
        assertEquals(List.of("a=1\nb=2\n"), evaluated);
        assertFalse(exit[0]);
    }

    /** A client that stops sending (here a half-close) ends the server's loop instead of keeping it answering. */
    @Test
    void aClientThatStopsSendingEndsTheLoop() throws Exception {
        MatlabServer server = new MatlabServer();
        try (ServerSocket callback = new ServerSocket(0)) {
            int port = callback.getLocalPort();
            Thread matlab = new Thread(() -> {
                try {
                    server.startServer(port);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                while (server.nextCmd()) {
                    server.sendOK();
                }
            });
            matlab.start();
            try (Socket back = callback.accept()) {
                new File(port + ".txt").delete();
                int cmdPort = Integer.parseInt(new BufferedReader(new InputStreamReader(back.getInputStream())).readLine());
                new PrintWriter(back.getOutputStream(), true).println("ESI SUCCESS");
                try (Socket cmd = new Socket("localhost", cmdPort)) {
                    // Half-close: the server reads end-of-stream while the socket stays open, and
                    // nextCmd then returns false.
                    cmd.shutdownOutput();
                    matlab.join(5000);
                    assertFalse(matlab.isAlive());
                }
            }
        }
    }
}
