package com.gardaza.example;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The example: runs a script of AIR's calls, given as -Dscript=FILE. Lines: extension CLASS,
 * call FUNCTION ARGUMENT, wait MS, and for an app's screen activity CLASS, click ID, text ID.
 * Every status event prints as it arrives. -Dconsent=deny and -Dpermissions=deny refuse the
 * screen-capture consent and the runtime permissions.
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
        Activity activity = null;
        String line;
        while ((line = reader.readLine()) != null) {
            String[] words = line.trim().split(" ", 3);
            if ("extension".equals(words[0])) {
                host.load(words[1]);
            } else if ("call".equals(words[0])) {
                host.call(words[1], words.length > 2 ? words[2] : "");
            } else if ("wait".equals(words[0])) {
                host.waitFor(Long.parseLong(words[1]));
            } else if ("activity".equals(words[0])) {
                activity = host.launch(words[1]);
            } else if ("click".equals(words[0])) {
                host.view(activity, words[1]).performClick();
            } else if ("text".equals(words[0])) {
                System.out.println("text " + words[1] + " " + host.view(activity, words[1]).getText());
            }
        }
        reader.close();
    }
}
