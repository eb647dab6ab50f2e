package com.sytetix.android.ui.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.StubbedApp;
import com.sytetix.android.TestSytetixApplication;
import com.sytetix.android.one.directory.favorites.SytetixOneFavoritesFragment;
import com.sytetix.android.one.menu.InCallNotificationSettings;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.menu.contact.ContactProfileActivity;
import com.sytetix.android.ui.menu.contact.EditContactProfileActivity;
import com.sytetix.android.ui.menu.contact.MenuContactsFragment;
import com.sytetix.android.ui.menu.settings.PinLockSetActivity;
import com.sytetix.android.ui.navigation.TestNavigationActivity;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.sytetix.android.StubbedApp.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Alice uses the Menu tab: its items, her favorites and her personal contacts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MenuTest.App.class, qualifiers = "w360dp-h1000dp")
public class MenuTest {

    public static class App extends TestSytetixApplication {
        @Override
        public Class<? extends AbstractSytetixActivity> getIncallNotificationActivityClass() {
            return InCallNotificationSettings.class;
        }
    }

    /** The menu numbers as the app maps them: 1 favorites, another the contacts. */
    public static class Nav extends TestNavigationActivity {
        @Override
        public void pushMenuFragment(int id, AnimationHelper.AnimationDirection animation) {
            pushFragment("Menu", id == 1 ? new SytetixOneFavoritesFragment() : new MenuContactsFragment(), animation, true);
        }

        @Override
        protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
            return ContactProfileActivity.class;
        }
    }

    private StubbedApp stubbed;
    private ActivityController<Nav> controller;
    private Nav nav;

    @Before
    public void start() throws Exception {
        stubbed = new StubbedApp();
        stubbed.logIn("alice", "alice1");
        controller = Robolectric.buildActivity(Nav.class).setup();
        nav = controller.get();
        nav.findViewById(R.id.tab_menu).performClick();
    }

    @After
    public void stop() {
        stubbed.stop();
    }

    private static List<TextView> shown(View root, List<TextView> views) {
        if (root != null && root.getVisibility() == View.VISIBLE) {
            if (root instanceof TextView) {
                views.add((TextView) root);
            }
            for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
                shown(((ViewGroup) root).getChildAt(i), views);
            }
        }
        return views;
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<String>();
        shown(nav.current().getView(), new ArrayList<TextView>()).forEach(v -> texts.add(v.getText().toString()));
        return texts;
    }

    private static View find(View root, String text) {
        return shown(root, new ArrayList<TextView>()).stream().filter(v -> text.equals(v.getText().toString())).findFirst().orElse(null);
    }

    private void tap(String text) throws Exception {
        await(() -> find(nav.current().getView(), text) != null);
        View view = find(nav.current().getView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void swipeLeft(String text) {
        View row = find(nav.current().getView(), text);
        while (!(row.getTag() instanceof int[])) {
            row = (View) row.getParent();
        }
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachItemOpensItsScreen() throws Exception {
        assertTrue(nav.current() instanceof MenuFragment);
        tap("Favorites");
        assertTrue(nav.current() instanceof SytetixOneFavoritesFragment);
        nav.onBackPressed();
        tap("Contacts");
        assertTrue(nav.current() instanceof MenuContactsFragment);
        nav.onBackPressed();
        tap("In-call notifications");
        assertEquals(InCallNotificationSettings.class, StubbedApp.nextStarted(nav));
        tap("Change PIN");
        assertEquals(PinLockSetActivity.class, StubbedApp.nextStarted(nav));
        tap("Log out");
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Log out").performClick();
        await(() -> !stubbed.app.isLoggedIn());
    }

    @Test
    public void favoritesAreListedAndEditModeRemovesOne() throws Exception {
        stubbed.app.getServiceProxy().addFavorite(new DirectoryObjectId("user", "u2"));
        stubbed.app.getServiceProxy().addFavorite(new DirectoryObjectId("user", "u4"));
        tap("Favorites");
        await(() -> texts().containsAll(Arrays.asList("Bob Brown", "Dave Davis")));
        swipeLeft("Bob Brown");
        assertTrue(texts().contains("Bob Brown"));
        tap("Edit");
        swipeLeft("Bob Brown");
        assertFalse(texts().contains("Bob Brown"));
        nav.onBackPressed();
        tap("Favorites");
        await(() -> texts().contains("Dave Davis"));
        assertFalse(texts().contains("Bob Brown"));
    }

    @Test
    public void contactsAreListedAndAdded() throws Exception {
        tap("Contacts");
        await(() -> texts().contains("No contacts yet."));
        tap("Add contact");
        Intent intent = StubbedApp.nextStartedIntent(nav);
        Activity editor = Robolectric.buildActivity(EditContactProfileActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.edit_contact_name)).setText("Pharmacy");
        ((EditText) editor.findViewById(R.id.edit_contact_number)).setText("5550100");
        editor.findViewById(R.id.edit_contact_save).performClick();
        await(editor::isFinishing);
        assertEquals(2, shadowOf(editor).getResultIntent().getIntExtra(EditContactProfileActivity.EXTRA_RESULT, 0));
        assertEquals("Pharmacy", stubbed.app.getPreferenceStorage().getMyContact("5550100").getDisplayName());
        controller.pause().resume();
        await(() -> texts().containsAll(Arrays.asList("P", "Pharmacy", "5550100")));
        tap("Pharmacy");
        Intent profile = StubbedApp.nextStartedIntent(nav);
        assertEquals(ContactProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("5550100", ((Contact) profile.getSerializableExtra(AbstractSytetixActivity.EXTRA_SERIALIZABLE_DATA)).getPhoneNum());
    }
}
