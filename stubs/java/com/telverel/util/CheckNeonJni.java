/*
 * Stand-in for the SDK's native library CheckNeonJni, which can't be had. It tells whether the
 * native image routines run with NEON; the plain-Java stand-ins of those routines have no NEON
 * code, so the answer is always no (0).
 */
package com.telverel.util;

public class CheckNeonJni
{
    public static int IsNeonSupport()
    {
        return 0;
    }
}
