package com.sytetix.android.ui.directory;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.TestSytetixApplication;
import com.sytetix.android.lib.service.server.SytetixService;
import com.sytetix.android.one.directory.*;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.chat.ChatsFragment;
import com.sytetix.android.ui.directory.fragment.*;
import com.sytetix.android.ui.menu.MenuFragment;
import com.sytetix.android.ui.navigation.TestNavigationActivity;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.stub.server.StubServer;

import com.sytetix.android.Device;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Alice browses the stub server's directory on the navigation screen, as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSytetixApplication.class, qualifiers = "w360dp-h1000dp")
public class DirectoryTest {

    private StubServer server;
    private SytetixService service;
    private TestNavigationActivity nav;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AbstractSytetixApplication sytetix = AbstractSytetixApplication.getInstance();
        server = new StubServer(new File("stubs/server/data.json"));
        server.start(0, 0);
        service = Robolectric.buildService(SytetixService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SytetixService.class), service.onBind(null));
        sytetix.getServiceProxy().bind();
        Bundle restrictions = new Bundle();
        restrictions.putString("server_autoconfig", "127.0.0.1:" + server.getHttpPort());
        Device.ManagedConfiguration.restrictions = restrictions;
        sytetix.getConfigManager().configure(null, false);
        await(sytetix::isServerConnectionReady);
        sytetix.login(new SytetixCaseInsensitiveString("alice"), "alice1");
        await(sytetix::isLoggedIn);
        nav = Robolectric.buildActivity(TestNavigationActivity.class).setup().get();
    }

    @After
    public void stop() {
        AbstractSytetixApplication.getInstance().getServiceProxy().unbind();
        service.onDestroy();
        server.stop();
    }

    private void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("waited in vain", done.call());
    }

    private static List<View> shown(View root, List<View> views) {
        if (root != null && root.getVisibility() == View.VISIBLE) {
            views.add(root);
            for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
                shown(((ViewGroup) root).getChildAt(i), views);
            }
        }
        return views;
    }

    /** The shown view with the text, in the current fragment first. */
    private View find(View root, String text) {
        List<View> views = shown(root, shown(nav.current() != null ? nav.current().getView() : null, new ArrayList<View>()));
        return views.stream().filter(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())).findFirst().orElse(null);
    }

    private View find(String text) {
        return find(nav.getWindow().getDecorView(), text);
    }

    private void tap(String text) throws Exception {
        await(() -> find(text) != null);
        tap(find(text));
    }

    private void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(String text, Class<?> screen) throws Exception {
        tap(text);
        await(() -> screen.isInstance(nav.current()));
    }

    /** The first text of each row of the list shown. */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (View list : shown(nav.current().getView(), new ArrayList<View>())) {
            for (int i = 0; list instanceof ExpandableListView && i < ((ViewGroup) list).getChildCount(); i++) {
                shown(((ViewGroup) list).getChildAt(i), new ArrayList<View>()).stream().filter(v -> v instanceof TextView).findFirst()
                        .ifPresent(v -> rows.add(((TextView) v).getText().toString()));
            }
        }
        return rows;
    }

    @Test
    public void eachTabKeepsItsStackAndBackPopsIt() throws Exception {
        await(() -> nav.current() instanceof SytetixOneUserUnitFragment && find("4 West") != null);
        tap("Role");
        open("Nurse", RoleUsersFragment.class);
        Object roleUsers = nav.current();
        open("Menu", MenuFragment.class);
        tap("Chats");
        assertTrue(nav.current() instanceof ChatsFragment);
        tap("Directory");
        assertSame(roleUsers, nav.current());
        nav.onBackPressed();
        assertTrue(nav.current() instanceof SytetixOneUserUnitFragment);
        nav.onBackPressed();
        assertTrue(nav.isFinishing());
    }

    @Test
    public void eachItemOpensTheScreenOfItsType() throws Exception {
        open("Back", MainDirectoryFragment.class);
        open("Buildings", BuildingDirectoryFragment.class);
        open("Main Building", UnitDirectoryFragment.class);
        open("4 West", SytetixOneUserUnitFragment.class);
        open("Back", UnitDirectoryFragment.class);
        nav.onBackPressed();
        nav.onBackPressed();
        open("Departments", DepartmentDirectoryFragment.class);
        open("Cardiology", SytetixOneUserDepartmentFragment.class);
        await(() -> find("Bob Brown") != null);
        nav.onBackPressed();
        nav.onBackPressed();
        open("Teams", SytetixOneTeamFragment.class);
        open("Rapid Response", SytetixOneUserTeamFragment.class);
        nav.onBackPressed();
        nav.onBackPressed();
        open("My rooms", RoomDirectoryFragment.class);
        open("Room 401", RoomUsersWithPatientsFragment.class);
    }

    @Test
    public void usersAreListedByPresenceOrRoleAndFollowPresence() throws Exception {
        await(() -> rows().equals(Arrays.asList("4 West", "Alice Adams", "Dave Davis", "Erin Evans", "Offline", "Carol Clark")));
        server.command("presence carol available");
        await(() -> rows().equals(Arrays.asList("4 West", "Alice Adams", "Carol Clark", "Dave Davis", "Erin Evans")));
        tap("Role");
        await(() -> rows().equals(Arrays.asList("4 West", "Charge Nurse", "Nurse")) && find("3 online") != null);
        open("Nurse", RoleUsersFragment.class);
        await(() -> rows().equals(Arrays.asList("Nurse", "Carol Clark", "Dave Davis", "Erin Evans")));
    }

    private void answer(String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        tap(find(dialog.getWindow().getDecorView(), button));
    }

    @Test
    public void aPatientIsShownAuditedAndAssignedOnlyAfterConfirmation() throws Exception {
        open("Rooms", RoomDirectoryFragment.class);
        await(() -> find("Doe, Jane") != null);
        open("Room 401", RoomUsersWithPatientsFragment.class);
        await(() -> rows().equals(Arrays.asList("Doe, Jane", "Care Team", "Alice Adams")) && nav.codes.contains(619));
        tap("Unassign");
        answer("Cancel");
        tap("Unassign");
        answer("OK");
        await(() -> find("Assign") != null && rows().equals(Arrays.asList("Doe, Jane")));
        assertEquals(1, Collections.frequency(nav.codes, 618));
        tap("Assign");
        answer("OK");
        await(() -> find("Unassign") != null && rows().contains("Alice Adams"));
    }

    @Test
    public void searchShowsPagesOfResultsAndLoadsMore() throws Exception {
        tap("Search");
        ((TextView) nav.findViewById(R.id.ab_search_field)).setText("a");
        await(() -> rows().equals(Arrays.asList("Search results", "General Hospital", "Main Building", "Doe, Jane", "Load more")));
        tap("Load more");
        await(() -> rows().equals(Arrays.asList("Search results", "General Hospital", "Main Building", "Doe, Jane",
                "Cardiology", "Charge Nurse", "Cardiologist", "Load more")));
        open("Cardiology", SytetixOneUserDepartmentFragment.class);
    }
}
