/*
 * Launches the app under Robolectric as the launcher would, then prints what MainActivity ends up
 * showing. It prints the component and label, the loaded address, the user agent, the bridge
 * object's class, and which of the three main views are visible. It asserts nothing, so it fails
 * only if start-up throws.
 */
package ca.sytavia.almustafa;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, from the manifest's launcher intent, and prints what
 * MainActivity shows. Not part of the test run: `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity a = Host.launch().get();
        WebView web = a.findViewById(R.id.web);
        System.out.println("Started:    " + a.getComponentName().flattenToShortString()
                + " \"" + a.getString(R.string.app_name) + "\"");
        System.out.println("Loaded:     " + shadowOf(web).getLastLoadedUrl());
        System.out.println("User agent: " + web.getSettings().getUserAgentString());
        System.out.println("Bridge:     window.SYTAVIAApp = "
                + shadowOf(web).getJavascriptInterface("SYTAVIAApp").getClass().getName());
        System.out.println("Views:      web " + shown(web) + ", refresh " + shown(a.findViewById(R.id.refresh))
                + ", offline " + shown(a.findViewById(R.id.offline)));
    }

    private static String shown(View v) {
        // Anything other than VISIBLE, whether INVISIBLE or GONE, prints as hidden.
        return v.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }
}
