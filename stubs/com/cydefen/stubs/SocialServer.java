// Stand-in for the messenger's sign-in and social server, which is not to be had here: accounts
// with a profile and friends, registered by the host's part (tests, example); tokens; delivered
// messages and posts; possessions; raw metric values; and billing, which answers not paid unless a
// test's own call marked a receipt paid.
package com.cydefen.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialServer {
    static class Account {
        final String id;
        final String firstName;
        final String lastName;
        final List<String> friends = new ArrayList<String>();
        final List<JSONObject> inbox = new ArrayList<JSONObject>();
        final Map<String, String> possessions = new LinkedHashMap<String, String>();
        final Map<String, List<Double>> metrics = new HashMap<String, List<Double>>();

        Account(String id, String firstName, String lastName) {
            this.id = id;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        JSONObject profile() throws JSONException {
            return new JSONObject().put("AccountId", id).put("FirstName", firstName)
                    .put("LastName", lastName).put("FullName", firstName + " " + lastName);
        }
    }

    private static final Map<String, Account> s_accounts = new LinkedHashMap<String, Account>();
    private static final Map<String, String> s_tokens = new HashMap<String, String>();
    private static final Map<String, List<JSONObject>> s_feeds = new HashMap<String, List<JSONObject>>();
    private static final List<byte[]> s_content = new ArrayList<byte[]>();
    private static final Set<String> s_paidReceipts = new HashSet<String>();

    /** Registers an account; friendship goes both ways, to friends already registered. */
    public static synchronized void registerAccount(String id, String firstName, String lastName, String... friends) {
        Account account = new Account(id, firstName, lastName);
        s_accounts.put(id, account);
        for (String friend : friends) {
            Account other = s_accounts.get(friend);
            if (other != null) {
                account.friends.add(friend);
                other.friends.add(id);
            }
        }
    }

    /** The billing stand-in: only a test's own call marks a receipt paid. */
    public static synchronized void markPaid(String receipt) {
        s_paidReceipts.add(receipt);
    }

    /** What was delivered to an account: messages, invites, brags, gifts and shares. */
    public static synchronized List<JSONObject> inbox(String accountId) {
        return new ArrayList<JSONObject>(s_accounts.get(accountId).inbox);
    }

    /** What an account posted to a display target such as its feed. */
    public static synchronized List<JSONObject> feed(String accountId, String displayTarget) {
        List<JSONObject> feed = s_feeds.get(accountId + "/" + displayTarget);
        return feed == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(feed);
    }

    public static synchronized byte[] content(String url) {
        return s_content.get(Integer.parseInt(url.substring(url.lastIndexOf('/') + 1)));
    }

    static synchronized void reset() {
        s_accounts.clear();
        s_tokens.clear();
        s_feeds.clear();
        s_content.clear();
        s_paidReceipts.clear();
    }

    /** Signs an account in for an app; null for an unknown account. */
    static synchronized String signIn(String accountId, String appId) {
        if (!s_accounts.containsKey(accountId)) {
            return null;
        }
        String token = appId + "." + UUID.randomUUID();
        s_tokens.put(token, accountId);
        return token;
    }

    static synchronized Account account(String token) {
        String id = s_tokens.get(token);
        return id == null ? null : s_accounts.get(id);
    }

    static synchronized JSONObject profile(String token) throws JSONException {
        return account(token).profile();
    }

    static synchronized JSONArray friends(String token) throws JSONException {
        JSONArray result = new JSONArray();
        for (String friend : account(token).friends) {
            result.put(s_accounts.get(friend).profile());
        }
        return result;
    }

    /** Delivers a copy of the message to each known recipient; answers who got it and who is unknown. */
    static synchronized JSONObject deliver(String token, String[] recipients, JSONObject message) throws JSONException {
        Account from = account(token);
        message.put("From", from.id);
        JSONArray delivered = new JSONArray();
        JSONArray unknown = new JSONArray();
        for (String recipient : recipients) {
            Account to = s_accounts.get(recipient);
            if (to == null) {
                unknown.put(recipient);
            } else {
                to.inbox.add(new JSONObject(message.toString()));
                delivered.put(recipient);
            }
        }
        return new JSONObject().put("Delivered", delivered).put("Unknown", unknown);
    }

    static synchronized JSONObject post(String token, String displayTarget, JSONObject post) throws JSONException {
        Account from = account(token);
        post.put("From", from.id);
        s_feeds.computeIfAbsent(from.id + "/" + displayTarget, k -> new ArrayList<JSONObject>()).add(post);
        return new JSONObject().put("DisplayTarget", displayTarget);
    }

    /** Keeps uploaded bytes and gives them a URL. */
    static synchronized String upload(byte[] data) {
        s_content.add(data);
        return "stub-server://content/" + (s_content.size() - 1);
    }

    static synchronized JSONArray setPossessions(String token, JSONArray items) throws JSONException {
        Account account = account(token);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            account.possessions.put(item.getString("ItemId"), item.optString("Value"));
        }
        return possessions(token);
    }

    static synchronized JSONArray possessions(String token) throws JSONException {
        JSONArray result = new JSONArray();
        for (Map.Entry<String, String> item : account(token).possessions.entrySet()) {
            result.put(new JSONObject().put("ItemId", item.getKey()).put("Value", item.getValue()));
        }
        return result;
    }

    static synchronized void recordMetric(String token, String metricId, double value) {
        account(token).metrics.computeIfAbsent(metricId, k -> new ArrayList<Double>()).add(value);
    }

    /** The roll-up (a RollUpCode value) of an account's metric, or null without values. */
    static synchronized Double rollUp(String accountId, String metricId, int rollUp) {
        Account account = s_accounts.get(accountId);
        List<Double> values = account == null ? null : account.metrics.get(metricId);
        if (values == null || values.isEmpty()) {
            return null;
        }
        double result = values.get(0);
        for (double value : values.subList(1, values.size())) {
            switch (rollUp) {
                case 0: result = Math.min(result, value); break;
                case 1: result = Math.max(result, value); break;
                case 2: result += value; break;
                case 3: result = value; break;
            }
        }
        return rollUp == 4 ? values.size() : result;
    }

    static synchronized List<String> accountAndFriends(String token) {
        Account account = account(token);
        List<String> ids = new ArrayList<String>();
        ids.add(account.id);
        ids.addAll(account.friends);
        return ids;
    }

    static synchronized boolean isPaid(String receipt) {
        return s_paidReceipts.contains(receipt);
    }
}
