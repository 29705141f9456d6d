/*
 * Checks MainActivity's own jobs under Robolectric: its tabs and started service, toolbar search,
 * status icon, menu actions, admin commands, unread total, the snackbar when the connection is
 * closed, and the separate drawer host activity. open signs an account in, builds the activity and
 * waits until both list fragments have set their static adapters, which most checks read. Other
 * people are short-lived Smack connections from send or TestSupport.peer. The tests that end the
 * process run inside assertExits, which turns System.exit into an exception.
 */
package org.alvenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.security.Permission;
import java.util.concurrent.Callable;

import org.alvenex.R;
import org.alvenex.android.MemberAdapter.RosterFragment;
import org.alvenex.android.MemberAdapter.chatlist.ChatListFragment;
import org.alvenex.android.dbsqlitfor.MelodyProvider;
import org.alvenex.android.mass.DataFormActivity;
import org.alvenex.android.mass.MainActivity;
import org.alvenex.android.mass.MelodyService;
import org.alvenex.android.mass.SDiscovery;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Main screen jobs (M1-M8) and the drawer host: tabs, search, status icon, menu, broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
	private MelodyService service;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	private MainActivity open(String jid) {
		service = TestSupport.signIn(jid);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The fragments' adapters are static fields, set only once the fragments are created, so
		// the tests below would fail on null without this wait.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ChatListFragment.adapter != null && RosterFragment.adapter != null;
			}
		});
		return main;
	}

	private Menu menu() {
		return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
	}

	private static void send(String from, String to, String body) throws Exception {
		// A connection is opened for one message and closed at once.
		XMPPConnection peer = TestSupport.peer(from);
		Message m = new Message(to, Message.Type.chat);
		m.setBody(body);
		peer.sendPacket(m);
		peer.disconnect();
	}

	@Test
	public void m1OpensOnChatsWithThreeTabsStartsTheServiceAndHidesAdminTools() throws Exception {
		open(TestSupport.newAccount("main"));
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpagerx);
		assertEquals(3, pager.getAdapter().getCount());
		// Of three pages, index 1, the middle one, is shown first.
		assertEquals(1, pager.getCurrentItem());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MelodyService.class.getName(), started.getComponent().getClassName());
		assertFalse(menu().findItem(R.id.admin).isVisible());
		// After start, the default smiley set's icondef.xml must appear under
		// StoragePaths.smilesDir.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new File(StoragePaths.smilesDir + "/default/icondef.xml").exists();
			}
		});
	}

	@Test
	public void m2SearchNarrowsContactsAndChats() throws Exception {
		final String me = TestSupport.newAccount("main"), ann = TestSupport.newAccount("ann"),
				bob = TestSupport.newAccount("bob");
		open(me);
		for (String friend : new String[] { ann, bob }) {
			// A message from each friend creates a chat. The add dialog, given the full JID,
			// creates the roster entry, so both lists reach two.
			send(friend, me, "hi from " + friend);
			shadowOf(main).clickMenuItem(R.id.add);
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.userjid)).setText(friend);
			((Button) dialog.findViewById(R.id.positive_button)).performClick();
		}
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ChatListFragment.adapter.getCount() == 2 && RosterFragment.adapter.getItemCount() == 2;
			}
		});
		((SearchView) menu().findItem(R.id.action_searchv).getActionView())
				.setQuery(ann.split("@")[0].toUpperCase(), false);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ChatListFragment.adapter.getCount() == 1 && RosterFragment.adapter.getItemCount() == 1;
			}
		});
		assertEquals(ann, ChatListFragment.adapter.getItem(0).jid);
	}

	@Test
	public void m3StatusIconGoesOfflineAndBackOnline() throws Exception {
		open(TestSupport.newAccount("main"));
		shadowOf(main).clickMenuItem(R.id.statuszx);
		((Button) ShadowDialog.getLatestDialog().findViewById(R.id.positive_button)).performClick();
		// The icon turns offline as soon as the dialog is confirmed, before the connection is seen
		// to close.
		assertEquals(R.drawable.status_ofline,
				shadowOf(menu().findItem(R.id.statuszx).getIcon()).getCreatedFromResId());
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !service.isConnected();
			}
		});
		shadowOf(main).clickMenuItem(R.id.statuszx);
		((Button) ShadowDialog.getLatestDialog().findViewById(R.id.positive_button)).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service.isConnected()
						&& shadowOf(menu().findItem(R.id.statuszx).getIcon()).getCreatedFromResId() == R.drawable.status_online;
			}
		});
	}

	@Test
	public void m4SupportTextReachesTheAdminAndEmptyTextIsRefused() throws Exception {
		XMPPConnection admin = TestSupport.peer(TestSupport.admin());
		// The collector exists before the app opens, so the support message cannot be missed.
		PacketCollector inbox = admin.createPacketCollector(new PacketTypeFilter(Message.class));
		open(TestSupport.newAccount("main"));
		shadowOf(main).clickMenuItem(R.id.support);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText text = (EditText) dialog.findViewById(R.id.help_description_tv);
		// Sending with empty text sets an error on the field and keeps the dialog open.
		dialog.findViewById(R.id.help_description_button).performClick();
		assertEquals(main.getString(R.string.Iforgottowritethemessage), String.valueOf(text.getError()));
		assertTrue(dialog.isShowing());
		text.setText("the app needs help");
		dialog.findViewById(R.id.help_description_button).performClick();
		assertEquals(main.getString(R.string.Messagesentsuccessfully), ShadowToast.getTextOfLatestToast());
		// Waits up to 10000 ms; the message body must be the typed text unchanged.
		assertEquals("the app needs help", ((Message) inbox.nextResult(10000)).getBody());
		admin.disconnect();
	}

	@Test
	public void m5ShareOffersTheStoreLinkToAnApp() throws Exception {
		open(TestSupport.newAccount("main"));
		shadowOf(main).clickMenuItem(R.id.share);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual ACTION_SEND intent, which carries the text and subject.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("play.google.com/store/apps/details?id=org.alvenex"));
		assertEquals(main.getString(R.string.share), send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** The action ends the process (System.exit(0)); the test's JVM is kept. */
	private static void assertExits(Runnable action) {
		SecurityManager old = System.getSecurityManager();
		// All other permission checks pass, so only exit is blocked. checkExit turns System.exit
		// into a SecurityException that carries the status.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			// fail throws an AssertionError, which is not a SecurityException, so it passes out of
			// the catch below.
			fail("the process stays");
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			// Restored in finally, so a failed assertion does not leave the blocking manager in
			// place.
			System.setSecurityManager(old);
		}
	}

	@Test
	public void m1WithoutAnEnabledAccountTheAppExits() {
		assertExits(new Runnable() {
			public void run() {
				Robolectric.buildActivity(MainActivity.class).setup();
			}
		});
	}

	@Test
	public void m6ExitDeletesTheHistoryWhenSetAndStopsTheService() throws Exception {
		open(TestSupport.newAccount("main"));
		ContentValues row = new ContentValues();
		row.put("jid", "x@" + TestSupport.DOMAIN);
		row.put("type", "msg");
		main.getContentResolver().insert(MelodyProvider.MESSAGES_URI, row);
		// commit, not apply, writes the preference before exit is clicked.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("DeleteHistory", true).commit();
		assertExits(new Runnable() {
			public void run() {
				shadowOf(main).clickMenuItem(R.id.exit);
			}
		});
		// These checks run after the exit was blocked. They show that the history deletion,
		// service stop and finish were all done before System.exit.
		assertEquals(0, main.getContentResolver().query(MelodyProvider.MESSAGES_URI, null, null, null, null).getCount());
		assertEquals(MelodyService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void m7AdminToolsListTheServersCommands() throws Exception {
		// Only the admin account shows the admin menu item; the m1 test confirms it is hidden for
		// a plain account.
		open(TestSupport.admin());
		assertTrue(menu().findItem(R.id.admin).isVisible());
		shadowOf(main).clickMenuItem(R.id.admin);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SDiscovery.class.getName(), intent.getComponent().getClassName());
		SDiscovery tools = Robolectric.buildActivity(SDiscovery.class, intent).setup().get();
		// The command list is taken as the first child of the content view.
		final ListView list = (ListView) ((ViewGroup) tools.findViewById(android.R.id.content)).getChildAt(0);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 0;
			}
		});
		// Picking the first command opens DataFormActivity with a node extra.
		list.performItemClick(null, 0, 0);
		Intent command = shadowOf(tools).getNextStartedActivity();
		assertEquals(DataFormActivity.class.getName(), command.getComponent().getClassName());
		assertNotNull(command.getStringExtra("node"));
	}

	@Test
	public void m8UnreadTotalAndClosedConnectionAreShown() throws Exception {
		final String me = TestSupport.newAccount("main"), ann = TestSupport.newAccount("ann");
		open(me);
		send(ann, me, "one");
		send(ann, me, "two");
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The two messages from Ann give an unread total of 2.
				return MainActivity.totalUnreadCount() == 2;
			}
		});
		// Logs me in again from a separate connection with resource "Android". The test expects
		// this to close the app's session, shown by a non-empty snackbar and the offline icon.
		XMPPConnection other = new XMPPConnection(TestSupport.DOMAIN);
		other.connect();
		other.login(me.split("@")[0], TestSupport.PASSWORD, "Android");
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				TextView bar = (TextView) main.findViewById(R.id.snackbar_text);
				return bar != null && bar.getText().length() > 0;
			}
		});
		assertEquals(R.drawable.status_ofline, shadowOf(menu().findItem(R.id.statuszx).getIcon()).getCreatedFromResId());
		other.disconnect();
		shadowOf(main).clickMenuItem(R.id.support);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.help_description_tv)).setText("are you there");
		dialog.findViewById(R.id.help_description_button).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll advances the main looper by 100 ms so that work posted to it, such as
				// showing the snackbar, runs.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				TextView bar = (TextView) main.findViewById(R.id.snackbar_text);
				// A support message sent while disconnected is not sent; the snackbar shows the
				// not-connected text.
				return bar != null && bar.getText().toString().equals(main.getString(R.string.notconnectedtotheprogram));
			}
		});
	}

	@Test
	public void drawerHostOpensAndHandsItsMenuItemsToTheDrawerListener() {
		final org.alvenex.android.talk.MainActivity host = Robolectric
				.buildActivity(org.alvenex.android.talk.MainActivity.class).setup().get();
		DrawerLayout drawer = (DrawerLayout) host.findViewById(R.id.drawer_layout);
		// false opens the drawer without animation, so the check right after sees it open.
		drawer.openDrawer(GravityCompat.START, false);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		Menu menu = ((NavigationView) host.findViewById(R.id.nav_view)).getMenu();
		menu.add(0, 1, 0, "item");
		// An item added at runtime is still handled: true means the navigation listener consumed
		// it.
		assertTrue(menu.performIdentifierAction(1, 0));
		assertNotNull(((Toolbar) host.findViewById(R.id.toolbar)).getNavigationIcon());
	}
}
