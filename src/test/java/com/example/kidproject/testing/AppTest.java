package com.example.kidproject.testing;

import com.example.stubserver.StubServer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app as a user runs it: the stand-in server is up and the phone is quiet. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    protected Phone phone;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        phone = new Phone(server);
        phone.quiet = !Boolean.getBoolean("test.verbose");
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
