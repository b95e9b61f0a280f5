package com.ibm.jsse2;

import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class DebugLog {
    private String prefix;
    private static String debugProperty;
    static String label;

    // Reads the debug system property; one particular value prints the usage text and exits.
    static {

        label = decode("");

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
            debugProperty = debugProperty.toLowerCase();
            if (debugProperty.equals(decode(""))) {
                DebugLog.printUsageAndExit();
            }
        }
    }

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

    public static DebugLog getInstance(String string) {
        return DebugLog.getInstance(string, string);
    }

    public static DebugLog getInstance(String enabledName, String string2) {
        if (DebugLog.isEnabled(enabledName)) {
            DebugLog n2 = new DebugLog();
            n2.prefix = string2;
            return n2;
        }
        return null;
    }

    public static boolean isEnabled(String string) {
        if (debugProperty == null) {
            return false;
        }
        if (debugProperty.indexOf(decode("")) != -1 || debugProperty.indexOf(decode("")) != -1) {
            return true;
        }
        int n = debugProperty.indexOf(decode(""));
        if (n != -1 && debugProperty.indexOf(decode(""), n) == -1 && !string.equals(decode("")) && !string.equals(decode(""))) {
            return true;
        }
        int n2 = debugProperty.indexOf(string.toLowerCase());
        return n2 != -1;
    }

    public void printLine(String string) {
        System.out.println(new StringBuffer(String.valueOf(this.prefix)).append(decode("")).append(string).toString());
    }

    public void print(String string) {
        System.out.print(new StringBuffer(String.valueOf(this.prefix)).append(decode("")).append(string).toString());
    }

    public void printPrefixLine() {
        System.out.println(new StringBuffer(String.valueOf(this.prefix)).append("").toString());
    }

    public void printPrefix() {
        System.out.print(new StringBuffer(String.valueOf(this.prefix)).append("").toString());
    }

    public static void printLabeledLine(String string, String string2) {
        System.out.println(new StringBuffer(String.valueOf(string)).append(decode("")).append(string2).toString());
    }

    public static void printLabeled(String string, String string2) {
        System.out.print(new StringBuffer(String.valueOf(string)).append(decode("")).append(string2).toString());
    }

    static void printBytes(PrintStream printStream, String string, byte[] byArray) {
        printStream.print(new StringBuffer(String.valueOf(string)).append(decode("")).toString());
        if (byArray == null) {
            printStream.print(decode(""));
        } else {
            for (int i = 0; i < byArray.length; ++i) {
                if (i != 0) {
                    printStream.print(decode(""));
                }
                printStream.print(255 & byArray[i]);
            }
        }
        printStream.println(decode(""));
    }

    static boolean getBooleanProperty(final String string, boolean bl) {
        String string2 = (String) AccessController.doPrivileged(new PrivilegedAction(){
            private final String propertyName = string;
            public Object run() {
                return System.getProperty(this.propertyName);
            }
        });
        if (string2 == null) {
            return bl;
        }
        if (string2.equalsIgnoreCase(decode(""))) {
            return false;
        }
        if (string2.equalsIgnoreCase(decode(""))) {
            return true;
        }
        throw new RuntimeException(new StringBuffer(String.valueOf(decode(""))).append(string).append(decode("")).toString());
    }

    // Reverses the XOR obfuscation applied to string constants.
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
