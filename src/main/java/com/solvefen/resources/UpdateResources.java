/*
 * Declares int constants in the nested StringIds class, each named component_key; the keys under
 * UpdateChecker match those ExtendedUpdateListener passes to StringResolver, such as checking and
 * button_ok.
 */
package com.solvefen.resources;

public final class UpdateResources {
	public final static class StringIds {
		public static final int PullNotification_cancel = 2131034435;
		public static final int PullNotification_ok = 2131034436;
		public static final int UpdateChecker_available = 2131034437;
		public static final int UpdateChecker_button_detail = 2131034438;
		public static final int UpdateChecker_button_later = 2131034439;
		public static final int UpdateChecker_button_ok = 2131034440;
		public static final int UpdateChecker_button_update = 2131034441;
		public static final int UpdateChecker_checking = 2131034442;
		public static final int UpdateChecker_error = 2131034443;
		public static final int UpdateChecker_not_available = 2131034444;
	}
}
