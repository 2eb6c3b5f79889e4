/*
 * Serves each HTTP session as a terminal of the transaction environment, with a Terminal kept in
 * the session holding the presenter, the BMS controller and the next transaction and COMMAREA
 * between tasks. service turns the request's parameters into a FormRequest and picks the
 * transaction: the transid parameter, the terminal's pending one, or one started for its terminal
 * id. run then executes it with a DefaultTerminalBridgeFacility and chains IMMEDIATE returns, and
 * the reply is whatever the presenter displays afterwards. Paths under /css/ and /scripts/ skip
 * all this and are streamed from the class path.
 */
package com.welbenex.etp.transaction.web;

import com.welbenex.etp.presentation.api.FormRequest;
import com.welbenex.etp.presentation.controller.bms.BMSController;
import com.welbenex.etp.presentation.html.HTMLFormPresenter;
import com.welbenex.etp.transaction.bridge.DefaultTerminalBridgeFacility;
import com.welbenex.etp.transaction.bridge.TaskRetrieveData;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Program;
import com.welbenex.etp.transaction.link.ProgramManager;
import com.welbenex.etp.transaction.websocket.RetrieveDataHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The terminals of the transaction environment: each HTTP session is a terminal.  A request
 * runs the transaction it names (parameter "transid") or the one the terminal's last task left
 * (RETURN TRANSID, with its COMMAREA; a post always runs that one) or a START left for it; the posted form, the key pressed
 * (DFH_ENTER, DFH_CLEAR, DFH_PFn, DFH_PAn) and the cursor field (DFH_CURSOR) are its input.  The
 * answer is the page of the last map or text the task sent.  css/ and scripts/ are served from
 * the class path.
 */
public class TransactionServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by every servlet instance in the JVM, it numbers terminals in the order they are
	 * created.
	 */
	private static final AtomicInteger TERMINALS = new AtomicInteger();
	private static final String RESOURCES = "com/welbenex/etp/presentation/html/";

	private final transient Environment environment;
	private final transient Context namingContext;

	/** The state of one terminal between its tasks. */
	private static final class Terminal
	{
		/**
		 * Ids are the counter modulo 1000 in three digits: the 7th terminal is T007, the 1000th
		 * T000 and the 1001st T001 again.
		 */
		final String terminalId = String.format("T%03d", TERMINALS.incrementAndGet() % 1000);
		HTMLFormPresenter presenter;
		BMSController controller;
		String nextTransactionId;
		CommArea nextCommArea;
	}

	public TransactionServlet(Environment environment, Context namingContext)
	{
		this.environment = environment;
		this.namingContext = namingContext;
	}

	/**
	 * Gives one character for the key pressed, checking CLEAR, then PA1 to PA3, then PF1 to PF24;
	 * the first key found in that order wins, and a request with none gets the default.
	 */
	private static char aid(HttpServletRequest request)
	{
		if (request.getParameter("DFH_CLEAR") != null) return '_';
		for (int i = 1; i <= 3; i++)
			if (request.getParameter("DFH_PA" + i) != null) return "%>,".charAt(i - 1);
		for (int i = 1; i <= 24; i++)
			if (request.getParameter("DFH_PF" + i) != null) return "123456789:#@ABCDEFGHI[.<".charAt(i - 1);
		return '\'';
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String path = request.getPathInfo();
		// Paths containing .. are not served from the class path and go on to terminal handling
		// instead.
		if (path != null && (path.startsWith("/css/") || path.startsWith("/scripts/")) && !path.contains("..")) {
			serveResource(path.substring(1), response);
			return;
		}
		request.setCharacterEncoding("UTF-8");
		// getSession(true) creates the session if needed, so a browser's first request makes a new
		// Terminal whose presenter is given the request URI.
		HttpSession session = request.getSession(true);
		Terminal terminal = (Terminal) session.getAttribute("etp.terminal");
		if (terminal == null) {
			terminal = new Terminal();
			terminal.presenter = new HTMLFormPresenter(request.getRequestURI());
			terminal.controller = new BMSController(terminal.presenter);
			session.setAttribute("etp.terminal", terminal);
		}
		String page;
		// Locking the terminal keeps two requests of one session from running tasks on the same
		// presenter and pending state at once; the page is read before the lock is released.
		synchronized (terminal) {
			Map<String, String> fields = new HashMap<>();
			for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
				String name = names.nextElement();
				// Key, cursor and transid parameters are control data, not map fields.
				if (!name.startsWith("DFH_") && !name.equals("transid")) fields.put(name, request.getParameter(name));
			}
			FormRequest formRequest = new FormRequest(fields, aid(request), request.getParameter("DFH_CURSOR"));
			terminal.presenter.setRequest(formRequest);
			terminal.controller.updateFormRequest(formRequest);
			// A post answers the terminal's pending transaction; the page's own URL may still carry the
			// transid it was started with.
			String transactionId = "POST".equals(request.getMethod()) && terminal.nextTransactionId != null
					? null : request.getParameter("transid");
			CommArea commArea = null;
			TaskRetrieveData[] retrieveData = null;
			// Without a usable transid, the pending RETURN TRANSID and its COMMAREA are used; only
			// when none is pending is a START for this terminal id taken, and taking it removes
			// it, so it runs once.
			if (transactionId == null || transactionId.trim().isEmpty()) {
				transactionId = terminal.nextTransactionId;
				commArea = terminal.nextCommArea;
				Map<?, ?> started = transactionId == null ? RetrieveDataHolder.takeTransidForTerminal(terminal.terminalId) : null;
				if (transactionId == null && started != null) {
					transactionId = (String) started.get("transactionId");
					retrieveData = (TaskRetrieveData[]) started.get("retrieveData");
				}
			}
			// With nothing to run, the page is a prompt naming the terminal.
			if (transactionId == null || transactionId.trim().isEmpty())
				terminal.presenter.sendForm(terminal.presenter.createForm("Terminal " + terminal.terminalId + ": enter a transaction id."));
			else
				run(terminal, transactionId.trim(), commArea, retrieveData, request);
			page = terminal.presenter.getDisplay();
		}
		response.setContentType("text/html; charset=UTF-8");
		response.getWriter().write(page);
	}

	/** Runs the transaction and, while a task asks for it (RETURN TRANSID IMMEDIATE), the next. */
	private void run(Terminal terminal, String transactionId, CommArea commArea, TaskRetrieveData[] retrieveData,
			HttpServletRequest request)
	{
		String user = request.getRemoteUser() != null ? request.getRemoteUser() : param("userid", "ETPUSER");
		while (true) {
			// Cleared before each task, so a task that ends without RETURN TRANSID, or fails,
			// leaves nothing pending for the next request.
			terminal.nextTransactionId = null;
			terminal.nextCommArea = null;
			DefaultTerminalBridgeFacility facility = new DefaultTerminalBridgeFacility(param("applid", "ETP"),
					param("sysid", "ETP1"), terminal.terminalId, user, transactionId, terminal.controller);
			if (retrieveData != null)
				for (TaskRetrieveData data : retrieveData) facility.addTaskRetrieveData(data);
			try {
				// The transaction is looked up afresh on each run and linked with the COMMAREA,
				// which is null when none is pending.
				Program program = new ProgramManager().getTransaction(transactionId, environment, facility, namingContext, null);
				program.link(commArea);
			} catch (TransactionException e) {
				// Either failure shows a message page and stops chaining, and the pending state
				// stays cleared.
				terminal.presenter.sendForm(terminal.presenter.createForm("Transaction " + transactionId + " ended with "
						+ e + (e.getExceptionText().isEmpty() ? "" : ": " + e.getExceptionText())));
				return;
			} catch (RuntimeException e) {
				terminal.presenter.sendForm(terminal.presenter.createForm("Transaction " + transactionId + " abended: " + e));
				return;
			}
			terminal.nextTransactionId = facility.getNextTransactionId();
			terminal.nextCommArea = facility.getNextCommArea();
			// Only RETURN TRANSID IMMEDIATE loops: when A returns TRANSID B IMMEDIATE, B runs at
			// once in the same request with A's COMMAREA, and START retrieve data goes to the
			// first task only.
			if (!facility.isNextTransactionImmediate()) return;
			transactionId = terminal.nextTransactionId;
			commArea = terminal.nextCommArea;
			retrieveData = null;
		}
	}

	/**
	 * Reads environment settings such as applid, sysid and userid, falling back to the given
	 * default when unset.
	 */
	private String param(String name, String otherwise)
	{
		Object value = environment.get(name);
		return value != null ? value.toString() : otherwise;
	}

	private void serveResource(String path, HttpServletResponse response) throws IOException
	{
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(RESOURCES + path)) {
			if (in == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			// Anything not ending in .css is sent as JavaScript; a missing resource answers 404.
			response.setContentType(path.endsWith(".css") ? "text/css" : "application/javascript");
			response.setCharacterEncoding(StandardCharsets.UTF_8.name());
			OutputStream out = response.getOutputStream();
			in.transferTo(out);
		}
	}
}
