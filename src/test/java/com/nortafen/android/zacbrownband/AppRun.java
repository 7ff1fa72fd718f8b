/*
 * Drives one app start under Robolectric and prints the outcome. It grants the manifest's
 * requested permissions and builds MainActivity through its lifecycle. It then starts by hand each
 * service the app asked for, because Robolectric only records startService calls. It waits for the
 * SDK's publisher init to reach the stub server and lets background threads and main-looper timers
 * run. Finally it prints the view tree, the stored SDK configuration and every request the server
 * logged.
 */
package com.nortafen.android.zacbrownband;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.nortafen.AppTestRunner;
import com.nortafen.TestSupport;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.M2MStubServer;

/**
 * Starts the app the way a device does, against the stand-in server, and prints what the screen
 * holds and what reached the server. Not a test: run it with the README's command.
 */
@RunWith(AppTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to standard out, so SDK logging is interleaved with the
        // printed results.
        ShadowLog.stream = System.out;
        M2MStubServer server = TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // A device grants an app of this target all its manifest's permissions at install.
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Granted before the activity is built, so permission checks made while it starts already
        // pass.
        shadowOf(app).grantPermissions(permissions);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the activity posted during setup, so any startService it leads to is recorded
        // before the loop below drains them.
        ShadowLooper.idleMainLooper();
        Intent service;
        // Each recorded start intent is taken once. Every one is built as KeepAliveService
        // whatever its component, so this assumes that is the only service the app starts.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("[app] starting service " + service.getComponent().getClassName());
            Robolectric.buildService(KeepAliveService.class, service).create().startCommand(0, 1);
        }
        // Blocks up to 10 s for one publisher init. The sleep gives background threads time to
        // handle the response, and idleFor then advances the main looper 3 s so delayed posts such
        // as hiding the splash run.
        server.await("/publisher/init", 1, 10000);
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        System.out.println("[app] screen:");
        print(activity.getWindow().getDecorView(), "  ");
        M2MSvcConfig config = M2MSvcConfig.instance(app);
        System.out.println("[app] SDK instance " + config.getInstanceId() + ", proximity uuids " + config.getProximityUuids());
        System.out.println("[app] server log:");
        for (M2MStubServer.Request r : server.requests()) {
            System.out.println("  " + r);
        }
        server.stop();
    }

    private static void print(View v, String indent) {
        // Views without an id (zero or View.NO_ID, -1) print no name; others print their resource
        // entry name.
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String url = v instanceof WebView ? " url=" + shadowOf((WebView) v).getLastLoadedUrl() : "";
        // A line looks like indent, class, optional #id, quoted text, WebView url, then "(hidden)"
        // for anything not VISIBLE and "(disabled)" when disabled; visible enabled views get no
        // flag.
        System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text + url
                + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)") + (v.isEnabled() ? "" : " (disabled)"));
        // Depth-first, with two more spaces of indent per level.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
