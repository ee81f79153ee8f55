/*
 * Prompts on the console and reads one line from standard input while a PasswordMask thread prints
 * masking text, then stores that line for getJdbcPassword. The prompt text comes from a
 * PropertyResource whose name and key are decoded at class load.
 */
package com.ibm.tklm.migration.ekm21;

import com.ibm.tklm.common.nls.PropertyResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Password {

    private BufferedReader reader = null;

    private String jdbcPassword = null;

    private static PropertyResource propertyResource = null;

    /**
     * This array must be declared before the static block, because static initializers run in
     * textual order. Entry 1 is passed to the PropertyResource constructor, and entry 0 is the key
     * for the prompt text.
     */
    private static final String[] resourceKeys = {
            decode(""),
            decode("") };

    static {
        propertyResource = new PropertyResource(resourceKeys[1]);
    }

    // xor every char with a five-value rolling key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
            case 0:
                key = 51;
                break;
            case 1:
                key = 94;
                break;
            case 2:
                key = 39;
                break;
            case 3:
                key = 62;
                break;
            default:
                key = 120;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // prompts for a password while a separate thread masks the typed characters
    private String promptPassword(String prompt) {
        String psd = null;
        PasswordMask m = new PasswordMask(this);
        m.start();
        m.setMask(true);
        System.out.print(prompt);

        // The reader is created once and reused, so later prompts keep any input it has already
        // buffered.
        if (reader == null) {
            reader = new BufferedReader(new InputStreamReader(System.in));
        }

        try {
            psd = reader.readLine();
        } catch (IOException e) {
            // A failed read leaves the result null; readLine also returns null at end of input,
            // and getJdbcPassword then returns null.
            psd = null;
        }
        m.setMask(false);
        m.setDone(true);

        while (m.isAlive());
        return psd;
    }

    public void readJdbcPassword() {
        jdbcPassword = promptPassword(propertyResource.getString(resourceKeys[0]));
    }

    public String getJdbcPassword() {
        return jdbcPassword;
    }
}
