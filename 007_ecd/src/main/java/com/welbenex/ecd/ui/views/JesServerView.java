/*
 * Polls a server over HTTP or HTTPS for an XML job list and shows it in an Eclipse view as a
 * sortable SWT tree, one top-level row per job. A finished job's message log, steps and DD
 * datasets are loaded only when its row is expanded. A java.util.Timer calls refreshJobsTree off
 * the UI thread, which starts a short thread whose Display.syncExec runs refreshJESJobs, so both
 * the network read and the tree edits happen on the UI thread. The fields isPolling, timer,
 * refreshThread, expandThread, sortColumn and isAscend are shared by the timer, the part listener
 * and the UI handlers; waitForRefreshThread keeps expansion and sorting from overlapping a
 * refresh. Context-menu actions send job commands, a double-click opens a DD listing in a
 * read-only text editor, and column widths are read from and saved to the plugin preference store.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.CobolPluginImages;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * EBP Server View
 * <p>
 * This view is used to display an emulated JES log
 * from an active running EBP Server using the given
 * EBP Server URL.
 * </p>
 * 
 */
public class JesServerView extends ViewPart {

	/**
	 * Title passed to every ECErrorDialog.openError call in this view.
	 */
	static String JESSERVER_TITLE = "EBP Server";
	
	/**
	 * Toggled by the part listener's partVisible/partHidden; the refresh runnable fetches only
	 * while it is true, and setServerSettings uses it to choose between interrupting and waiting
	 * for a refresh.
	 */
	Boolean viewVisible = false;
	/**
	 * Added to the workbench page in createPartControl and removed in dispose.
	 */
	IPartListener2 jesServerViewPartListener;

	/**
	 * Top-level items are jobs: column 0 holds the job ID and getData() holds the state string.
	 * Children are the message-log item (data "MSG=...") and step items (no data); DD items under
	 * steps carry "DD=..." data. The "INIT" data key marks a job whose outputs were already
	 * loaded.
	 */
	private Tree jesTree;

	// Operational thread used to refresh JCL job list
	Thread refreshThread;
	
	// Operational thread used to expand output files
	Thread expandThread;
	
	// The column used to sort job names / descriptions
	int sortColumn = 0;
	
	// Current sort direction
	boolean isAscend = true;
	
	// Image used for ascending sort direction
	private static Image ascendImg = CobolPluginImages.DESC_EBP_SORTASCEND.createImage();
	
	// Image used for descending sort direction
	private static Image descendImg = CobolPluginImages.DESC_EBP_SORTDESCEND.createImage();
	
	// The URL used to connect to the EBP Server (default setting)
	private String restJesUrl = "http://localhost:8080/ebp";
	
	// The amount of time to delay refreshes of the JCL job listing.
	int delay = 1;
	
	// The amount of time between refreshes of the JCL job listing
	// by default.  This gets initialized during the part control
	// creation method call
	int period = 10000;
	
	// The Timer instance used to operate the JES view refreshes.
	// The timer gets initialized after the part control is 
	// initialized.
	Timer timer;
	
	// The Unique ID used by the Eclipse plugin for the JES View
	public static final String ID = "com.welbenex.ecd.ui.views.JesServerView";
	
	// The Build Version from an active EBP Server.
	String buildVersion = "0.0.0";

	// Current Polling Switch
	// When set to 'false', the JES Server view assumes the
	// connection to the EBP Server is down or the view has
	// just been activated.  Timer operations are then handled
	// accordingly to keep the view operational.
	boolean isPolling = false;
	
	// Column sizes
	// Set when the part control is instantiated
	String[] colSizesArray;
	
	// Default column sizes (initialized)
	String defaultColSizes = "100,110,70,100,100,100,100,100,100,100,200";
	
	// Column titles
	String[] colTitles = {"JOB ID", "JOB NAME", "CLASS", "TYPE", "USER", "STATE", "SUBMITTED", "INITIATED", "COMPLETED", "TIME", "MESSAGE"};
	
	/**
	 * Columns in creation order; colSizeListener maps a resized column to its index in
	 * colSizesArray through this list.
	 */
	ArrayList<TreeColumn> colList;
	
	public void setServerSettings(String serverUrl, int refreshPeriod) {

		restJesUrl = serverUrl;
		if (restJesUrl.endsWith("/")) {
			restJesUrl = restJesUrl.substring(0,restJesUrl.length()-1);
		}
		
		period = refreshPeriod;
		
		// Cancel current timer
		timer.cancel();
		
		// Turn off refresh switch
		isPolling = false;
		
		// Kill active refresh fetching thread
		if (refreshThread != null && refreshThread.isAlive()) {
			
			// If the view is not visible, interrupt the active
			// thread.  Else, wait for the thread to complete.
			// Active refresh thread does not need to be interrupted.
			if (!viewVisible) {
				// waitForRefreshThread pumps events through Display.getCurrent(), so the other
				// branch has to run on the UI thread.
				refreshThread.interrupt();
			} else {
				try {
					waitForRefreshThread();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Remove active items from JES View
		jesTree.removeAll();
		
		// refreshJESJobs puts an arrow image only on the current sort column, so the old column's
		// image is cleared before resetting to column 0 ascending.
		jesTree.getColumn(sortColumn).setImage(null);
		sortColumn = 0;
		isAscend = true;
		
		// Restart timer
		timer = new Timer();
		isPolling = true;
		// First run after delay (1 ms), then every period ms. The task runs on the Timer's own
		// thread, not the UI thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				refreshJobsTree();
			}
		}, delay, period);
	}

	/**
	 * Create contents of the view part.
	 * 
	 * @param parent
	 */
	@Override
	@SuppressWarnings({ "rawtypes" })
		public void createPartControl(Composite parent) {
		
		IPreferenceStore cobolPrefs = CobolPlugin.getDefault().getPreferenceStore();
		
		// Server URL from preferences, with one trailing slash stripped as in setServerSettings.
		restJesUrl = cobolPrefs.getString("JESServerPrefsPage.JesServer");
		if (restJesUrl.endsWith("/")) {
			restJesUrl = restJesUrl.substring(0,restJesUrl.length()-1);
		}			
		
		// Used as the Timer period in milliseconds; Timer.schedule throws IllegalArgumentException
		// when it is zero or negative.
		period = cobolPrefs.getInt("JESServerPrefsPage.JesRefresh");
		
		jesTree = new Tree(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		String jesFontString = cobolPrefs.getString("CobolIDEFontsPrefPage.EBPViewFont");
		// Font preference is "name::height::style", e.g. "Courier New::10::0" gives a 10-point
		// normal Courier New font. Fewer than three parts or a non-numeric height throws here.
		String[] fontParts = jesFontString.split("::");
		jesTree.setFont(new org.eclipse.swt.graphics.Font(parent.getDisplay(),fontParts[0],Integer.valueOf(fontParts[1]),Integer.valueOf(fontParts[2])));
		jesTree.setHeaderVisible(true);		
		jesTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		String colSizes = cobolPrefs.getString("CobolIDEFontsPrefPage.EBPViewCols");
		
		// Widths are a comma list in column order, and it needs at least as many entries as
		// colTitles (11); a shorter list throws at setWidth.
		if (colSizes == null || colSizes.isEmpty()) {
			colSizes = defaultColSizes;
		}
		
		TreeColumn col;
		
		colSizesArray = colSizes.split(",");
		
		// Each column gets the resize listener, which records its width for dispose to save, and
		// the selection listener, which sorts by it.
		for(int i = 0; i < colTitles.length; i++) {
			
			col = new TreeColumn(jesTree, SWT.NONE);
			col.setWidth(Integer.valueOf(colSizesArray[i]));
			col.setResizable(true);
			col.setText(colTitles[i]);
			col.addControlListener(colSizeListener);
			col.addSelectionListener(columnListener);
		}	
		
		colList = new ArrayList<TreeColumn>(Arrays.asList(jesTree.getColumns()));
		
		// If the default SSL context can't be obtained, the view stops here with empty columns: no
		// listeners, menu, part listener or timer are set up.
		if (!setUpConnections())
			return;
		
		// Queried once; on failure an error dialog is shown and "0.0.0" is kept.
		buildVersion = getVersion();
		
		jesTree.addTreeListener(new TreeListener() {
			public void treeCollapsed(TreeEvent arg0) {
				// EMPTY
			}

			// Waits for any running refresh so the item isn't disposed or rebuilt mid-expansion.
			// The expansion is then posted through syncExec from a new thread, so it runs after
			// this event handler returns. expandThread is kept so refreshJobsTree can wait for it.
			public void treeExpanded(TreeEvent arg0) {

				final TreeItem treeItem = (TreeItem) arg0.item;

				if (refreshThread != null && refreshThread.isAlive()) {
					try {
						waitForRefreshThread();
					} catch (InterruptedException e) {
						// EMPTY
						return;
					}
				}
				
				// The row may have been disposed by the refresh that was just awaited.
				if (jesTree == null || jesTree.isDisposed() || treeItem == null || treeItem.isDisposed()) {
					return;
				}
				
				expandThread = new Thread(new Runnable() {
					public void run() {
						try {
							Display.getDefault().syncExec(new Runnable() {
								public void run() {
									expandTreeItem(treeItem);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				expandThread.start();
			}
		});
		
		jesTree.addMouseListener(new MouseListener() {

			@Override
			public void mouseDoubleClick(MouseEvent arg0) {
				
				// Only a left-button double-click opens a listing.
				if (arg0.button != 1)
					return;
				
				TreeItem dblClickItem = jesTree.getSelection()[0];
				
				String dd = (String)dblClickItem.getData();
				
				// Job rows hold a state string and step rows hold no data, so only DD and
				// message-log leaves pass.
				if (dd == null ||               // not a valid listing.
					 !(dd.startsWith("DD=") ||  // Covers all other cases, but let's check anyways...
					 dd.startsWith("MSG="))) {
					
					return;
				}
				
				String stepName = "";
				
				TreeItem dsnItem = null;
				
				// A DD item sits under a step under the job, while a message-log item sits
				// directly under the job and leaves stepName empty. For example, DD data
				// "DD=SYSOUT" under step "STEP1" under job "J1" gives OpenDDEditor("J1", "STEP1",
				// "DD=SYSOUT").
				if (dd.startsWith("DD=")) {
					dsnItem = dblClickItem.getParentItem();
					stepName = dsnItem.getText(0);
					dsnItem = dsnItem.getParentItem();
				} else {
					// It's a message log listing
					dsnItem = dblClickItem.getParentItem();
				}
				
				OpenDDEditor(dsnItem.getText(0),stepName,dd);
			}

			@Override
			public void mouseDown(MouseEvent arg0) {
				// EMPTY
			}

			@Override
			public void mouseUp(MouseEvent arg0) {
				// EMPTY
			}
		});	
		
		Menu ecdMenu = new Menu(jesTree);
		jesTree.setMenu(ecdMenu);

		// Cancel, Suspend and Restart act on the first selected row only; menuShown enables them
		// only when that row is a top-level job.
		final MenuItem jesCancelMenu = new MenuItem(ecdMenu, SWT.NONE);
		jesCancelMenu.setText("Cancel Job");
		jesCancelMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event arg0) {
				
				TreeItem item = jesTree.getSelection()[0];
				
				menuHandler("cancel",item.getText(0));
			}
		});

		final MenuItem jesSuspendMenu = new MenuItem(ecdMenu, SWT.NONE);
		jesSuspendMenu.setText("Suspend Job");
		jesSuspendMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event arg0) {
				
				TreeItem item = jesTree.getSelection()[0];
				
				// Suspend sends the "checkpoint" action to the server.
				menuHandler("checkpoint",item.getText(0));
			}
		});
		
		final MenuItem jesRestartMenu = new MenuItem(ecdMenu, SWT.NONE);
		jesRestartMenu.setText("Restart Job");
		jesRestartMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event arg0) {
				
				TreeItem item = jesTree.getSelection()[0];
				
				menuHandler("restart",item.getText(0));
			}
		});
		
		final MenuItem jesPurgeMenu = new MenuItem(ecdMenu, SWT.NONE);
		jesPurgeMenu.setText("Purge Job");
		jesPurgeMenu.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event arg0) {
				
				// Purge sends one request per selected row.
				for (TreeItem item : jesTree.getSelection()) {					
					menuHandler("purge",item.getText(0));
				}
			}
		});
		
		// Every item is disabled first and then re-enabled by state. RUNNING gives Cancel and
		// Suspend; QUEUED gives Cancel, Suspend and Purge; SUSPENDED gives Cancel and Restart;
		// HELD gives Restart and Purge; any other (finished) state gives Purge only.
		ecdMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent event) {

				jesCancelMenu.setEnabled(false);
				jesSuspendMenu.setEnabled(false);
				jesRestartMenu.setEnabled(false);
				jesPurgeMenu.setEnabled(false);
				
				if (jesTree.getSelectionCount() <= 0)
					return;
				
				// With several rows selected, any child item hides the menu. If none is RUNNING,
				// only Purge is enabled; otherwise the code falls through to the rules for the
				// first selected row.
				if (jesTree.getSelectionCount() > 1) {
					
					boolean canPurge = true;
					
					for (TreeItem item : jesTree.getSelection()) {
						
						if (item.getParentItem() != null) {
							if (ecdMenu.isVisible()) // disable pop-up
								ecdMenu.setVisible(false);
							return;
						}
						
						if (((String)item.getData()).equals("RUNNING")) {
							canPurge = false;
							break;
						}
					}
					
					if (canPurge) {
						jesPurgeMenu.setEnabled(true);
						return;
					}
				}
						
				TreeItem item = jesTree.getSelection()[0];
				
				if (item.getParentItem() != null) {
					if (ecdMenu.isVisible()) // disable pop-up
						ecdMenu.setVisible(false);
					return;
				} else {
					if (!ecdMenu.isVisible())
						ecdMenu.setVisible(true);
				}
				
				// The state string that refreshJESJobs stored from field 5 of the job description.
				String state = (String)item.getData();
				
				if (state.equals("RUNNING")) {
					jesCancelMenu.setEnabled(true);
					jesSuspendMenu.setEnabled(true);
				} else if (state.equals("QUEUED")) {
					jesCancelMenu.setEnabled(true);
					jesSuspendMenu.setEnabled(true);
					jesPurgeMenu.setEnabled(true);
				} else if (state.equals("SUSPENDED")) {
					jesCancelMenu.setEnabled(true);
					jesRestartMenu.setEnabled(true);
				} else if (state.equals("HELD")) {
					jesRestartMenu.setEnabled(true);
					jesPurgeMenu.setEnabled(true);
				} else if (!state.equals("QUEUED") &&
						   !state.equals("RUNNING") &&
						   !state.equals("SUSPENDED") &&
						   !state.equals("HELD")) {
					jesPurgeMenu.setEnabled(true);
				}
			}
		});
		
		// The Timer is created in partOpened, and also by setServerSettings and by refreshJobsTree
		// when polling restarts.
		jesServerViewPartListener = new IPartListener2() {
			
			@Override
			public void partActivated(IWorkbenchPartReference partRef) {
				// EMPTY
			}

			@Override
			public void partBroughtToTop(IWorkbenchPartReference partRef) {
				// EMPTY
			}

			@Override
			public void partClosed(IWorkbenchPartReference partRef) {
				// The page reports events for every part, so each handler filters on this view's
				// ID.
				if (partRef.getId().equalsIgnoreCase(ID)) {
					// A cancelled Timer can't be scheduled again, which is why partOpened,
					// setServerSettings and refreshJobsTree create a new one.
					timer.cancel();
					isPolling = false;
				}	
			}

			@Override
			public void partDeactivated(IWorkbenchPartReference partRef) {
				// EMPTY
			}

			@Override
			public void partOpened(IWorkbenchPartReference partRef) {
				if (partRef.getId().equalsIgnoreCase(ID)) {
					timer = new Timer();
					isPolling = true;
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							refreshJobsTree();
						}
					}, delay, period);
				}
			}

			@Override
			public void partHidden(IWorkbenchPartReference partRef) {
				if (partRef.getId().equalsIgnoreCase(ID)) {
					viewVisible = false;
				}
			}

			@Override
			public void partVisible(IWorkbenchPartReference partRef) {
				if (partRef.getId().equalsIgnoreCase(ID)) {
					viewVisible = true;
				}
			}

			@Override
			public void partInputChanged(IWorkbenchPartReference partRef) {
				// EMPTY
			}
		};
		
		getSite().getPage().addPartListener(jesServerViewPartListener);
		
		CobolPlugin.getDefault().getPreferenceStore()
				.addPropertyChangeListener(new IPropertyChangeListener() {
			
					@Override
					public void propertyChange(final PropertyChangeEvent evt) {
						
						// Only the font key is handled. The new font is applied on the UI thread,
						// and any parse or font error is swallowed so the current font stays.
						Display.getCurrent().asyncExec(new Runnable(){

							@Override
							public void run() {
								Object oldValue = null, newValue = null;

								try {
									if (evt.getProperty().equals("CobolIDEFontsPrefPage.EBPViewFont")) {
										
										newValue = evt.getNewValue();
										String[] oldFontStringParts = newValue.toString().split("::");
										jesTree.setFont(new org.eclipse.swt.graphics.Font(Display.getCurrent(),oldFontStringParts[0],Integer.valueOf(oldFontStringParts[1]),Integer.valueOf(oldFontStringParts[2])));
									} 
								} catch (Exception e) {
									// EMPTY
								}
							}						
						});
					}
				});
	}

	// Waits on the UI thread for the current refresh thread to end, dispatching events
	// meanwhile so its syncExec work can run.
	private void waitForRefreshThread() throws InterruptedException {
		// A local copy, so a refresh thread started while waiting doesn't change which thread is
		// awaited. The loop sleeps 10 ms only when no event was waiting.
		Thread t = refreshThread;
		while (t.isAlive()) {
			if (!Display.getCurrent().readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}

	/**
	 * Sends GET "<url>/config?builddate=query&buildversion=query" and returns the text of the
	 * buildversion element. It returns "0.0.0" if the body doesn't parse or holds zero or several
	 * buildversion elements; other exceptions show an error dialog and also return "0.0.0".
	 */
	private String getVersion() {
		String result = "0.0.0";

		try {
			
			// Target URL
			String urlString = restJesUrl + "/config?builddate=query&buildversion=query";
			URL httpUrl = new URL(urlString);

			// Read input from context
			BufferedReader rd;
			String line;
			// A URL starting with "https" yields an HttpsURLConnection, so the cast depends on
			// this prefix test. Both branches use 30-second connect and read timeouts, as do the
			// other requests in this view.
			if (restJesUrl.startsWith("https")) {
				HttpsURLConnection conn = (HttpsURLConnection) httpUrl.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			} else {
				HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			}

			// Write the XML stream to string
			String doc = "";
			while ((line = rd.readLine()) != null) {
				doc += line + "\n";
			}
			rd.close();

			// Create the input source for the document string
			InputSource inputSource = new InputSource();
			inputSource.setCharacterStream(new StringReader(doc));

			// Generate an XML document model for the result
			Document document = parseXmlString(inputSource);

			if (document == null)
				return result;

			document.getDocumentElement().normalize();

			NodeList bdNode = document.getElementsByTagName("buildversion");
			Element bdElement;

			int numDesc = bdNode.getLength();

			if (numDesc != 1)
				return result;

			bdElement = (Element) bdNode.item(0);

			result = bdElement.getTextContent();
			
		} catch (Exception e) {
			ECErrorDialog.openError(JESSERVER_TITLE,
					"getVersion:", e);
			return result;
		}
		
		return result;
	}
		
	/**
	 * The editor title is "JOB:<job>:<step>:<dd name>", where the dd name is the text after the
	 * first '='. For example, ("J1", "STEP1", "DD=SYSOUT") gives "JOB:J1:STEP1:SYSOUT", and a
	 * message log ("J1", "", "MSG=LOG") gives "JOB:J1::LOG".
	 */
	private void OpenDDEditor(String name, String stepName, String dd) {
		
		// Check for active editor with title, if exists activate it
		// and exit method
		String editorTitle = "";

		editorTitle = "JOB:" + name + ":" + stepName + ":"+ dd.split("=")[1];

		String editorType = "org.eclipse.ui.DefaultTextEditor";

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		try {
			IEditorReference[] editorRefs = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences();
			// An editor that is already open with the same name is reactivated and not fetched
			// again, so its text stays as it was first loaded.
			for (IEditorReference editorRef : editorRefs) {
				if (editorRef.getName().equals(editorTitle)) {
					IDE.openEditor(page, editorRef.getEditorInput(), editorType);
					return;
				}
			}
			
			// Fetch DD listing
			URL url = new URL(restJesUrl + "/list?output=" + name + "&step=" + stepName + "&dd=" + dd.split("=")[1]);

			BufferedReader rd;
			String line;
			if (restJesUrl.startsWith("https")) {
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			} else {
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			}

			// Unlike the XML reads, line breaks are kept so the editor shows the listing line by
			// line.
			String doc = "";
			while ((line = rd.readLine()) != null) {
				doc += line + "\n";
			}
			rd.close();
						
			// The text is wrapped as a read-only IStorage and handed to the default text editor
			// through StringInput.
			StringStorage storage = new StringStorage(doc, editorTitle);
			StringInput input = new StringInput(storage);
	
			if(page != null)
			    page.openEditor(input, editorType);			
						
		} catch (Exception exc) {
			ECErrorDialog.openError(JESSERVER_TITLE, "Exception occurred attempting to open file:"+"JOB:" + name + ":" + stepName + ":"+ dd.split("=")[1] + "\n", exc);
		}
	}
	
	/**
	 * Joins the recorded widths back into a comma list, e.g. ["100","110"] becomes "100,110", and
	 * saves it under the key createPartControl reads.
	 */
	@Override
	public void dispose() {
		
		IPreferenceStore cobolPrefs = CobolPlugin.getDefault().getPreferenceStore();
		
		String colSizePrefs = "";
		
		for(int i = 0; i < colSizesArray.length; i++) {
			if (i != colSizesArray.length-1) {
				colSizePrefs += colSizesArray[i]+",";
			} else {
				colSizePrefs += colSizesArray[i];
			}
		}
		
		// Update the JES column sizes to the global preferences.
		cobolPrefs.setValue("CobolIDEFontsPrefPage.EBPViewCols",colSizePrefs);
		
		// timer is still null when partOpened never ran, e.g. after setUpConnections failed.
		if (timer != null) {
			timer.cancel();
		}
		
		isPolling = false;
		
		getSite().getPage().removePartListener(jesServerViewPartListener);
		
		super.dispose();
	}	

	// Method which handles action requests for selected jobs from the
	// JES View menu.
	private void menuHandler(String action, String jobName) {
		try {
			
			// Sends GET "<url>/<action>?job=<job ID>", where action is cancel, checkpoint, restart
			// or purge.
			URL httpUrl = new URL(restJesUrl + "/" + action + "?job=" + jobName);
			BufferedReader rd;
			String line;
			
			if (restJesUrl.startsWith("https")) {
				HttpsURLConnection conn = (HttpsURLConnection) httpUrl.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			} else {
				HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);				
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			}

			String doc = "";
			while ((line = rd.readLine()) != null) {
				doc += line;
			}
			rd.close();
			
			// Create the input source for the document string
			InputSource inputSource = new InputSource();
			inputSource.setCharacterStream(new StringReader(doc));

			// Generate an XML document model for the result
			Document document = parseXmlString(inputSource);
			
			if (document == null)
				return;
			
			document.getDocumentElement().normalize();
			
            NodeList err = document.getElementsByTagName("error");

            // Exactly one error element in the reply counts as a failure and is shown as a
            // warning.
            if (err.getLength() == 1)
            	MessageDialog.openWarning(null, "EBP Server", "Exception occurred on " + action.toUpperCase() + " action." + "\n" + err.item(0).getTextContent());
            else {
            	// A purge disposes the first row still selected and doesn't reload. Because the
            	// Purge loop calls this once per selected row and disposal drops a row from the
            	// selection, successive calls remove the rows in turn. Other actions reload the
            	// whole list.
            	if (!action.equals("purge"))
            		refreshJobsTree(); // no jobs being removed, refresh entire job list.
            	else
            		jesTree.getSelection()[0].dispose(); // just the ones selected in the Job List tree view
            }

		} catch (Exception exc) {
			ECErrorDialog.openError(JESSERVER_TITLE, "Exception occurred on " + action.toUpperCase() + " action.", exc);
		}			
	}
	
	/**
	 * Loads children only for top-level job rows and only once, until refreshJESJobs clears "INIT"
	 * again when a job reaches a finished state.
	 */
	private void expandTreeItem(TreeItem treeItem) {
		// When SysOut Output View is selected, it's children DD statements
		// are extracted.
		if (treeItem.getParentItem() == null && treeItem.getData("INIT") == null) {
			// Extract DD state for the selected Sys Out View
			treeItem.setData("INIT", new Object());
			extractOutputFiles(treeItem);
		}
	}
	
	// Method which extracts the subfolders for the selected output
	// folder.
	private void extractOutputFiles(TreeItem ti) {
		// Clears the placeholder child created by setItemCount(1), so only real outputs remain.
		ti.removeAll();
		try {
			String job = ti.getText(0);
			// The reply may hold msgddname/msgdatasetname for the message log, then step elements,
			// each with a name and dd elements carrying ddname and datasetname.
			URL url = new URL(restJesUrl + "/list?output=" + job);
			BufferedReader rd;
			String line;
			if (restJesUrl.startsWith("https")) {
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			} else {
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			}
			String doc = "";
			while ((line = rd.readLine()) != null) {
				doc += line;
			}
			rd.close();
			
			// Create the input source for the document string
			InputSource inputSource = new InputSource();
			inputSource.setCharacterStream(new StringReader(doc));

			// Generate an XML document model for the result
			Document document = parseXmlString(inputSource);
			
			if (document == null)
				return;
			
			document.getDocumentElement().normalize();
			
			// check for messages log dataset
            NodeList msgs = document.getElementsByTagName("msgddname");
            Element elmnts;
            TreeItem dd;
            
            // The message-log item is added before the steps, so it comes first under the job. It
            // assumes msgdatasetname is present whenever msgddname is.
            if (msgs.getLength() == 1) {
                dd = new TreeItem(ti,SWT.NONE);
                dd.setData("MSG="+msgs.item(0).getTextContent());
                dd.setText(document.getElementsByTagName("msgdatasetname").item(0).getTextContent());
            }
            
			NodeList listOfSteps = document.getElementsByTagName("step");
			
			for (int s = 0; s < listOfSteps.getLength(); s++) {

				Element step = (Element) listOfSteps.item(s);
				NodeList stepName = step.getElementsByTagName("name");
				
				TreeItem str = new TreeItem(ti,SWT.NONE);
				str.setText(stepName.item(0).getTextContent());
				
				NodeList listOfDDStmts = step.getElementsByTagName("dd");
				
				for (int d = 0; d < listOfDDStmts.getLength(); d++) {
					Element ddElmnt = (Element) listOfDDStmts.item(d);

					NodeList ddNames = ddElmnt.getElementsByTagName("ddname");
					dd = new TreeItem(str,SWT.NONE);
					dd.setData("DD="+ddNames.item(0).getTextContent());
					elmnts = (Element)ddElmnt.getElementsByTagName("datasetname").item(0);
					dd.setText(elmnts.getTextContent());
				}
			}			
			
		} catch (Exception e) {
			ECErrorDialog.openError(JESSERVER_TITLE, "Exception occurred on extraction of output files:", e);
		}
	}

	/**
	 * Called by the Timer thread, by menuHandler and by the column-header listener.
	 */
	public void refreshJobsTree() {
		
		// Polling is off after a failed refresh or a closed part cancelled the timer. The tree is
		// then cleared, the sort is reset, and a new timer is started whose first tick, 1 ms
		// later, does the fetch. A column click or menu action after an error therefore restarts
		// polling.
		if (!isPolling) {
			
			jesTree.removeAll();
			jesTree.getColumn(sortColumn).setImage(null);
			sortColumn = 0;
			isAscend = true;

			timer = new Timer();
			isPolling = true;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					refreshJobsTree();
				}
			}, 1, period);
			
			return;
		}
		
		// A refresh is still running, so this call is skipped and the next tick tries again.
		if (refreshThread != null && refreshThread.isAlive()) {
			return;
		}
		
		if (expandThread != null && expandThread.isAlive()) {
			try {
				// On the UI thread, events are dispatched meanwhile so the expansion's syncExec can run.
				while (Display.getCurrent() != null && expandThread.isAlive()) {
					if (!Display.getCurrent().readAndDispatch()) {
						Thread.sleep(10);
					}
				}
				// Off the UI thread Display.getCurrent() is null, so the loop is skipped and this
				// join blocks until the expansion finishes.
				expandThread.join();
			} catch (InterruptedException e) {
				// EMPTY
				return;
			}
		}
		
		// SWT widgets may be touched only on the UI thread, while the caller may be the Timer
		// thread, so the work is moved there through syncExec.
		refreshThread = new Thread(new Runnable() {
			public void run() {
				try {
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							if (viewVisible) {
								refreshJESJobs();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		refreshThread.start();
	}
	
	/**
	 * Sends GET "<url>/list?eclipse=yes". Each jobdesc element is a comma-separated row matching
	 * the 11 columns, with field 0 the job ID and field 5 the state. The tree is then reconciled
	 * in place, not rebuilt.
	 */
	private void refreshJESJobs() {
		try {
			
			URL url = new URL(restJesUrl + "/list?eclipse=yes");
			
			BufferedReader rd;
			String line;
			
			if (restJesUrl.startsWith("https")) {

				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				conn.setDoInput(true);	
				//Force the method to GET
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				
			} else {

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);	
				//Force the method to GET
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));				
			}
			
			String doc = "";
			while ((line = rd.readLine()) != null) {
				doc += line;
			}
			rd.close();
			
			// Create the input source for the document string
			InputSource inputSource = new InputSource();
			inputSource.setCharacterStream(new StringReader(doc));

			// Generate an XML document model for the result
			Document document = parseXmlString(inputSource);
			
			if (document == null) {
				return;
			}
			
			document.getDocumentElement().normalize();

			NodeList jobsList = document.getElementsByTagName("jobdesc");
			
			// Get common details now
			NodeList jobs = jobsList;
			ArrayList<String> jobDescList = new ArrayList<String>(10);
			TreeMap<String,String> jobMap = new TreeMap<String,String>();

			String[] jobDescParts;
			String jobDesc;			
						
			for (int j = 0; j < jobs.getLength(); j++) {
				
				jobDesc = jobs.item(j).getTextContent();
				jobDescParts = jobDesc.split(",");
				// The key is the sort column's value plus " " plus the job's position, so equal
				// values don't collide. The order is string order: "ACCT 1" < "PAY 0" < "PAY 2",
				// and "PAY 10" sorts before "PAY 2".
				jobMap.put(jobDescParts[sortColumn] + " " + j,jobs.item(j).getTextContent());
			}
			
			NavigableSet<String> ns;
			
			if (isAscend) {
				ns = jobMap.navigableKeySet();
				jesTree.getColumn(sortColumn).setImage(ascendImg);
			} else {
				ns = jobMap.descendingKeySet();
				jesTree.getColumn(sortColumn).setImage(descendImg);
			}
			
			ArrayList<String> gJobIdList = new ArrayList<String>(10);

			for(String s : ns) {
				jobDesc = jobMap.get(s);
				jobDescList.add(jobDesc);
				// The job ID is the text before the first comma, listed in display order.
				gJobIdList.add(jobDesc.substring(0,jobDesc.indexOf(',')));
			}			
						
			// Iterate through active jobs now and 'remove' as
			// needed | add appropriately
			TreeItem items[] = jesTree.getItems();
			HashMap<Integer,TreeItem> iList = new HashMap<Integer,TreeItem>(10);
			int gJobIdIndx = -1;
			
			// Rows whose job ID is gone from the reply are disposed. Kept rows are not moved;
			// iList only records which new positions already have a row.
			for (int i = 0; i < items.length; i++) {
				
				gJobIdIndx = gJobIdList.indexOf(items[i].getText(0));
				
				// Active job has been purged or no longer exists.
				// Therefore, dispose of the SWT TreeItem.
				if (gJobIdIndx == -1) {
					items[i].dispose();
					continue;
				}
				
				// Place active PER RUNNING job (TreeItem)
				// into iList.
				iList.put(gJobIdIndx,items[i]);
			}
							
			String[] jobDescValues;
				
			for (int j = 0; j < jobDescList.size(); j++) {
					
				if (!iList.containsKey(j)) {
						
					// A new row is inserted at its sorted position j. Since j rises, earlier
					// positions are already filled by kept or inserted rows.
					TreeItem item = new TreeItem(jesTree, SWT.NONE, j);						
					
					jobDesc = jobDescList.get(j);
					jobDescValues = jobDesc.split(",");
						
					for (int d = 0; d < jobDescValues.length; d++) {
						item.setText(d, jobDescValues[d]);
					}						

					String state = jobDescValues[5];
					item.setData(state);
					
					// A finished job gets one placeholder child so the tree shows an expander, and
					// "INIT" is cleared so the first expansion loads its outputs.
					if (!state.equals("QUEUED") &&
						!state.equals("RUNNING") &&
						!state.equals("SUSPENDED") &&
						!state.equals("HELD")) {
						item.setItemCount(1);
						item.setData("INIT", null);
					}						
				}
			}
				
			// Iterate through iList now and update the status of each job.
			// Only check for state changes for QUEUED / RUNNING / SUSPENDED / HELD jobs.
			TreeItem origItem;
			String origState, state;
			
			// Only rows in an active state are checked. When the state changes, fields 5 onward
			// (state through message) are rewritten and fields 0–4 keep their text.
			for (Map.Entry<Integer, TreeItem> entry : iList.entrySet()) {
			
				origItem = entry.getValue();
				origState = (String)origItem.getData();
				
				if (origState.equals("QUEUED") ||
					origState.equals("RUNNING") ||
					origState.equals("SUSPENDED") ||
					origState.equals("HELD")) {
					
					jobDesc = jobDescList.get(entry.getKey());
					jobDescValues = jobDesc.split(",");
					state = jobDescValues[5];
					
					if (!state.equals(origState)) {
						
						origItem.setData(state);
						
						for (int d = 5; d < jobDescValues.length; d++) {
							origItem.setText(d, jobDescValues[d]);
						}
						
						if (!state.equals("QUEUED") &&
							!state.equals("RUNNING") &&
							!state.equals("SUSPENDED") &&
							!state.equals("HELD")) {
							
							origItem.setItemCount(1);
							origItem.setData("INIT", null);
						}
					}
				}
			}

		} catch (Exception exc) {
			// Any failure stops polling; the next refreshJobsTree call then clears the tree and
			// restarts the timer.
			ECErrorDialog.openError(JESSERVER_TITLE, "Exception occurred on refresh:", exc);
			timer.cancel();
			isPolling = false;
		}
	}

	/**
	 * Returns null on a configuration, parse or read error, including a parser that rejects one of
	 * these features; every caller treats null as nothing to show.
	 */
	private static Document parseXmlString(InputSource is) {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		Document doc = null;

		try {
			// Do not resolve external entities or DTDs from server responses
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);

			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			doc = dBuilder.parse(is);
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return doc;
	}
	
	/**
	 * Returns false when SSLContext.getDefault() throws, which makes createPartControl stop before
	 * adding listeners.
	 */
	private boolean setUpConnections() {
		
		try {
			
			// HTTPS connections use the platform's default certificate
			// and host name verification.
			SSLContext.getDefault();
			
		} catch (Exception exc) {
			ECErrorDialog.openError(JESSERVER_TITLE, "Exception occurred on connection setup:", exc);
			return false;
		}
		
		return true;
	}
		
	// Focus is not set on this particular JES Server view.
	@Override
	public void setFocus() {
	}
	
	/**
	 * Editor input over a StringStorage. getName returns the "JOB:..." title that OpenDDEditor
	 * compares with open editor names, and the null persistable keeps the workbench from saving
	 * the input.
	 */
	class StringInput implements IStorageEditorInput {

		private IStorage storage;
		
		StringInput(IStorage storage) {
		    this.storage = storage;
	    }
		
		public boolean exists() {
		    return true;
	    }
		
		public ImageDescriptor getImageDescriptor() {
			return null;
	    }
		
		public String getName() {
		    return storage.getName();
	    }
		
		public IPersistableElement getPersistable() {
		    return null;
	    }
		
		public IStorage getStorage() {
		    return storage;
	    }
		
		public String getToolTipText() {
		    return "EBP JCL Output: " + storage.getName();
	    }
		
		public Object getAdapter(Class adapter) {
		    return null;
	    }
	}
	
	/**
	 * getContents returns a fresh stream of the text, encoded with the platform default charset;
	 * the storage has no path and is read-only.
	 */
	class StringStorage implements
	                    IStorage {
		
		private String string;
		private String id;
		
		StringStorage(String string, String id) {
			this.string = string;
			this.id = id;
	    }
		
		public InputStream getContents() throws
		                                 CoreException {
		    return new ByteArrayInputStream(string.getBytes());
	    }
		
		public IPath getFullPath() {
		    return null;
	    }
		
		public Object getAdapter(Class adapter) {
			return null;
		}
		
		public String getName() {
		    return id;
	    }
		
		public boolean isReadOnly() {
		    return true;
	    }
	}		
		
	ControlListener colSizeListener = new ControlListener () {

		@Override
		public void controlMoved(ControlEvent e) {
			// EMPTY
		}

		@Override
		public void controlResized(ControlEvent e) {
			
			// Stores the new width as a string at the column's index, for dispose to save.
			int i = colList.indexOf(e.widget);
			
			colSizesArray[i] = ""+colList.get(i).getWidth();
		}
	};	
	
	SelectionListener columnListener = new SelectionListener() {

		@Override
		public void widgetDefaultSelected(SelectionEvent arg0) {
			// EMPTY
		}
		// Waits for any running refresh before changing the sort fields it reads.
		@Override
		public void widgetSelected(SelectionEvent arg0) {

			if (refreshThread != null && refreshThread.isAlive()) {
				try {
					waitForRefreshThread();
				} catch (InterruptedException e) {
					// EMPTY
					return;
				}
			}
			
			ArrayList<TreeColumn> colList;
			
			colList = new ArrayList<TreeColumn>(Arrays.asList(jesTree.getColumns()));
		
			int indx = colList.indexOf(arg0.widget);
			
			// Clicking a new column sorts by it ascending and clears the old column's arrow, while
			// clicking the same column flips the direction.
			if (indx != sortColumn) {
				jesTree.getColumn(sortColumn).setImage(null);;
				isAscend = true;
				sortColumn = indx;
			} else {
				isAscend = !isAscend;
			}
			
			// Clearing is needed because reconciliation doesn't move kept rows, so all rows must
			// be reinserted in the new order.
			jesTree.removeAll();
			refreshJobsTree();			
		}		
	};
}
