/* Stand-in for the ENOVIA host (stubs/): the server's environment. */
package com.matrixone.jsystem.util;

public class Sys
{
    public static String getEnvEx(String name) {
        return System.getenv(name);
    }
}
