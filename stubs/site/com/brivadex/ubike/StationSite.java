// Stand-in for the station site that MainActivity reads (info04.php, then info3b.php?sno=… for each
// station): a small HTTP server on this machine, reached through the JVM's proxy setting. It serves
// both pages from a data file, read on every request, one station a line:
// sno,name,address,lat,lng,bikes,free slots.
package com.brivadex.ubike;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class StationSite {

	private final HttpServer server;

	/** Starts the site and points the JVM's HTTP proxy at it. */
	public StationSite(Path data) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String page = page(Files.readAllLines(data, StandardCharsets.UTF_8), exchange.getRequestURI());
			byte[] body = (page == null ? "Not Found" : page).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private static String page(Iterable<String> lines, URI uri) {
		StringBuilder page = new StringBuilder("<html><body>\n");
		for (String line : lines) {
			String[] s = line.split(",");
			if (uri.getPath().equals("/info04.php")) {
				page.append("<tr><td><a href=\"info3b.php?sno=" + s[0] + "\">" + s[1] + "</a></td><td class=\"point02\">"
						+ s[5] + "/輛</td><td class=\"point03\">" + s[6] + "/輛</td></tr>\n");
			} else if (uri.getPath().equals("/info3b.php") && ("sno=" + s[0]).equals(uri.getQuery())) {
				String script = "<script>var sna = '" + s[1] + "'; var adr = '" + s[2] + "'; var sbi='" + s[5]
						+ "'; var sus = '" + s[6] + "';</script>\n";
				// once for the map marker, once for its info window
				return page + "new google.maps.LatLng(" + s[3] + ", " + s[4] + ");\n" + script + script;
			}
		}
		return uri.getPath().equals("/info04.php") ? page.toString() : null;
	}
}
