/* Part of the phone stand-in: the console's session (no surefire test: PhoneConsole runs it), which reads one
 * command a line. */
package com.oblara.phone;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { PhoneGeocoder.class, PhoneImages.class })
public class PhoneSession {
	@Test
	public void session() throws Exception {
		Phone phone = new Phone();
		System.out.println("backend stand-in at " + phone.server.getBaseUrl());
		phone.launch();
		phone.waitIdle();
		System.out.println("commands: screen, tap <id|text>, longtap <id|text>, type <id> <text>, pull <id> down|up, pick <file>, location <latitude> <longitude> <city>, back, wait, shot <file.png>, quit");
		System.out.print(phone.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split(" ", 2);
			String arg = w.length > 1 ? w[1].trim() : "";
			try {
				switch (w[0]) {
					case "screen": System.out.print(phone.screen()); break;
					case "tap": phone.tap(arg); break;
					case "longtap": phone.longTap(arg); break;
					case "type": {
						String[] t = arg.split(" ", 2);
						phone.type(t[0], t.length > 1 ? t[1] : "");
						break;
					}
					case "pull": {
						String[] p = arg.split(" ");
						phone.pull(p[0], p.length > 1 && p[1].equals("up"));
						break;
					}
					case "pick": phone.pick(new java.io.File(arg)); break;
					case "location": {
						String[] l = arg.split(" ", 3);
						phone.locate(Double.parseDouble(l[0]), Double.parseDouble(l[1]), l.length > 2 ? l[2] : "");
						break;
					}
					case "back":
						phone.back();
						if (phone.current() != null && shadowOf(phone.current()).isTaskMovedToBack()) System.out.println("> the app is in the background");
						break;
					case "wait": phone.waitIdle(); break;
					case "shot": phone.shot(arg); System.out.println("> saved " + arg); break;
					case "quit": phone.shutdown(); System.out.println("> bye"); return;
					case "": break;
					default: System.out.println("> unknown command: " + w[0]);
				}
			} catch (RuntimeException | java.io.IOException e) {
				System.out.println("> " + e.getMessage());
			}
			if (phone.current() == null || ShadowProcess.wasKilled(android.os.Process.myPid())) {
				System.out.println("> the app has ended");
				break;
			}
		}
		phone.shutdown();
	}
}
