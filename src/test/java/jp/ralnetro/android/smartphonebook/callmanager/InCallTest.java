/*
 * Drives the app's CallService and OngoingCallActivity with framework Call objects built by
 * reflection. Each Call's adapter is a dynamic proxy that records every telecom request as "method
 * id" in telecomRequests. Each test adds a ringing call to the service and opens the activity the
 * service starts; it then acts on the screen or a notification and asserts on the recorded
 * requests, the audio state or the posted notifications. setUp grants permissions, locks the
 * keyguard, clears CallManager's static call lists and adds two contacts. Every state change goes
 * through setState, which idles the main looper so that callbacks have run before anything is
 * asserted.
 */
package jp.ralnetro.android.smartphonebook.callmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.widget.TextView;

import com.android.internal.telecom.IInCallAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowCall;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.CallHistoryTest;
import jp.ralnetro.android.smartphonebook.activity.StartupActivity;
import phone.util.CallManager;

/** Telecom's side: the calls are framework Calls whose requests land in a recorded adapter. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {

    private Application app;
    /**
     * One entry is added per adapter method invoked, such as "answerCall call-1"; the id tells
     * calls apart.
     */
    private final List<String> telecomRequests = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = CallHistoryTest.phone(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE,
                Manifest.permission.POST_NOTIFICATIONS);
        // The phone rings over the lock screen, which the call screen asks to lift.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // These lists are static, so clearing them keeps calls from an earlier test from reaching
        // this one.
        CallManager.calls.clear();
        CallManager.pendingCalls.clear();
        // Numbers are stored with dashes, while the tests ring "0311112222" and still expect 山田
        // 花子, so lookup has to match across the dashes.
        addContact("佐藤 一郎", "090-1234-5678");
        addContact("山田 花子", "03-1111-2222");
    }

    private void addContact(String name, String number) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "user@example.com")
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google").build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number).build());
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private Call ringingCall(String id, String number) {
        // Every method of the proxy records itself and returns null.
        IInCallAdapter telecom = (IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
                new Class<?>[]{IInCallAdapter.class}, (proxy, method, args) -> {
                    telecomRequests.add(method.getName() + " " + id);
                    return null;
                });
        // Call's constructor is not public, so it is invoked by reflection with no Phone, the id,
        // an InCallAdapter wrapping the recording proxy, this app's package and the int 35.
        Call call = ReflectionHelpers.callConstructor(Call.class,
                ClassParameter.from(android.telecom.Phone.class, null),
                ClassParameter.from(String.class, id),
                ClassParameter.from(InCallAdapter.class, new InCallAdapter(telecom)),
                ClassParameter.from(String.class, app.getPackageName()),
                ClassParameter.from(int.class, 35));
        setState(call, number, Call.STATE_RINGING);
        return call;
    }

    private static void setState(Call call, String number, int state) {
        ShadowCall shadow = Shadow.extract(call);
        // The details carry the number as a tel: URI; the state is set on both the details and the
        // call, and triggerStateChanged notifies the callbacks registered on the call.
        shadow.setDetails(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null)).setState(state).build());
        shadow.setState(state);
        shadow.triggerStateChanged(state);
        // Idling runs whatever the state change posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private OngoingCallActivity ring(CallService service, Call call) {
        service.onCallAdded(call);
        // getNextStartedActivity pops the intent the service started, and the activity is built
        // from that same intent so it receives its extras.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(OngoingCallActivity.class.getName(), shown.getComponent().getClassName());
        return Robolectric.buildActivity(OngoingCallActivity.class, shown).setup().get();
    }


    // A ringing call shows the caller's name from the contacts, is answered, muted and ended.
    @Test
    public void incomingCallIsAnsweredMutedAndEnded() throws Exception {
        CallService service = Robolectric.setupService(CallService.class);
        Call call = ringingCall("call-1", "0311112222");
        OngoingCallActivity screen = ring(service, call);
        TextView name = screen.findViewById(R.id.display_name_text);
        // The test waits for the name rather than asserting at once, so the contact lookup does
        // not have to finish synchronously.
        CallHistoryTest.waitUntil(() -> "山田 花子".equals(name.getText().toString()));
        assertEquals("山田 花子", name.getText().toString());

        screen.findViewById(R.id.answer_button).performClick();
        assertTrue(telecomRequests.contains("answerCall call-1"));
        // The recording adapter never changes call state, so the test moves the call to ACTIVE
        // itself after the answer request.
        setState(call, "0311112222", Call.STATE_ACTIVE);

        screen.findViewById(R.id.mute_button).performClick();
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());

        // On the now active call, this button must send disconnectCall.
        screen.findViewById(R.id.sheet_toggle_button).performClick();
        assertTrue(telecomRequests.contains("disconnectCall call-1"));
    }

    // A caller who is not in the contacts is shown by number, an international one with its plus.
    @Test
    public void unknownInternationalCallerIsShownByNumber() throws Exception {
        // +12025550100 matches no contact, so the screen must show the raw number, plus sign
        // included.
        OngoingCallActivity screen = ring(Robolectric.setupService(CallService.class), ringingCall("call-4", "+12025550100"));
        TextView name = screen.findViewById(R.id.display_name_text);
        CallHistoryTest.waitUntil(() -> name.getText().length() > 0);
        assertEquals("+12025550100", name.getText().toString());
    }

    // A call that stops ringing unanswered posts the missed-call notification, which opens the
    // history through the start screen.
    @Test
    public void missedCallPostsNotificationThatOpensHistory() throws Exception {
        CallService service = Robolectric.setupService(CallService.class);
        Call call = ringingCall("call-2", "0311112222");
        ring(service, call);
        // The call goes from ringing to disconnected without an answer, which is the missed-call
        // case.
        setState(call, "0311112222", Call.STATE_DISCONNECTED);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification missed = null;
        // The last notification tagged "missed_call" is kept; if none is posted, missed stays null
        // and the next line throws.
        for (android.service.notification.StatusBarNotification posted : manager.getActiveNotifications()) {
            if ("missed_call".equals(posted.getTag())) {
                missed = posted.getNotification();
            }
        }
        assertEquals("山田 花子", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is the Intent wrapped by the full-screen PendingIntent.
        Intent open = shadowOf(missed.fullScreenIntent).getSavedIntent();
        assertEquals(StartupActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ACTION_HISTORY_START", open.getAction());
    }

    // A ringing call's notification tells it is incoming, and its answer button answers it.
    @Test
    public void ringingCallNotificationShowsIncomingAndAnswers() throws Exception {
        ring(Robolectric.setupService(CallService.class), ringingCall("call-3", "0311112222"));
        // Index 0 is read, so the ringing notification must be the first active one.
        Notification ongoing = app.getSystemService(NotificationManager.class).getActiveNotifications()[0].getNotification();
        assertEquals("着信中", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Action 1 is the answer action; send() fires its PendingIntent, and idling lets its
        // delivery reach the service before the request is checked.
        ongoing.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(telecomRequests.contains("answerCall call-3"));
    }
}
