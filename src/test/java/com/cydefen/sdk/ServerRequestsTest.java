/*
 * Drives the Session's server requests against the SocialServer stub, in two forms. The Callback
 * form uses a Recorder and await(), and the *Sync form passes 5 as its second argument. ok checks
 * each reply for error code 0 and returns its result JSON. Messages are checked both in the reply
 * and in the newest entry of the recipient's server inbox. Every send goes to bob and nobody, so
 * each reply should list bob as delivered and nobody as unknown.
 */
package com.cydefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydefen.stubs.SocialServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ServerRequestsTest extends SessionTestBase {
    /**
     * bob receives the messages and nobody is unknown to the server, which is the split that
     * assertDelivered expects.
     */
    private static final List<String> TO = Arrays.asList("bob", "nobody");

    private static JSONObject ok(Response response) {
        // The error text is the assertion message, so a failed request names its error in the
        // report.
        assertEquals(response.getErrorText(), 0, response.getErrorCode().intValue());
        return response.getResult();
    }

    private static void assertDelivered(JSONObject result) throws Exception {
        // Both lists are compared as exact JSON strings, so an extra recipient or a different
        // order fails.
        assertEquals("[\"bob\"]", result.getJSONArray("Delivered").toString());
        assertEquals("[\"nobody\"]", result.getJSONArray("Unknown").toString());
    }

    private static JSONObject lastTo(String account) {
        List<JSONObject> inbox = SocialServer.inbox(account);
        // The last entry of the account's inbox, which the newest send added.
        return inbox.get(inbox.size() - 1);
    }

    @Test
    public void requestsBeforeSignInGetAnError() {
        session.init(activity, "app-id", "myscheme");
        // Before sign-in, both forms answer with the not-authenticated code, 2: the sync call
        // directly and the callback form through its Response.
        assertEquals(ErrorCode.TANGO_SDK_NOT_AUTHENTICATED.getValue(), session.getMyProfileSync(activity, 5).getErrorCode().intValue());
        Response response = new Recorder() {{ session.getAllPossessions(activity, this); }}.await();
        assertEquals(ErrorCode.TANGO_SDK_NOT_AUTHENTICATED.getValue(), response.getErrorCode().intValue());
    }

    @Test
    public void profilesFriendsAndCachedFriends() throws Exception {
        signedIn();
        assertEquals("Alice Archer", ok(new Recorder() {{ session.getMyProfile(activity, this); }}.await()).getJSONObject("Profile").getString("FullName"));
        assertEquals("alice", ok(session.getMyProfileSync(activity, 5)).getJSONObject("Profile").getString("AccountId"));
        // The cached friends list is empty until a friends request has run. After
        // getFriendsProfiles it returns the same array in both forms.
        assertEquals(0, ok(session.getCachedFriendsSync(activity, 5)).getJSONArray("Friends").length());

        JSONArray friends = ok(new Recorder() {{ session.getFriendsProfiles(activity, this); }}.await()).getJSONArray("Friends");
        // alice's friends come back in the order bob, then carol.
        assertEquals("bob", friends.getJSONObject(0).getString("AccountId"));
        assertEquals("carol", friends.getJSONObject(1).getString("AccountId"));
        assertEquals(2, ok(session.getFriendsProfilesSync(activity, 5)).getJSONArray("Friends").length());
        assertEquals(friends.toString(), ok(new Recorder() {{ session.getCachedFriends(activity, this); }}.await()).getJSONArray("Friends").toString());
        assertEquals(friends.toString(), ok(session.getCachedFriendsSync(activity, 5)).getJSONArray("Friends").toString());
    }

    @Test
    public void messagesWithPlatformActionsAndUserParameters() throws Exception {
        signedIn();
        Map<Platform, MessagingAction> actions = new HashMap<Platform, MessagingAction>();
        actions.put(Platform.ANDROID, new MessagingAction("myscheme://open", "text/uri"));
        // Only the ANDROID action is given, and the stored message keeps it under the platform's
        // name with its URL as Url.
        assertDelivered(ok(new Recorder() {{ session.sendMessageToRecipients(activity, TO, "hi", "Open", "Alice says hi", actions, this); }}.await()));
        JSONObject message = lastTo("bob");
        assertEquals("hi", message.getString("Message"));
        assertEquals("Open", message.getString("LinkCaption"));
        assertEquals("Alice says hi", message.getString("Notification"));
        assertEquals("myscheme://open", message.getJSONObject("Actions").getJSONObject("ANDROID").getString("Url"));
        // A null action map is accepted and still delivers.
        assertDelivered(ok(session.sendMessageToRecipientsSync(activity, 5, TO, "again", "Open", "n", null)));

        Map<String, String> user = Collections.singletonMap("level", "7");
        assertDelivered(ok(session.sendMessageToRecipientsSync(activity, 5, TO, "with params", "Open", "n", new byte[] {1}, user, "image/png", null, 0, null, null, null)));
        // The stored Link, given to handleUrl, yields the user parameter level=7 and the SDK
        // parameter sdk_type=message.
        HandleUrlResult result = session.handleUrl(lastTo("bob").getString("Link"));
        assertEquals(HandleUrlResultType.HANDLE_URL_RESULT_SUCCESS, result.getHandleUrlResultType());
        assertEquals("7", result.getUserParameters().get("level"));
        assertEquals("message", result.getSdkParameters().get("sdk_type"));
        // toJSONString and the String constructor round-trip the SDK parameters.
        assertEquals(result.getSdkParameters(), new HandleUrlResult(result.toJSONString()).getSdkParameters());
        // A link on otherscheme gives the error result type.
        assertEquals(HandleUrlResultType.HANDLE_URL_RESULT_ERROR, session.handleUrl("otherscheme://message?sdk_type=message").getHandleUrlResultType());
    }

    @Test
    public void contentGoesThroughTheConverter() throws Exception {
        signedIn();
        final Map<String, String> given = new HashMap<String, String>();
        ContentConverter converter = new ContentConverter() {
            // The converter records the parameters it is given and maps IOS alone to an action
            // built from CONTENT_URL and CONTENT_MIME_TYPE.
            public HashMap<Platform, MessagingAction> processConvert(HashMap<String, String> params) {
                given.putAll(params);
                HashMap<Platform, MessagingAction> actions = new HashMap<Platform, MessagingAction>();
                actions.put(Platform.IOS, new MessagingAction("ios:" + params.get(CONTENT_URL), params.get(CONTENT_MIME_TYPE)));
                return actions;
            }
        };
        byte[] image = {1, 2, 3};
        assertDelivered(ok(new Recorder() {{ session.sendMessageToRecipients(activity, TO, "look", "Open", "n", image, "image/png", new byte[] {9}, 90, null, converter, null, this); }}.await()));
        // Rotation 90 reaches the converter as the string "90", together with the thumbnail's MIME
        // type and URL, and the server holds the thumbnail bytes {9} at that URL.
        assertEquals("90", given.get(Session.CONTENT_ROTATION));
        assertEquals("image/png", given.get(ContentConverter.CONTENT_THUMBNAIL_MIME_TYPE));
        assertTrue(Arrays.equals(new byte[] {9}, SocialServer.content(given.get(ContentConverter.CONTENT_THUMBNAIL_URL))));
        JSONObject action = lastTo("bob").getJSONObject("Actions").getJSONObject("IOS");
        // substring(4) drops the four characters of the "ios:" prefix that the converter added,
        // leaving the content URL whose stored bytes equal the image.
        assertTrue(Arrays.equals(image, SocialServer.content(action.getString("Url").substring(4))));
        // The sync form and the overload with user parameters also deliver to bob and report
        // nobody as unknown.
        assertDelivered(ok(session.sendMessageToRecipientsSync(activity, 5, TO, "look", "Open", "n", image, "image/png", null, 0, null, converter, null)));
        assertDelivered(ok(new Recorder() {{ session.sendMessageToRecipients(activity, TO, "p", "Open", "n", image, Collections.singletonMap("k", "v"), "image/png", null, 0, null, null, null, this); }}.await()));
    }

    @Test
    public void invitesBragsAndGifts() throws Exception {
        signedIn();
        assertDelivered(ok(new Recorder() {{ session.sendInviteMessageToRecipients(activity, TO, "Join", "Play with me", this); }}.await()));
        // An invite is stored with Type "invite".
        assertEquals("invite", lastTo("bob").getString("Type"));
        assertDelivered(ok(session.sendInviteMessageToRecipientsSync(activity, 5, TO, "Join", "Play with me")));
        assertDelivered(ok(new Recorder() {{ session.sendBragMessageToRecipients(activity, TO, "Look", "I won", this); }}.await()));
        assertDelivered(ok(session.sendBragMessageToRecipientsSync(activity, 5, TO, "Look", "I won")));
        assertEquals("I won", lastTo("bob").getString("Notification"));
        assertDelivered(ok(new Recorder() {{ session.sendGiftMessageToRecipients(activity, TO, "a sword", "Take", "A gift", this); }}.await()));
        // The two gift forms order their strings differently: in the sync call the message text
        // comes last, as the stored Message "a shield" shows.
        assertDelivered(ok(session.sendGiftMessageToRecipientsSync(activity, 5, TO, "Take", "A gift", "a shield")));
        JSONObject gift = lastTo("bob");
        assertEquals("a shield", gift.getString("Message"));
        assertEquals("Take", gift.getString("LinkCaption"));
        assertEquals("A gift", gift.getString("Notification"));
    }

    @Test
    public void possessionsAreKeptAndReplacedById() throws Exception {
        signedIn();
        // Setting sword=1 and gold=10, then gold=25 alone, leaves two possessions. gold keeps its
        // place with the new value and sword is kept, so the order stays sword, gold.
        ok(new Recorder() {{ session.setPossessions(activity, Arrays.asList(new Possession("sword", "1"), new Possession("gold", "10")), this); }}.await());
        ok(session.setPossessionsSync(activity, 5, Collections.singletonList(new Possession("gold", "25"))));
        JSONArray all = ok(new Recorder() {{ session.getAllPossessions(activity, this); }}.await()).getJSONArray("Possessions");
        assertEquals("[{\"ItemId\":\"sword\",\"Value\":\"1\"},{\"ItemId\":\"gold\",\"Value\":\"25\"}]", all.toString());
        assertEquals(all.toString(), ok(session.getAllPossessionsSync(activity, 5)).getJSONArray("Possessions").toString());

        // With a list holding null, the call in the callback form returns 0, while the sync form
        // answers the invalid-JSON code, 8.
        assertEquals(0, session.setPossessions(activity, Arrays.asList((Possession) null), new Recorder()));
        assertEquals(ErrorCode.TANGO_SDK_WRAPPER_INVALID_JSON.getValue(), session.setPossessionsSync(activity, 5, Arrays.asList((Possession) null)).getErrorCode().intValue());
    }

    @Test
    public void metricsRollUpsAndLeaderboards() throws Exception {
        signedIn();
        // alice's raw scores are 10, 30 and 20, so MAX is 30 and SUM is 60. Every computed row is
        // alice's, since bob has no score yet.
        ok(new Recorder() {{ session.setRawMetrics(activity, Arrays.asList(new Metrics("score", "10"), new Metrics("score", "30")), this); }}.await());
        ok(session.setRawMetricsSync(activity, 5, Collections.singletonList(new Metrics("score", "20"))));
        Metrics score = new Metrics("score");
        score.addRollUp(RollUpCode.MAX);
        score.addRollUp(RollUpCode.SUM);
        JSONArray computed = ok(session.getComputedMetricsSync(activity, 5, Arrays.asList("alice", "bob"), Collections.singletonList(score))).getJSONArray("ComputedMetrics");
        Map<Integer, Double> byRollUp = new HashMap<Integer, Double>();
        for (int i = 0; i < computed.length(); i++) {
            assertEquals("alice", computed.getJSONObject(i).getString("AccountId"));
            byRollUp.put(computed.getJSONObject(i).getInt("RollUp"), computed.getJSONObject(i).getDouble("Value"));
        }
        assertEquals(30.0, byRollUp.get(RollUpCode.MAX.getValue()), 0);
        assertEquals(60.0, byRollUp.get(RollUpCode.SUM.getValue()), 0);

        // bob signs in and records his own score; carol has none.
        session.resetAuthenticationSync(activity, 5);
        com.cydefen.stubs.MessengerApp.install(app, "bob");
        ok(new Recorder() {{ session.authenticate(activity, this); }}.await());
        ok(session.setRawMetricsSync(activity, 5, Collections.singletonList(new Metrics("score", "45"))));
        Metrics last = new Metrics("score");
        last.addRollUp(RollUpCode.LAST);
        // LAST over alice, bob and carol gives two rows, because carol has no score. The first row
        // holds alice's last value, 20.
        computed = ok(new Recorder() {{ session.getComputedMetrics(activity, Arrays.asList("alice", "bob", "carol"), Collections.singletonList(last), this); }}.await()).getJSONArray("ComputedMetrics");
        assertEquals(2, computed.length());
        assertEquals(20.0, computed.getJSONObject(0).getDouble("Value"), 0);
        // With a null account list, the callback form returns 0 from the call, and the sync form
        // with null lists answers code 8.
        assertEquals(0, session.getComputedMetrics(activity, null, Collections.singletonList(last), new Recorder()));
        assertEquals(ErrorCode.TANGO_SDK_WRAPPER_INVALID_JSON.getValue(), session.getComputedMetricsSync(activity, 5, null, null).getErrorCode().intValue());

        // The MAX leaderboard ranks bob, with 45, above alice, with 30. With the extra true
        // argument in the sync call, alice comes first with Rank 1.
        JSONArray items = ok(new Recorder() {{ session.getLeaderboard(activity, Collections.singletonList(new LeaderboardMetric("score", RollUpCode.MAX)), this); }}.await())
                .getJSONArray("Leaderboard").getJSONObject(0).getJSONArray("Items");
        assertEquals("bob", items.getJSONObject(0).getString("AccountId"));
        assertEquals("alice", items.getJSONObject(1).getString("AccountId"));
        items = ok(session.getLeaderboardSync(activity, 5, Collections.singletonList(new LeaderboardMetric("score", RollUpCode.MAX, true))))
                .getJSONArray("Leaderboard").getJSONObject(0).getJSONArray("Items");
        assertEquals("alice", items.getJSONObject(0).getString("AccountId"));
        assertEquals(1, items.getJSONObject(0).getInt("Rank"));
    }

    @Test
    public void purchasesAreNotPaidUnlessMarked() throws Exception {
        signedIn();
        PurchasedItem item = new PurchasedItem("sword", "receipt-1", "sig");
        // A receipt the server has not marked paid gets the purchase-not-valid code, 7. After
        // markPaid, the sync validation answers Valid true.
        assertEquals(ErrorCode.TANGO_SDK_PURCHASE_NOT_VALID.getValue(), new Recorder() {{ session.validatePurchase(activity, item, this); }}.await().getErrorCode().intValue());
        SocialServer.markPaid("receipt-1");
        assertTrue(ok(session.validatePurchaseSync(activity, 5, item)).getBoolean("Valid"));
    }
}
