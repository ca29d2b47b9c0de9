/*
 * Shows one screen whose text follows the SDK's sign-in chain. The Session is initialised, and
 * then authenticate, getMyProfile and getFriendsProfiles run one after another, each started only
 * from inside the previous request's Callback. The profile's full name waits in a field until the
 * friends answer arrives. The last Callback then writes the name and the friend count into the
 * single TextView. A failed sign-in ends the chain and shows the error text, and getScreenText
 * lets a host read the result.
 */
package com.cydefen.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.cydefen.sdk.Callback;
import com.cydefen.sdk.Event;
import com.cydefen.sdk.EventHandler;
import com.cydefen.sdk.Response;
import com.cydefen.sdk.Session;
import com.cydefen.sdk.SessionFactory;

import org.json.JSONException;

/**
 * An app's screen: starts the SDK, signs in through the messenger app, then shows the signed-in
 * name and the number of friends.
 */
public class ExampleActivity extends Activity {
    private TextView m_text;
    /**
     * Set by the profile Callback and read by the friends Callback, which is only started after it
     * is set; it holds "?" when the profile JSON lacks Profile.FullName.
     */
    private String m_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_text = new TextView(this);
        m_text.setText("Signing in...");
        setContentView(m_text);

        final Session session = SessionFactory.getSession();
        session.init(this, "example-app", "examplescheme", new EventHandler() {
            public void handleEvent(Event event) {
                android.util.Log.i("Example", "SDK event " + event.eventCode);
            }
        });
        session.authenticate(this, new Callback() {
            public void process(Response response) {
                // Any non-zero code stops here, so neither of the later requests is sent.
                if (response.getErrorCode() != 0) {
                    m_text.setText("Sign-in failed: " + response.getErrorText());
                    return;
                }
                session.getMyProfile(ExampleActivity.this, new Callback() {
                    public void process(Response profile) {
                        try {
                            m_name = profile.getResult().getJSONObject("Profile").getString("FullName");
                        } catch (JSONException e) {
                            m_name = "?";
                        }
                        session.getFriendsProfiles(ExampleActivity.this, new Callback() {
                            public void process(Response friends) {
                                int count = friends.getResult().optJSONArray("Friends").length();
                                m_text.setText("Signed in as " + m_name + ", " + count + " friends");
                            }
                        });
                    }
                });
            }
        });
    }

    public String getScreenText() {
        return m_text.getText().toString();
    }
}
