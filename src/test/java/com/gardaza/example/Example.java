package com.gardaza.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The example: runs a script of AIR's calls, given as -Dscript=FILE. Lines:
 * extension CLASS, call FUNCTION ARGUMENT, wait MS. Every status event prints as it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        AirHost host = new AirHost(new AirHost.Output() {
            @Override
            public void println(String line) {
                System.out.println(line);
            }
        });
        BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("script")));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] words = line.trim().split(" ", 3);
            if ("extension".equals(words[0])) {
                host.load(words[1]);
            } else if ("call".equals(words[0])) {
                host.call(words[1], words.length > 2 ? words[2] : "");
            } else if ("wait".equals(words[0])) {
                host.waitFor(Long.parseLong(words[1]));
            }
        }
        reader.close();
    }
}
