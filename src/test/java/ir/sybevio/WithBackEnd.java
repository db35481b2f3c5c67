package ir.sybevio;

import backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.File;
import java.nio.file.Files;

/**
 * Base of the test classes that talk to the back end: its stand-in serves a fresh folder on
 * 127.0.0.1, and germandic.domain points the app at it before MyApp is created for each test.
 */
public abstract class WithBackEnd {
    protected static BackendServer server;
    protected static File served;

    @BeforeClass
    public static void startBackEnd() throws Exception {
        served = Files.createTempDirectory("backend").toFile();
        server = new BackendServer(0, served);
        server.start();
        System.setProperty("germandic.domain", server.getDomain());
    }

    @AfterClass
    public static void stopBackEnd() {
        server.stop();
        System.clearProperty("germandic.domain");
    }
}
