/*
 * Holds fixed integer identifiers for string resources, named for pull-notification and
 * update-checker texts, so callers can refer to them by name instead of by raw value.
 */
package com.c.a.resolver;

public final class ResourceIds {
	
	public static final class StringIds {
		
		public static final int PullNotification_cancel                = 0x7f050143;
		public static final int PullNotification_ok                    = 0x7f050144;
		public static final int UpdateChecker_available                = 0x7f050145;
		public static final int UpdateChecker_button_detail            = 0x7f050146;
		public static final int UpdateChecker_button_later             = 0x7f050147;
		public static final int UpdateChecker_button_ok                = 0x7f050148;
		public static final int UpdateChecker_button_update            = 0x7f050149;
		public static final int UpdateChecker_checking                 = 0x7f05014a;
		public static final int UpdateChecker_error                    = 0x7f05014b;
		public static final int UpdateChecker_not_available            = 0x7f05014c;
		
	}
	
}
