package com.welbenex.ecs.exec;

import java.io.IOException;

/**
 * Runs an operating system command line and waits for it.
 */
public class Exec {

    private Exec() {
    }

    /**
     * Run the command (words split at blanks) with this process's standard streams; returns its
     * exit code. Throws IOException when the command cannot be started.
     */
    public static int execWait(String commandLine) throws IOException, InterruptedException {
        // Words are split at whitespace with no quoting, so "a 'b c'" becomes three arguments.
        ProcessBuilder builder = new ProcessBuilder(commandLine.trim().split("\\s+"));
        // The child shares this process's console streams, so its output is not captured.
        builder.inheritIO();
        return builder.start().waitFor();
    }
}
