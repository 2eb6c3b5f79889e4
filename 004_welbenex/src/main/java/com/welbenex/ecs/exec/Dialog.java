package com.welbenex.ecs.exec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Console prompts of the runtime.
 */
public class Dialog {

    /**
     * One reader is kept across calls, so input it has already buffered is not lost between
     * prompts.
     */
    private static BufferedReader in;

    private Dialog() {
    }

    /** Show the prompt and read one line from standard input; null at its end. */
    public static synchronized String singleLineOfTextInput(String prompt) {
        System.out.print(prompt);
        System.out.flush();
        try {
            if (in == null)
                in = new BufferedReader(new InputStreamReader(System.in));
            return in.readLine();
        } catch (IOException e) {
            // A read error gives null, the same as end of input.
            return null;
        }
    }
}
