package dalbelix;

import attachment.util.Codec;
import attachment.util.Log;
import bralalin.BralaLin;
import dalbelix.api.ApiServlet;
import dalbelix.escrow.Marketplace;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The start: reads dalbelix.properties (each key can be overridden with -D), serves ApiServlet at
 * /api on embedded Jetty and starts the block watcher.
 */
public final class Application {

	public static final String VERSION = "1.0.0";

	private static final Properties settings = new Properties();

	static {
		try (InputStream in = Application.class.getResourceAsStream("/dalbelix.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("dalbelix.properties cannot be read", e);
		}
		BralaLin.host = getProperty("dalbelix.nodeHost");
		BralaLin.port = Integer.parseInt(getProperty("dalbelix.nodePort"));
	}

	/** Hosts allowed to call the API; null lets every host in. */
	public static Set<String> allowedHosts = parseHosts(getProperty("dalbelix.allowedHosts"));

	public static final Clock clock = new Clock();

	/** Time in the node's timestamp units: seconds since the chain's epoch, 2013-11-24 12:00 UTC. */
	public static final class Clock {
		private static final long EPOCH_MILLIS = 1385294400000L;

		public long now() {
			return (System.currentTimeMillis() - EPOCH_MILLIS) / 1000;
		}
	}

	private Application() { }

	public static String getProperty(String name) {
		return System.getProperty(name, settings.getProperty(name));
	}

	public static boolean getBooleanProperty(String name) {
		return Boolean.parseBoolean(getProperty(name));
	}

	private static Set<String> parseHosts(String hosts) {
		if (Codec.trimToNull(hosts) == null)
			return null;
		Set<String> result = new HashSet<String>();
		for (String host : hosts.split(","))
			if (Codec.trimToNull(host) != null)
				result.add(host.trim());
		return result;
	}

	/** Serves the API on the port (0: any free port) and starts the block watcher. */
	public static Server start(int port) throws Exception {
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(ApiServlet.class, "/api");
		server.setHandler(context);
		server.start();
		Marketplace.instance.orderService.start();
		Log.info("Dalbelix " + VERSION + " serves http://localhost:" + server.getURI().getPort() + "/api, node at "
				+ NodeConfig.url() + ", market account " + Marketplace.instance.accountRs);
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(getProperty("dalbelix.apiPort"))).join();
	}
}
