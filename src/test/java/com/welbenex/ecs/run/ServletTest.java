package com.welbenex.ecs.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The servlet runner in Jetty: the program a request names runs, and what it displays is the response. */
class ServletTest {

	/** A program whose run fails before it displays anything. */
	public static class FAILING {
		public com.welbenex.ecs.exec.Context setup(com.welbenex.ecs.exec.Context c) {
			return c;
		}

		public Object call(com.welbenex.ecs.exec.Context c) {
			throw new IllegalStateException("no data");
		}
	}

	private static Server server;
	private static String base;

	@BeforeAll
	static void start() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(new ServletHolder(servlet.class), "/run/*");
		ServletHolder zipped = new ServletHolder(servlet.class);
		zipped.setInitParameter("program", "com.welbenex.examples.call.CALLMAIN");
		zipped.setInitParameter("gzip", "true");
		handler.addServlet(zipped, "/zip/*");
		handler.addServlet(servlet.class, "/fail/*").setInitParameter("program", FAILING.class.getName());
		server.setHandler(handler);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	private static String get(String path, boolean gzip) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		if (gzip)
			c.setRequestProperty("Accept-Encoding", "gzip");
		assertEquals(200, c.getResponseCode());
		InputStream in = c.getInputStream();
		boolean zipped = "gzip".equals(c.getContentEncoding());
		if (zipped)
			in = new GZIPInputStream(in);
		return (zipped ? "gzip:" : "") + new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	@Test
	void requestChoosesTheProgramThatRunsAndAnswers() throws Exception {
		// no program yet: the form that asks for one
		String form = get("/run/", false);
		assertTrue(form.contains("<form method=\"get\" action=\"/run/\">"), form);
		// an unknown program: the form again, saying why
		String unknown = get("/run/?servlet=com.welbenex.NO_SUCH_PGM", false);
		assertTrue(unknown.contains("Invalid program 'com.welbenex.NO_SUCH_PGM'"), unknown);
		// a class that is not a COBOL program: the form again, and it does not become the program
		String other = get("/run/?servlet=java.lang.String", false);
		assertTrue(other.contains("Invalid program 'java.lang.String'"), other);
		// the program runs (and CALLs its subprogram) and its DISPLAY output is the answer
		String out = get("/run/?servlet=com/welbenex/examples/call/CALLMAIN.class", false);
		assertEquals("COUNT=0042 NAME=MAIN     RETURN-CODE=00007\n", out);
	}

	@Test
	void configuredProgramAnswersGzipped() throws Exception {
		assertEquals("gzip:COUNT=0042 NAME=MAIN     RETURN-CODE=00007\n", get("/zip/", true));
		assertEquals("COUNT=0042 NAME=MAIN     RETURN-CODE=00007\n", get("/zip/", false));
	}

	@Test
	void programThatFailsAnswersAnError() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/fail/").openConnection();
		assertEquals(500, c.getResponseCode());
	}
}
