package com.c.a.h.pull;

import android.content.Context;

import java.util.regex.Pattern;

public class PackageUtils {
  private static String dotPattern = Pattern.quote(".");
  
  // Swaps the first two package segments, e.g. "com.company.app" -> "company.com"; null if fewer than three segments
  public static String getCompanyDomain(String packageName) {
    // A leading "test." prefix is dropped first, so "test.com.company.app" also yields
    // "company.com".
    if (packageName.startsWith("test."))
      packageName = packageName.substring(5);
    // The limit of 3 keeps everything after the second dot in s[2], so extra segments never affect
    // the result.
    String[] s = packageName.split(dotPattern, 3);
    if (s.length > 2)
      return s[1] + "." + s[0];
    else
      return null;
  }
  
  public static String getCompanyDomain(Context context) {
    return getCompanyDomain(context.getPackageName());
  }
}
