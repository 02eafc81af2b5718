/* Stand-in for the phone: the start of the app. Runs PhoneSession (the launcher under Robolectric, against the
 * backend stand-in) and lets a person drive it with typed commands on standard input.
 * Run: mvn -q test-compile exec:java */
package com.oblara.phone;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class PhoneConsole {
	public static void main(String[] args) {
		Result r = new JUnitCore().run(PhoneSession.class);
		for (Failure f : r.getFailures()) {
			System.err.println(f.getTestHeader() + ": " + f.getMessage());
			System.err.println(f.getTrace());
		}
		// Robolectric's main thread is no daemon: exec:java would wait for it forever
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
