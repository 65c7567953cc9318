// Starts the REST server replacement on this machine, points the app at it and at the local XMPP
// server, and runs the app's start (AppStart) in Robolectric. Used by tools/start.sh.
package server;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class Start {
    public static void main(String[] args) throws Exception {
        ApiServer api = ApiServer.start(0);
        System.setProperty("deer.host", "127.0.0.1:" + api.port());
        System.setProperty("deer.protocol", "http");
        System.setProperty("deer.xmpp.host", "127.0.0.1");
        System.setProperty("deer.dialcode.url", "http://127.0.0.1:" + api.port() + "/static/dial_code.json");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        api.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
