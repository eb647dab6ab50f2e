package com.sytetix.android.lib.storage.directory;

import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.service.app.SytetixServiceProxy;
import com.sytetix.android.lib.service.server.SytetixService;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.SearchResponse;
import com.sytetix.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The directory cache against the stub server, through the service and the proxy, its messages
 * reaching it from the app's handler as the app hands them on.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryCacheTest
{
	/** Records what a directory screen hears. */
	static class Screen implements DirectoryListener, SearchListener
	{
		final List<String> heard = new ArrayList<String>();

		private void add(String kind, List<DirectoryNode> nodes)
		{
			StringBuilder b = new StringBuilder(kind);
			for (DirectoryNode n : nodes) b.append(' ').append(n.getDisplayName()).append(n.getPresence() != null ? "/" + n.getPresence() : "");
			heard.add(b.toString());
		}

		public void nodesAdded(List<DirectoryNode> nodes)		{	add("added", nodes);	}
		public void nodesUpdated(List<DirectoryNode> nodes)		{	add("updated", nodes);	}
		public void nodeRemoved(DirectoryNode node)				{	heard.add("removed " + node.getDisplayName() + " from " + node.getRemovedFrom().getDisplayName());	}
		public void onSearchReceived(Object results)			{	heard.add("search " + ((SearchResponse)results).getNodes().size() + " more " + ((SearchResponse)results).hasMore());	}
		public void onLoadMoreSearchReceived(Object results)	{	heard.add("more " + ((SearchResponse)results).getNodes().size() + " more " + ((SearchResponse)results).hasMore());	}
	}

	private final List<Integer> codes = new ArrayList<Integer>();
	private StubServer server;
	private SytetixService service;
	private SytetixServiceProxy proxy;
	private DirectoryCacheMessageHandler dir;
	private final Screen screen = new Screen();

	@Before
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		server = new StubServer(new File("stubs/server/data.json"));
		server.start(0, 0);
		SytetixSharedPreferences.init(app);
		SytetixSharedPreferences.getInstance().getSharedPrefs().edit().putString(SytetixSharedPreferences.VAP_HOST, "127.0.0.1")
				.putInt(SytetixSharedPreferences.VAP_PORT, server.getVapPort()).apply();
		service = Robolectric.buildService(SytetixService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SytetixService.class), service.onBind(null));
		dir = DirectoryCache.getDirectory();
		proxy = new SytetixServiceProxy(app, new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				codes.add(msg.what);
				dir.handleVapMessage(msg.what, msg.obj);
			}
		});
		dir.setProxy(proxy);
		proxy.bind();
		shadowOf(Looper.getMainLooper()).idle();
		proxy.connectToServer();
		await(2);
		proxy.logIn(new SytetixCaseInsensitiveString("alice"), "alice1", null);
		await(101);
	}

	@After
	public void stop()
	{
		DirectoryNotificationManager.getInstance().unregisterActiveParentListener();
		dir.clear();
		dir.setProxy(null);
		service.onDestroy();
		server.stop();
	}

	private void await(int code) throws InterruptedException
	{
		for (int i = 0; i < 250 && !codes.contains(code); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no " + code + " in " + codes, codes.remove((Integer)code));
	}

	/** Runs the main looper until the screen heard this many things. */
	private void awaitHeard(int count) throws InterruptedException
	{
		for (int i = 0; i < 250 && screen.heard.size() < count; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, screen.heard.size());
	}

	@Test
	public void aNodesChildrenReachItsListenerAndPresenceChangesReachTheActiveParent() throws Exception
	{
		DirectoryObjectId unit = new DirectoryObjectId("location", "l1");
		assertNull(dir.getUpdatedNode(unit, Collections.singleton("user"), screen));
		awaitHeard(1);
		assertEquals("added Alice Adams/AVAILABLE Carol Clark/OFFLINE Dave Davis/BUSY Erin Evans/AVAILABLE", screen.heard.get(0));
		assertEquals(3, dir.getCachedNode(unit).getOnlineCount());
		assertEquals(4, dir.getCachedChildren(unit, Collections.singleton("user")).size());

		DirectoryNotificationManager.getInstance().registerActiveParentListener(screen);
		server.command("presence carol busy");
		awaitHeard(2);
		assertEquals("updated Carol Clark/BUSY", screen.heard.get(1));
		assertEquals(Presence.BUSY, dir.getCachedNode(new DirectoryObjectId("user", "u3")).getPresence());
	}

	@Test
	public void aRemovalTellsWhereFromAndAnUnknownNodeIsAnError() throws Exception
	{
		DirectoryNotificationManager.getInstance().registerActiveParentListener(screen);
		DirectoryObjectId room = new DirectoryObjectId("location", "r401");
		dir.getUpdatedNode(room, null, screen);
		awaitHeard(1);
		assertEquals("added Doe, Jane", screen.heard.get(0));
		server.command("remove person p1");
		awaitHeard(2);
		assertEquals("removed Doe, Jane from Room 401", screen.heard.get(1));
		assertTrue(dir.getCachedChildren(room, null).isEmpty());

		dir.getUpdatedNode(new DirectoryObjectId("location", "nowhere"), null, screen);
		await(100);
	}

	@Test
	public void searchResultsComeInPagesWithLoadMore() throws Exception
	{
		DirectoryNotificationManager.getInstance().registerDirectoryUpdateListener(screen);
		proxy.searchDirectory("a", 0);
		awaitHeard(1);
		assertEquals("search 3 more true", screen.heard.get(0));
		proxy.searchDirectory("a", 3);
		awaitHeard(2);
		assertTrue(screen.heard.get(1).startsWith("more "));
		DirectoryNotificationManager.getInstance().unregisterDirectoryUpdateListener(screen);
	}
}
