/*
 * Holds permission name strings for this package. The security string is built when the class
 * loads by joining a fixed prefix, a dot and the package name.
 */
package com.cyvenia.security;

public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE = "com.cyvenia.security.permission.MIPUSH_RECEIVE";

    public static final String security = "getui.permission.GetuiService"
            + "." + "com.cyvenia.security";
  }
}
