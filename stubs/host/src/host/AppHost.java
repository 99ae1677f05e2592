// The app's host on this machine: starts the app in Robolectric as a launcher would, against the
// server replacement, logs in with the account given on the command line and prints what the main
// screen shows. Not a test (surefire does not pick it up); run it as the README says.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.ui.LoginActivity;
import com.galrovan.androidapp.ui.StartApp;
import com.galrovan.androidapp.ui.main.GalroVanMain;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;

import server.StubServer;

public class AppHost {
	private static final String DEFAULT_SERVER = "http://127.0.0.1:18080";

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: AppHost <account> <password>");
			System.exit(2);
		}
		System.setProperty("apphost.account", args[0]);
		System.setProperty("apphost.password", args[1]);
		StubServer server = null;
		URI uri = URI.create(DEFAULT_SERVER);
		try {
			new Socket(uri.getHost(), uri.getPort()).close();
		} catch (IOException e) {
			server = StubServer.start(uri.getPort());
		}
		Result result = JUnitCore.runClasses(Session.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		if (server != null) {
			server.stop();
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		@Test
		public void run() throws Exception {
			Activity start = Robolectric.buildActivity(StartApp.class).setup().get();
			Intent next = shadowOf(start).getNextStartedActivity();
			if (!next.getComponent().getClassName().equals(GalroVanMain.class.getName())) {
				LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
				((EditText) login.findViewById(R.id.editAccount)).setText(System.getProperty("apphost.account"));
				((EditText) login.findViewById(R.id.editPassword)).setText(System.getProperty("apphost.password"));
				login.findViewById(R.id.btnLogin).performClick();
				next = null;
				long end = System.currentTimeMillis() + 15000;
				while (next == null && System.currentTimeMillis() < end) {
					idle(50);
					next = shadowOf(login).getNextStartedActivity();
				}
				if (next == null) {
					System.out.println("登录失败: " + ShadowToast.getTextOfLatestToast());
					return;
				}
			}
			GalroVanMain main = Robolectric.buildActivity(GalroVanMain.class, next).setup().get();
			idle(3000);
			System.out.println("用户: " + App.getUsersConfig().realName);
			System.out.println("== 菜单 ==");
			print(main.findViewById(R.id.menu), "  ");
			System.out.println("== 标题 ==");
			print(main.getSupportActionBar().getCustomView(), "  ");
			System.out.println("== 主界面 ==");
			print(main.findViewById(R.id.content), "  ");
		}

		private static void idle(long millis) throws InterruptedException {
			long end = System.currentTimeMillis() + millis;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		}

		/** Prints the text of every shown TextView under the view, one a line. */
		private static void print(View view, String indent) {
			if (view == null || view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView) {
				CharSequence text = ((TextView) view).getText();
				if (text != null && text.toString().trim().length() > 0) {
					System.out.println(indent + text.toString().trim().replace('\n', ' '));
				}
			} else if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					print(group.getChildAt(i), indent);
				}
			}
		}
	}
}
