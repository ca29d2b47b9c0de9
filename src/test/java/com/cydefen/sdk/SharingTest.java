/*
 * Checks sharing from end to end. A SharingData post goes to the signed-in user's feed and a raw
 * JSON post goes to named recipients, with both checked against what the stub server stored.
 * SharingData's JSON form is also checked on its own, including how content URIs become file URLs
 * through a test content provider and through the downloads provider's document ids. Finally,
 * Response and HandleUrlResult are checked on input that is not valid JSON.
 */
package com.cydefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.cydefen.stubs.SocialServer;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SharingTest extends SessionTestBase {

    /** A media provider that knows the file path of /images/1 only. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            if (uri.getPath().equals("/images/1")) cursor.addRow(new Object[] {"/sdcard/images/1.png"});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void shareToTheFeedAndToRecipients() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media.test");
        signedIn();
        SharingData data = new SharingData();
        data.setCaption("My castle");
        data.setLinkText("Visit");
        data.setMedia(Uri.parse("content://media.test/images/1"), "image/png");
        // User parameters travel inside the post's Link and come back out of handleUrl.
        data.addUserParameter("castle", "42");
        Response response = new Recorder() {{ session.share(activity, data, null, this); }}.await();
        // With null recipients, the post goes to the signed-in user's my_feed.
        assertEquals("my_feed", response.getResult().getString("DisplayTarget"));
        JSONObject post = SocialServer.feed("alice", "my_feed").get(0);
        assertEquals("My castle", post.getString("caption_text"));
        assertEquals("file:///sdcard/images/1.png", post.getJSONObject("attachment").getJSONObject("main").getString("url"));
        assertEquals("42", session.handleUrl(post.getString("Link")).getUserParameters().get("castle"));

        // In the raw JSON form, known recipients receive the post and unknown ids are listed under
        // Unknown in the result.
        String json = "{\"caption_text\":\"Hi\",\"recipients\":[\"bob\",\"nobody\"]}";
        response = new Recorder() {{ session.share(activity, json, this); }}.await();
        assertEquals("[\"nobody\"]", response.getResult().getJSONArray("Unknown").toString());
        assertEquals("Hi", SocialServer.inbox("bob").get(0).getString("caption_text"));

        // images/2 has no row in Media, so its path cannot be resolved and share returns 0.
        data.setMedia(Uri.parse("content://media.test/images/2"), "image/png");
        assertEquals(0, session.share(activity, data, null, new Recorder()));
    }

    @Test
    public void sharingDataJson() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media.test");
        // The constructor argument becomes display_target.
        SharingData data = new SharingData("wall");
        data.setCaption("");
        // An empty caption and null recipients leave those keys out, so only display_target and an
        // empty parameters object remain.
        JSONObject json = new JSONObject(data.toJSONStringWithRecipients(app, null));
        assertEquals("{\"display_target\":\"wall\",\"parameters\":{}}", json.toString());

        data.setNotificationText("Look");
        // The four-argument setMedia gives a main file and a separate thumbnail, each with its own
        // MIME type. The thumbnail's content URI is resolved through Media.
        data.setMedia(Uri.parse("file:///tmp/a.png"), "image/png", Uri.parse("content://media.test/images/1"), "image/jpeg");
        List<String> to = Arrays.asList("bob");
        json = new JSONObject(data.toJSONStringWithRecipients(app, to));
        assertEquals("Look", json.getString("notification_text"));
        assertEquals("file:///tmp/a.png", json.getJSONObject("attachment").getJSONObject("main").getString("url"));
        assertEquals("file:///sdcard/images/1.png", json.getJSONObject("attachment").getJSONObject("thumbnail").getString("url"));
        assertEquals("image/jpeg", json.getJSONObject("attachment").getJSONObject("thumbnail").getString("mime"));
        assertEquals("[\"bob\"]", json.getJSONArray("recipients").toString());
        // The thumbnail sits beside main under attachment, not inside it.
        assertFalse(json.getJSONObject("attachment").getJSONObject("main").has("thumbnail"));

        data.setMedia(Uri.parse("file:///tmp/a.png"), "image/png", Uri.parse("content://media.test/images/9"), "image/jpeg");
        // images/9 cannot be resolved, and one unresolvable thumbnail makes the whole JSON result
        // null.
        assertNull(data.toJSONStringWithRecipients(app, to));

        // Document ids of today's downloads provider.
        data.setMedia(Uri.parse("content://com.android.providers.downloads.documents/document/raw%3A%2Fsdcard%2FDownload%2Fa.png"), "image/png");
        // The raw: document id carries the percent-encoded path itself, which decodes to
        // /sdcard/Download/a.png.
        json = new JSONObject(data.toJSONStringWithRecipients(app, to));
        assertEquals("file:///sdcard/Download/a.png", json.getJSONObject("attachment").getJSONObject("main").getString("url"));
        // An msf: id holds no path, so no URL is produced and the result is null.
        data.setMedia(Uri.parse("content://com.android.providers.downloads.documents/document/msf%3A12"), "image/png");
        assertNull(data.toJSONStringWithRecipients(app, to));
    }

    @Test
    public void unparsableResultsAndUrls() {
        // The last argument is the raw result bytes. Bytes that do not parse as JSON replace the
        // error code with the wrapper's invalid-JSON code and leave an empty result object.
        Response response = new Response(3, 0, "", "not json".getBytes());
        assertEquals(ErrorCode.TANGO_SDK_WRAPPER_INVALID_JSON.getValue(), response.getErrorCode().intValue());
        assertEquals(0, response.getResult().length());
        // A null result also yields an empty result object, not null.
        assertEquals(0, new Response(4, 7, "failed", null).getResult().length());

        // Malformed JSON gives the error result type and an empty parameter map.
        HandleUrlResult result = new HandleUrlResult("{broken");
        assertEquals(HandleUrlResultType.HANDLE_URL_RESULT_ERROR, result.getHandleUrlResultType());
        assertEquals(0, result.getSdkParameters().size());
    }
}
