/*
 * Decides from one system property, read and lowercased once at class load, which debug categories
 * are on, and prints debug text to System.out. getInstance returns a logger with a prefix only for
 * an enabled category and null otherwise, so callers test for null before logging. Most text the
 * class prints or compares passes through decode, which XORs each character with a key chosen by
 * its position. getBooleanProperty separately reads true/false system properties.
 */
package com.ibm.jsse2;

import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class DebugLog {
    /**
     * Set only by getInstance; String.valueOf writes a null prefix as the text null.
     */
    private String prefix;
    /**
     * Null when the property is unset, which makes isEnabled false for every name; otherwise it is
     * stored lowercased.
     */
    private static String debugProperty;
    static String label;

    // Reads the debug system property; one particular value prints the usage text and exits.
    static {

        label = decode("");

        // The read runs under doPrivileged so it can succeed under a security manager that grants
        // this class, but not its callers, access to system properties.
        debugProperty = (String)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(decode(""));
            }

            // Reverses the XOR obfuscation of the property name.
            private static String decode(String s) {
                char[] chars = s.toCharArray();
                int length = chars.length;
                int index = 0;
                int pending;
                if (length <= 1) {
                    pending = 0;
                } else {
                    pending = 1;
                }
                // For a non-empty string each pass XORs exactly one character and advances index,
                // returning once index reaches length, so n characters take n passes.
                while (true) {
                    if (pending != 0) {
                        if (index >= length) {
                            return new String(chars);
                        }
                        pending = 0;
                        continue;
                    }
                    char[] buffer = chars;
                    int pos = index;
                    while (true) {
                        char ch = buffer[pos];
                        int key;
                        // The key cycles with period five: position 7 uses the key of case 2,
                        // since 7 % 5 = 2.
                        switch (index % 5) {
                            case 0:
                                key = 85;
                                break;
                            case 1:
                                key = 35;
                                break;
                            case 2:
                                key = 103;
                                break;
                            case 3:
                                key = 94;
                                break;
                            default:
                                key = 64;
                                break;
                        }
                        buffer[pos] = (char)(ch ^ key);
                        index++;
                        if (length != 0) {
                            pending = 1;
                            break;
                        }
                        buffer = chars;
                        pos = length;
                    }
                }
            }
        });
        if (debugProperty != null) {
            // Lowercasing here lets isEnabled match lowercased names and substrings regardless of
            // case.
            debugProperty = debugProperty.toLowerCase();
            if (debugProperty.equals(decode(""))) {
                DebugLog.printUsageAndExit();
            }
        }
    }

    /**
     * Prints a fixed block of text and ends the JVM with status 0; when called from the static
     * initializer, the class never finishes loading.
     */
    public static void printUsageAndExit()
    {
    	System.out.println();
    	System.out.println(decode(""));
    	System.out.println(decode(""));
    	System.out.println(decode(""));
    	System.out.println();
    	System.out.println(decode(""));
    	System.out.println(decode(""));
    	System.out.println(decode(""));
    	System.out.println(decode(""));
    	System.out.println(decode(""));
    	System.out.println(decode(""));
    	System.out.println(decode(""));
    	System.out.println(decode(""));
    	System.out.println(decode(""));
    	System.out.println(decode(""));
    	System.out.println(decode(""));
    	System.out.println();
    	System.out.println(decode(""));
    	System.out.println(decode(""));
    	System.out.println(decode(""));
    	System.out.println();
    	System.out.println(decode(""));
    	System.out.println(decode(""));
    	System.out.println();
    	System.exit(0);
    }

    public static DebugLog getInstance(String name) {
        return DebugLog.getInstance(name, name);
    }

    /**
     * enabledName decides whether the category is on and prefix is only what gets printed; a
     * disabled category yields null rather than a silent logger.
     */
    public static DebugLog getInstance(String enabledName, String prefix) {
        if (DebugLog.isEnabled(enabledName)) {
            DebugLog log = new DebugLog();
            log.prefix = prefix;
            return log;
        }
        return null;
    }

    public static boolean isEnabled(String name) {
        // The checks run in order: no property, then two catch-all substrings, then a rule that
        // excludes two names, then the name itself.
        if (debugProperty == null) {
            return false;
        }
        if (debugProperty.indexOf(decode("")) != -1 || debugProperty.indexOf(decode("")) != -1) {
            return true;
        }
        int index = debugProperty.indexOf(decode(""));
        // A third substring enables every name except two, unless a fourth substring appears at or
        // after its position.
        if (index != -1 && debugProperty.indexOf(decode(""), index) == -1 && !name.equals(decode("")) && !name.equals(decode(""))) {
            return true;
        }
        // A plain substring match of the lowercased name: for a property "abc,def" and name "DEF",
        // indexOf finds "def" at 4, so the result is true.
        int nameIndex = debugProperty.indexOf(name.toLowerCase());
        return nameIndex != -1;
    }

    public void printLine(String message) {
        // Writes the prefix, then a separator from decode, then the message; print below does the
        // same without the line end.
        System.out.println(new StringBuffer(String.valueOf(this.prefix)).append(decode("")).append(message).toString());
    }

    public void print(String message) {
        System.out.print(new StringBuffer(String.valueOf(this.prefix)).append(decode("")).append(message).toString());
    }

    public void printPrefixLine() {
        System.out.println(new StringBuffer(String.valueOf(this.prefix)).append("").toString());
    }

    public void printPrefix() {
        System.out.print(new StringBuffer(String.valueOf(this.prefix)).append("").toString());
    }

    /**
     * The static forms take the prefix as an argument, for callers that hold no logger instance.
     */
    public static void printLabeledLine(String prefix, String message) {
        System.out.println(new StringBuffer(String.valueOf(prefix)).append(decode("")).append(message).toString());
    }

    public static void printLabeled(String prefix, String message) {
        System.out.print(new StringBuffer(String.valueOf(prefix)).append(decode("")).append(message).toString());
    }

    static void printBytes(PrintStream printStream, String name, byte[] bytes) {
        printStream.print(new StringBuffer(String.valueOf(name)).append(decode("")).toString());
        if (bytes == null) {
            printStream.print(decode(""));
        } else {
            for (int i = 0; i < bytes.length; ++i) {
                if (i != 0) {
                    printStream.print(decode(""));
                }
                // Masking with 255 gives the unsigned value, so byte -1 prints 255 and 127 prints
                // 127.
                printStream.print(255 & bytes[i]);
            }
        }
        printStream.println(decode(""));
    }

    static boolean getBooleanProperty(final String name, boolean defaultValue) {
        String value = (String) AccessController.doPrivileged(new PrivilegedAction(){
            private final String propertyName = name;
            public Object run() {
                return System.getProperty(this.propertyName);
            }
        });
        // An unset property returns the default; two fixed words, compared without case, map to
        // false and true, and any other value throws a RuntimeException naming the property.
        if (value == null) {
            return defaultValue;
        }
        if (value.equalsIgnoreCase(decode(""))) {
            return false;
        }
        if (value.equalsIgnoreCase(decode(""))) {
            return true;
        }
        throw new RuntimeException(new StringBuffer(String.valueOf(decode(""))).append(name).append(decode("")).toString());
    }

    // Reverses the XOR obfuscation applied to string constants.
    private static String decode(String s) {
        // toCharArray returns a new array, so the in-place XOR never changes the caller's string;
        // position i uses this method's key for i % 5.
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        int pending;
        if (length <= 1) {
            pending = 0;
        } else {
            pending = 1;
        }
        while (true) {
            if (pending != 0) {
                if (index >= length) {
                    return new String(chars);
                }
                pending = 0;
                continue;
            }
            char[] buffer = chars;
            int pos = index;
            while (true) {
                char ch = buffer[pos];
                int key;
                switch (index % 5) {
                    case 0:
                        key = 18;
                        break;
                    case 1:
                        key = 103;
                        break;
                    case 2:
                        key = 90;
                        break;
                    case 3:
                        key = 111;
                        break;
                    default:
                        key = 14;
                        break;
                }
                buffer[pos] = (char)(ch ^ key);
                index++;
                if (length != 0) {
                    pending = 1;
                    break;
                }
                buffer = chars;
                pos = length;
            }
        }
    }
}
