package com.welbenex.ecs.run;

import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import com.welbenex.examples.hosts.AppletHost;

/**
 * Run by AppletTest in a child JVM (the applet runners set the runtime's global state): hosts an
 * applet through the example AppletHost, picks the Nth program of the list where "choose=N"
 * comes first, waits for the program, then prints the texts the applet shows and ends; or,
 * where "stop" comes first, stops the applet while it asks for the program.
 */
public class AppletChild {

	public static void main(String[] args) throws Exception {
		if (args[0].equals("stop")) {
			stopWhileAskingForTheProgram(Arrays.copyOfRange(args, 1, args.length));
			return;
		}
		int choose = args[0].startsWith("choose=") ? Integer.parseInt(args[0].substring(7)) : -1;
		AppletHost host = new AppletHost(choose < 0 ? args : Arrays.copyOfRange(args, 1, args.length));
		Thread start = host.start();
		if (choose >= 0) {
			Component list = null;
			for (int i = 0; i < 100 && (list = find(host.applet)) == null; i++)
				Thread.sleep(100);
			if (list instanceof Choice)
				((Choice) list).select(choose);
			else
				((JComboBox<?>) list).setSelectedIndex(choose);
			((java.awt.event.ActionListener) host.applet).actionPerformed(new ActionEvent(list, 0, "Start"));
		}
		start.join(20000);
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Main Cobol Applet Thread"))
				t.join(20000);
		EventQueue.invokeAndWait(() -> print(host.applet));
		System.exit(0);
	}

	/** "stop" first: no program is picked; stop and destroy come while start asks for one. */
	private static void stopWhileAskingForTheProgram(String[] args) throws Exception {
		AppletHost host = new AppletHost(args);
		Thread start = host.start();
		while (!Arrays.toString(start.getStackTrace()).contains("promptForProgramName"))
			Thread.sleep(50);
		Thread stop = new Thread(() -> {
			host.applet.stop();
			host.applet.destroy();
		});
		stop.start();
		stop.join(10000);
		start.join(10000);
		System.out.println(stop.isAlive() || start.isAlive() ? "HANGS" : "STOPPED");
		System.exit(0);
	}

	private static Component find(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof Choice || child instanceof JComboBox)
				return child;
			if (child instanceof Container && find((Container) child) != null)
				return find((Container) child);
		}
		return null;
	}

	private static void print(Container c) {
		for (Component child : c.getComponents()) {
			// not laid out (no size) is not shown
			if (!child.isVisible() || child.getWidth() == 0)
				continue;
			if (child instanceof Label)
				System.out.println("label: " + ((Label) child).getText());
			else if (child instanceof JLabel)
				System.out.println("label: " + ((JLabel) child).getText());
			else if (child instanceof TextArea)
				System.out.println("text: " + ((TextArea) child).getText());
			else if (child instanceof JTextArea)
				System.out.println("text: " + ((JTextArea) child).getText());
			if (child instanceof Container)
				print((Container) child);
		}
	}
}
