/*
 * Shows a confirmation screen for log commands that arrive as the data URI of the launching
 * intent, and hands that URI to the session. If the session is not initialized, it only shows a
 * notice with an OK button that closes the activity. Otherwise the action query parameter picks
 * the path. For logenable and logdisable it asks for confirmation before passing the URI on, and
 * logsend passes it at once. A missing URI, a missing action or any other action closes the
 * activity without calling the session.
 */
package com.cydefen.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LogCommandActivity extends Activity {
    private static final String TAG = "tango.sdk.LogCommandActivity";
    private static final String ENABLE_LOG_PROMPT = "Enable Tango SDK log?";
    private static final String DISABLE_LOG_PROMPT = "Disable Tango SDK log?";
    private static final String SDK_NOT_INIT_PROMPT = "Tango SDK is not initialized. Please launch your app first.";
    /**
     * Kept as a field so the OK button's click listener can still read the URI after onCreate has
     * returned.
     */
    private Uri m_uri;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // The initialization check comes first, so a command URI is never forwarded to a session
        // that reports it is not initialized.
        boolean sdkInitialized = SessionFactory.getSession().isInitialized();
        if (!sdkInitialized) {
            final Button okBtn = new Button(this);
            okBtn.setText("OK");
            okBtn.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) { finish(); }   
            });
            
            TextView textView = new TextView(this);
            textView.setText(SDK_NOT_INIT_PROMPT);
            textView.setTextSize(24);
            textView.setPadding(8, 8, 0, 0);
                   
            RelativeLayout layout = new RelativeLayout(this);
            // The notice text is pinned to the top-left corner, and the OK button is centered on
            // the screen.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layout.addView(textView, params); 
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params2.addRule(RelativeLayout.CENTER_VERTICAL);
            layout.addView(okBtn, params2); 

            // show prompt
            setContentView(layout);
        } else {
            m_uri = getIntent().getData();
            if (m_uri == null) {
                finish();
                // finish() only schedules the activity to close, so the return is needed; without
                // it the next line would call getQueryParameter on null.
                return;
            }
            String action = m_uri.getQueryParameter("action");
            if (action == null) {
                finish();
            } else if (action.equalsIgnoreCase("logenable") || action.equalsIgnoreCase("logdisable")) {
                final Button buttonOK = new Button(this);
                buttonOK.setText("OK");
                buttonOK.setId(1);
                buttonOK.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        if (m_uri != null) {
                            String uri=m_uri.toString();
                            Log.v(TAG,"passing "+uri+" to Session");
                            // The whole URI string, query included, goes to the session, not just
                            // the action value.
                            SessionFactory.getSession().acceptURI(uri);
                            finish(); 
                        }
                    }   
                });
                final Button buttonCancel = new Button(this);
                buttonCancel.setId(2);
                buttonCancel.setText("Cancel");
                buttonCancel.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) { finish(); }   
                });
                TextView textView = new TextView(this);
                textView.setTextSize(24);
                textView.setPadding(8, 8, 0, 0);
                // Enable and disable share the same layout; only the prompt text differs.
                if (action.equalsIgnoreCase("logenable")) {
                    textView.setText(ENABLE_LOG_PROMPT);
                } else {
                    textView.setText(DISABLE_LOG_PROMPT);
                }            
                RelativeLayout layout = new RelativeLayout(this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layout.addView(textView, params); 
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params2.addRule(RelativeLayout.CENTER_VERTICAL);
                // OK and Cancel are both centered vertically and kept 160 pixels in from the left
                // and right edges, so they sit apart on one row.
                params2.setMargins(160, 0, 0, 0);
                layout.addView(buttonOK, params2); 
                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params3.addRule(RelativeLayout.CENTER_VERTICAL);
                params3.setMargins(0, 0, 160, 0);
                layout.addView(buttonCancel, params3);
                
                // show prompt
                setContentView(layout);
            } else if (action.equalsIgnoreCase("logsend")) {
                // Unlike enable and disable, sending the log needs no confirmation, and the
                // activity closes right after handing the URI over.
                SessionFactory.getSession().acceptURI(m_uri.toString());
                finish();
            } else {
                finish();
            }
        }


    }

}
