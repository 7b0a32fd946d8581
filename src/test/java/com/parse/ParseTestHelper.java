package com.parse;

/**
 * Test helper: Parse accepts one initialize per process, but Robolectric creates the App (and
 * runs its onCreate) for every test, so each test ends by undoing it.
 */
public class ParseTestHelper {

	public static void destroy() {
		// The queue's onDestroy fails when it never started listening for connectivity.
		Parse.eventuallyQueue = null;
		Parse.destroy();
	}
}
