package com.sytetix.android.ui.chat;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.StubbedApp;
import com.sytetix.android.TestSytetixApplication;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.navigation.TestNavigationActivity;
import com.sytetix.protocol.client.SytetixClient;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.NullMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.sytetix.android.StubbedApp.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Bob writes to Alice from the console and from his own device; she reads and answers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ChatTest.App.class, qualifiers = "w360dp-h1000dp")
public class ChatTest {

    public static class App extends TestSytetixApplication {
        @Override
        public Class<? extends AbstractSytetixActivity> getChatActivityClass() {
            return ChatActivity.class;
        }
    }

    private StubbedApp stubbed;

    @Before
    public void start() throws Exception {
        stubbed = new StubbedApp();
        stubbed.logIn("alice", "alice1");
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

    private static TextView find(View root, String text) {
        return shown(root, new ArrayList<TextView>()).stream().filter(v -> text.equals(v.getText().toString())).findFirst().orElse(null);
    }

    @Test
    public void aChatFromTheConsoleIsReadInTheChatsTabAndAnswered() throws Exception {
        SytetixClient bob = stubbed.loginElsewhere("bob", "bob1");
        StubbedApp.Answers<NullMessage, ChatMessage> bobGets = new StubbedApp.Answers<NullMessage, ChatMessage>();
        bob.getChatManager().registerChatReceiveListener(bobGets);
        TestNavigationActivity nav = Robolectric.buildActivity(TestNavigationActivity.class).setup().get();
        nav.findViewById(R.id.tab_text).performClick();
        assertTrue(nav.current() instanceof ChatsFragment);

        stubbed.server.command("chat bob Can you take bed 3?");
        await(() -> find(nav.current().getView(), "Can you take bed 3?") != null);
        View row = find(nav.current().getView(), "Bob Brown");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, StubbedApp.nextStartedIntent(nav)).setup().get();
        assertNotNull(find(chat.getWindow().getDecorView(), "Can you take bed 3?"));

        ((EditText) chat.findViewById(R.id.chat_text)).setText("On my way");
        chat.findViewById(R.id.chat_send).performClick();
        ChatMessage answer = (ChatMessage) bobGets.next();
        assertEquals("On my way", answer.getText());
        assertEquals("u1", answer.getFrom());
        await(() -> find(chat.getWindow().getDecorView(), "On my way (delivered)") != null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
