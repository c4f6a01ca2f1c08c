/*
 * Tests push registration and message handling under Robolectric against StubServer's services.
 * register starts registration from an activity, runs the registration service that it queues, and
 * returns the last local broadcast. The tests check the SNS endpoint and topic subscription that
 * registration leaves in PushPreferences and on the server. receive resolves the manifest's
 * listener for a GCM message and runs it. The tests then check the notification, dialog or launch
 * chosen by display_type. Preferences persist across register calls within a test, which the
 * repeat-registration cases rely on.
 */
package common.awssnspush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import common.awssnspush.activity.PushDialogActivity;
import common.awssnspush.dispatch.PushPreferences;
import common.awssnspush.dispatch.RegistrationManager;
import common.awssnspush.service.GcmMessageListenerService;
import common.awssnspush.service.GcmMessageTaskService;
import common.awssnspush.service.GcmRegistrationIntentService;
import common.awssnspush.sns.AwsClientFactory;
import info.fountainpig.stplay.mv.R;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    /**
     * Every registration or registration-error broadcast, oldest first; register returns the
     * newest.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        StubServer.startServices();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PushManager.ACTION_REGISTRATION);
        filter.addAction(PushManager.ACTION_REGISTRATION_ERROR);
        // Local broadcasts are delivered through the main looper, so they arrive here only when it
        // is idled.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Registers as the splash does, runs the service it starts, and returns the broadcast result. */
    private Intent register() {
        Activity splash = Robolectric.buildActivity(Activity.class).create().get();
        PushManager.startRegistration(splash);
        // startRegistration only queues the service, so the test takes the intent and runs the
        // service itself.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmRegistrationIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmRegistrationIntentService.class, service).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException if registration broadcast nothing.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Map<String, String> endpointOnServer(String endpoint) {
        // Reads the endpoint's attributes back through the app's own SNS client. The Token
        // attribute is the one compared with the broadcast token.
        return AwsClientFactory.createClient(app).getSnsClient()
                .getEndpointAttributes(new GetEndpointAttributesRequest().withEndpointArn(endpoint)).getAttributes();
    }

    @Test
    public void registrationCreatesEndpointSubscribesAndBroadcasts() {
        Intent result = register();
        assertEquals(PushManager.ACTION_REGISTRATION, result.getAction());
        String token = result.getStringExtra(PushManager.EXTRA_GCM_TOKEN);
        String endpoint = result.getStringExtra(PushManager.EXTRA_SNS_ENDPOINT);
        assertEquals(token, endpointOnServer(endpoint).get("Token"));
        PushPreferences prefs = new PushPreferences(app);
        assertEquals(endpoint, prefs.getSnsEndpoint());
        // An SNS subscription ARN is its topic ARN followed by ":" and an id, so this prefix ties
        // the subscription to the configured topic.
        assertTrue(prefs.getSubscriptionArn().startsWith(app.getString(R.string.push__sns_topic_arn) + ":"));
    }

    @Test
    public void secondRunWithinADayAsksNothingOfSns() {
        Intent first = register();
        // With the services stopped, the second registration can only succeed by reusing the
        // endpoint stored moments earlier.
        StubServer.stopServices();
        Intent second = register();
        assertEquals(PushManager.ACTION_REGISTRATION, second.getAction());
        assertEquals(first.getStringExtra(PushManager.EXTRA_SNS_ENDPOINT), second.getStringExtra(PushManager.EXTRA_SNS_ENDPOINT));
    }

    @Test
    public void changedTokenUpdatesEndpoint() {
        Intent first = register();
        // Play Services' data cleared: this install gets a new token
        app.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE).edit().clear().commit();
        Intent second = register();
        String token = second.getStringExtra(PushManager.EXTRA_GCM_TOKEN);
        String endpoint = second.getStringExtra(PushManager.EXTRA_SNS_ENDPOINT);
        assertNotEquals(first.getStringExtra(PushManager.EXTRA_GCM_TOKEN), token);
        // The endpoint stays the same; only the token stored on it on the server changes.
        assertEquals(first.getStringExtra(PushManager.EXTRA_SNS_ENDPOINT), endpoint);
        assertEquals(token, endpointOnServer(endpoint).get("Token"));
    }

    @Test
    public void deletedEndpointIsCreatedAgainAfterADay() {
        // An endpoint ARN is made from the application ARN by swapping ":app/" for ":endpoint/"
        // and adding a "/deleted" suffix. The test expects the server not to hold this endpoint.
        String deleted = app.getString(R.string.push__sns_application_arn).replace(":app/", ":endpoint/") + "/deleted";
        PushPreferences prefs = new PushPreferences(app);
        prefs.setSnsEndpoint(deleted);
        // 25 × 60 × 60 × 1000 = 90,000,000 ms, which is past the 86,400,000 ms in a day, so this
        // registration goes to SNS instead of trusting the stored endpoint.
        prefs.setEndpointLastUpdated(System.currentTimeMillis() - 25 * 60 * 60 * 1000);
        Intent result = register();
        String endpoint = result.getStringExtra(PushManager.EXTRA_SNS_ENDPOINT);
        assertNotEquals(deleted, endpoint);
        assertEquals(result.getStringExtra(PushManager.EXTRA_GCM_TOKEN), endpointOnServer(endpoint).get("Token"));
        assertEquals(endpoint, prefs.getSnsEndpoint());
    }

    @Test
    public void resetMakesANewEndpointSubscribedToTheTopic() {
        register();
        PushPreferences prefs = new PushPreferences(app);
        String endpoint = prefs.getSnsEndpoint();
        String subscription = prefs.getSubscriptionArn();
        // reset after Play Services' data was cleared: a new token, so a new endpoint
        app.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE).edit().clear().commit();
        // The handler on the main looper means reset's results land only when the looper is idled
        // on the next line.
        new RegistrationManager(app, new Handler(Looper.getMainLooper()), app.getString(R.string.push__sns_topic_arn)).reset();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(endpoint, prefs.getSnsEndpoint());
        assertNotEquals(subscription, prefs.getSubscriptionArn());
        assertTrue(prefs.getSubscriptionArn().startsWith(app.getString(R.string.push__sns_topic_arn) + ":"));
    }

    @Test
    public void unreachableSnsBroadcastsError() {
        StubServer.stopServices();
        Intent result = register();
        assertEquals(PushManager.ACTION_REGISTRATION_ERROR, result.getAction());
        // The error broadcast carries a message, and no endpoint was saved.
        assertNotNull(result.getStringExtra(PushManager.EXTRA_ERROR));
        assertNull(new PushPreferences(app).getSnsEndpoint());
    }

    private Bundle message(String displayType) {
        // Every test message starts with a title, a body and a link; tests remove keys to cover
        // the cases where one is missing.
        Bundle data = new Bundle();
        data.putString("display_type", displayType);
        data.putString("title", "New videos");
        data.putString("body", "This week's ranking is out");
        data.putString("link_url", "https://fountainpig.info/news");
        return data;
    }

    /** Delivers a message as GCM does: to the service that the manifest registers for it. */
    private void receive(Bundle data) {
        // Shaped like a GCM delivery: the RECEIVE action, limited to this package, and the
        // configured sender id in from. Resolving it through the package manager checks the
        // manifest registration, and the service is then run directly with that class.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtras(data).putExtra("from", app.getString(R.string.push__sender_id));
        ServiceInfo listener = app.getPackageManager().resolveService(gcm, 0).serviceInfo;
        assertEquals(GcmMessageListenerService.class.getName(), listener.name);
        Robolectric.buildIntentService(GcmMessageListenerService.class, gcm.setClassName(app, listener.name))
                .create().handleIntent();
    }

    private List<Notification> notifications() {
        // Every notification posted so far, in the order posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void displayType1PostsNotificationOpeningTheLink() {
        receive(message("1"));
        Notification notification = notifications().get(0);
        assertEquals("New videos", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("This week's ranking is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent gives the intent behind the PendingIntent, which must view the link.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://fountainpig.info/news", open.getDataString());
    }

    @Test
    public void notificationWithoutLinkOrLauncherOpensNothing() {
        // With the splash component gone and no link in the message, there is nothing for the
        // notification to open, so it gets no content intent.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, "tin.app.activitys.SplashActivity"));
        Bundle data = message("1");
        data.remove("link_url");
        receive(data);
        assertNull(notifications().get(0).contentIntent);
    }

    @Test
    public void displayType2OpensDialogWhoseOkOpensTheLink() {
        receive(message("2"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PushDialogActivity.class.getName(), started.getComponent().getClassName());
        // Building the dialog activity from the started intent is what makes it show its dialog.
        PushDialogActivity activity = Robolectric.buildActivity(PushDialogActivity.class, started).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New videos", shadowOf(dialog).getTitle().toString());
        assertEquals("This week's ranking is out", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://fountainpig.info/news", shadowOf(app).getNextStartedActivity().getDataString());
        // Pressing OK both opens the link and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void displayType2WithoutTitleOpensDialogWithoutOne() {
        Bundle data = message("2");
        data.remove("title");
        receive(data);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PushDialogActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(PushDialogActivity.class, started).setup();
        // With no title, the dialog still shows the body as its message.
        assertEquals("This week's ranking is out", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void displayType4LaunchesTheApp() {
        receive(message("4"));
        // Display type 4 starts the splash activity in place of posting a notification.
        assertEquals("tin.app.activitys.SplashActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notifications().isEmpty());
    }

    /** The app's own clock is the device clock that the looper moves on. */
    @Test
    @Config(instrumentedPackages = "common.awssnspush")
    public void futureDisplayTimeIsShownWhenItsTaskRuns() {
        Bundle data = message("1");
        // The pattern keeps only whole minutes, so the formatted time can be up to 59 seconds
        // earlier than ten minutes ahead. Idling for 11 minutes passes it either way.
        long inTenMinutes = SystemClock.uptimeMillis() + 10 * 60 * 1000;
        data.putString("displayTime", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(inTenMinutes));
        receive(data);
        // A future display time holds the message back, so nothing is posted on receipt.
        assertTrue(notifications().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        // When the time comes, a GcmMessageTaskService start is queued, and running it posts the
        // held notification.
        Intent task = shadowOf(app).getNextStartedService();
        assertEquals(GcmMessageTaskService.class.getName(), task.getComponent().getClassName());
        Robolectric.buildIntentService(GcmMessageTaskService.class, task).create().handleIntent();
        assertEquals("New videos", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Only one task start was queued for the held message.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
