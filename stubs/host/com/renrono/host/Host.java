// The host's part, shared by the launcher and the tests: what Android and the outside world do around the
// app here. It starts the stand-in HTTP server and Debian's Prosody, points the app at them, and runs
// the paused main looper of Robolectric until an answer has arrived.
package com.renrono.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.androidquery.callback.AbstractAjaxCallback;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.stubserver.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

public final class Host {
	public static final String PROSODY_CONFIG = "stubs/prosody/prosody.cfg.lua";
	private static Process prosody;

	private Host() {
	}

	/** Starts the stand-in server (once per JVM) and Prosody, and points the app at the server. */
	public static synchronized void startBackend() throws Exception {
		System.setProperty("stub.prosody.config", new File(PROSODY_CONFIG).getAbsolutePath());
		startProsody();
		StubServer server = StubServer.current() != null ? StubServer.current() : StubServer.start(0);
		MihuaerConfig.APIHost = server.baseUrl();
		MihuaerConfig.SystemQueryHost = server.baseUrl();
	}

	/** Starts Prosody on 127.0.0.1:5222 with the project's config, unless something listens there. */
	public static synchronized void startProsody() throws Exception {
		if (listening(5222)) {
			return;
		}
		new File("target/prosody/data").mkdirs();
		prosody = new ProcessBuilder("prosody", "--config", PROSODY_CONFIG, "-F")
				.redirectErrorStream(true).redirectOutput(new File("target/prosody/console.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> prosody.destroy()));
		long end = System.currentTimeMillis() + 10000;
		while (!listening(5222)) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("Prosody did not start: see target/prosody/console.log");
			}
			Thread.sleep(100);
		}
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 300);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs the main looper until the condition holds; false when it still doesn't after timeoutMs. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// The paused looper's clock moves only when told: let it pass as the real time does.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	/** Runs what is due on the main looper now. */
	public static void idleQuietly() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for a while, so that answers in flight arrive. */
	public static void idle(long millis) throws InterruptedException {
		idleUntil(() -> false, millis);
	}

	/**
	 * Runs the main looper until no answer is in flight: no AQuery call runs or waits, every
	 * request of the screens' Volley queues (their RequestQueue fields) is answered, and nothing is
	 * due on the looper. A test calls it before it leaves a screen, so that no late answer reaches
	 * a screen that is gone.
	 */
	public static void idleUntilAnswered(Object... screens) throws Exception {
		Field aquery = AbstractAjaxCallback.class.getDeclaredField("fetchExe");
		aquery.setAccessible(true);
		if (!idleUntil(() -> {
			for (Object screen : screens) {
				if (!answered(screen)) {
					return false;
				}
			}
			ThreadPoolExecutor calls = (ThreadPoolExecutor) read(aquery, null);
			return (calls == null || calls.getActiveCount() == 0 && calls.getQueue().isEmpty())
					&& shadowOf(Looper.getMainLooper()).isIdle();
		}, 20000)) {
			throw new AssertionError("answers still in flight");
		}
	}

	private static boolean answered(Object screen) {
		boolean[] pending = { false };
		for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == RequestQueue.class && read(f, screen) != null) {
					// A request stays in its queue's current set until its answer is delivered;
					// cancelAll hands each one to the filter, which cancels none.
					((RequestQueue) read(f, screen)).cancelAll(request -> {
						pending[0] = true;
						return false;
					});
				}
			}
		}
		return !pending[0];
	}

	private static Object read(Field f, Object owner) {
		try {
			f.setAccessible(true);
			return f.get(owner);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
