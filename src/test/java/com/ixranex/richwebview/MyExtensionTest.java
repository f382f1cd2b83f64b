/*
 * Loads MyExtension into an AirHost, opens one MyWebView through the openWebView function, and
 * checks the view's setup. It also checks each event the view sends back, read from host.events as
 * a code followed by a JSON body carrying the view's id. Most tests call the WebViewClient and
 * WebChromeClient callbacks directly with hand-built requests, errors and file-chooser params,
 * then read the events or callback results. File picks go through the Pick activity, whose result
 * the pick helper feeds back.
 */
package com.ixranex.richwebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.util.Base64;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.gardaza.example.AirHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyExtensionTest {
    private AirHost host;
    private MyWebView view;

    /**
     * Runs before each test, so every test gets a freshly opened view. openWebView returns the new
     * view's id as a string, which is how the view is found in the host activity. The options give
     * a bridge script and turn on geolocation, scroll events and the held pageStarting navigation.
     */
    @Before
    public void openPage() throws Exception {
        host = new AirHost(line -> { });
        host.load(MyExtension.class.getName());
        String id = host.call("openWebView", "{\"url\":\"https://example.org/\",\"bridgeJs\":\"window.bridge={};\","
                + "\"geolocation\":true,\"scrollEvents\":true,\"pageStartingEvent\":true}");
        view = (MyWebView) host.activity.findViewById(Integer.parseInt(id));
    }

    @Test
    public void openedPageLoadsOverTheActivityAndReportsItsEvents() throws Exception {
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(view).getWebChromeClient() instanceof MyWebChromeClient);
        assertTrue(view.get_jsHandler() != null);
        assertEquals("https://example.org/", shadowOf(view).getLastLoadedUrl());
        // A short wait lets the pageStarted and pageFinished events arrive before they are read in
        // order.
        host.waitFor(50);
        // Slashes in the URL arrive escaped as \/ in the event JSON, so the expected string is
        // built the same way.
        String page = "{\"id\":" + view.getId() + ",\"url\":\"https:\\/\\/example.org\\/\"}";
        assertEquals("pageStarted " + page, host.events.get(0));
        assertEquals("pageFinished " + page, host.events.get(1));
        // The bridge script is injected as a javascript: URL that decodes it with window.atob, so
        // the same text is Base64-encoded with NO_WRAP (no line breaks) to find it inside the last
        // loaded URL.
        String bridge = Base64.encodeToString("window.bridge={};".getBytes("UTF-8"), Base64.NO_WRAP);
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("window.atob('" + bridge + "')"));
    }

    @Test
    public void errorsAreReportedWithTheViewsId() {
        // Only the event's prefix up to the view id is checked; the error body after it is not
        // pinned.
        MyWebViewClient client = view.getClient_webview();
        client.onReceivedError(view, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://example.org/"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return android.webkit.WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "no host";
            }
        });
        assertTrue(host.events.get(0), host.events.get(0).startsWith("error {\"id\":" + view.getId() + ",\"error\":"));
        SslCertificate certificate = new SslCertificate("example.org", "issuer", "20260101000000Z", "20270101000000Z");
        // An empty SslErrorHandler is enough because only the errorSsl event is checked, not
        // whether the load goes on.
        client.onReceivedSslError(view, new SslErrorHandler() { }, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://example.org/"));
        assertTrue(host.events.get(1), host.events.get(1).startsWith("errorSsl {\"id\":" + view.getId() + ",\"error\":"));
    }

    @Test
    public void heldNavigationIsReportedAndLoadsWhenContinued() {
        MyWebViewClient client = view.getClient_webview();
        // With pageStartingEvent on, a navigation is held: the client returns true and reports
        // pageStarting instead of loading.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/next"));
        assertEquals("pageStarting {\"id\":" + view.getId() + ",\"url\":\"https:\\/\\/example.org\\/next\"}", host.events.get(0));
        // continueLoadingTheURL loads the held URL; afterwards that same URL passes through
        // (false), while a different URL is held again.
        host.call("continueLoadingTheURL", "");
        assertEquals("https://example.org/next", shadowOf(view).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.org/next"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/other"));
    }

    @Test
    public void scrollingIsReported() {
        view.scrollTo(0, 120);
        assertEquals("scrolling {\"id\":" + view.getId() + ",\"x\":0,\"y\":120}", host.events.get(0));
    }

    @Test
    public void geolocationPromptIsGranted() {
        // A one-element array lets the lambda record the allow flag it is handed.
        final boolean[] granted = {false};
        view.getClient_chrome().onGeolocationPermissionsShowPrompt("https://example.org", (origin, allow, retain) -> granted[0] = allow);
        assertTrue(granted[0]);
    }

    /**
     * Takes the next activity the application started and builds it as Pick, checks that Pick asks
     * for ACTION_GET_CONTENT through a chooser, then answers it. A chosen URI is answered with
     * RESULT_OK and that URI as data; null is answered with RESULT_CANCELED and no data.
     */
    private Activity pick(String chosen) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity pick = Robolectric.buildActivity(Pick.class, started).setup().get();
        Intent chooser = shadowOf(pick).getNextStartedActivityForResult().intent;
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        shadowOf(pick).receiveResult(chooser, chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                chosen == null ? null : new Intent().setData(Uri.parse(chosen)));
        return pick;
    }

    @Test
    public void fileChooserHandsTheChosenFileBackOnBothPaths() {
        final Uri[] old = {null};
        // openFileChooser is the single-Uri path; onShowFileChooser below is the path that hands
        // back a Uri array.
        view.getClient_chrome().openFileChooser((ValueCallback<Uri>) uri -> old[0] = uri, "image/*");
        pick("content://files/a.png");
        assertEquals(Uri.parse("content://files/a.png"), old[0]);

        final Uri[][] chosen = {null};
        view.getClient_chrome().onShowFileChooser(view, uris -> chosen[0] = uris, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            // An empty accept type is given; only the single chosen URI coming back in an array is
            // checked.
            @Override public String[] getAcceptTypes() { return new String[]{""}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        pick("content://files/b.txt");
        assertArrayEquals(new Uri[]{Uri.parse("content://files/b.txt")}, chosen[0]);
    }

    @Test
    public void cancelledPickHandsBackNull() {
        // Starts from a non-null marker so assertNull shows the callback really ran and was handed
        // null on cancel.
        final Object[] handed = {"nothing"};
        view.getClient_chrome().openFileChooser((ValueCallback<Uri>) uri -> handed[0] = uri);
        pick(null);
        assertNull(handed[0]);
    }

    @Test
    public void disposeRemovesTheView() {
        // Disposing the extension must detach the view from its parent and clear the static
        // AS3_CONTEXT.
        host.extension().dispose();
        assertNull(view.getParent());
        assertNull(MyExtension.AS3_CONTEXT);
    }
}
