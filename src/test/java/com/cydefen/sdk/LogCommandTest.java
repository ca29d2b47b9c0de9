/*
 * Tests the log commands that arrive as URIs with an action query parameter. They can come through
 * LogCommandActivity's prompts, through the receiver that init registers, or through
 * session.acceptURI. logenable sends Log output to a file in the native storage dir, and
 * logdisable returns it to the system log. logsend gzips the file and offers it in a mail chooser
 * through LogFileProvider. The last test sends TokenReceiverService a token message without its
 * uri key.
 */
package com.cydefen.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydefen.stubs.NativeCore;
import com.prisatro.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class LogCommandTest extends SessionTestBase {

    /**
     * Launches the activity with a VIEW intent for the URI, or with no data when the URI is null,
     * and runs it through setup so its layout exists.
     */
    private LogCommandActivity open(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri == null ? null : Uri.parse(uri));
        return Robolectric.buildActivity(LogCommandActivity.class, intent).setup().get();
    }

    /**
     * The first child of the content view, which holds the prompt text at index 0 and, in the
     * not-initialised case, the button at index 1.
     */
    private static RelativeLayout layout(LogCommandActivity activity) {
        return (RelativeLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The log file sits in the storage dir that the session handed the native core, at index 2 of
     * dirs().
     */
    private File logFile() {
        return new File(NativeCore.dirs()[2], NativeCore.LOG_FILE);
    }

    @Test
    public void promptsBeforeInitAndForLogCommands() {
        // Before init, the activity shows a "not initialized" prompt, and its button finishes the
        // activity.
        LogCommandActivity notInit = open("myscheme://x?action=logenable");
        RelativeLayout prompt = layout(notInit);
        assertTrue(((TextView) prompt.getChildAt(0)).getText().toString().contains("not initialized"));
        ((Button) prompt.getChildAt(1)).performClick();
        assertTrue(notInit.isFinishing());

        session.init(activity, "app-id", "myscheme");
        LogCommandActivity enable = open("myscheme://x?action=logenable");
        assertEquals("Enable Tango SDK log?", ((TextView) layout(enable).getChildAt(0)).getText().toString());
        ((Button) enable.findViewById(2)).performClick();
        assertTrue(enable.isFinishing());
        Log.d(1, "still system");
        assertFalse(logFile().exists());

        enable = open("myscheme://x?action=logenable");
        ((Button) enable.findViewById(1)).performClick();
        assertTrue(enable.isFinishing());
        Log.d(1, "to the file");
        assertTrue(logFile().exists());

        // Upper-case LOGDISABLE still gets the disable prompt, so the action is matched regardless
        // of case.
        LogCommandActivity disable = open("myscheme://x?action=LOGDISABLE");
        assertEquals("Disable Tango SDK log?", ((TextView) layout(disable).getChildAt(0)).getText().toString());
        // A URI without an action, a missing URI and an unknown action each finish the activity at
        // once.
        assertTrue(open("myscheme://x").isFinishing());
        assertTrue(open(null).isFinishing());
        assertTrue(open("myscheme://x?action=other").isFinishing());
        // logsend finishes the activity after starting the mail chooser.
        LogCommandActivity send = open("myscheme://x?action=logsend");
        assertTrue(send.isFinishing());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void logEnableWritesTheFileAndLogDisableTheSystemLog() throws Exception {
        session.init(activity, "app-id", "myscheme");
        String[] dirs = NativeCore.dirs();
        // init gives the native core the files dir at index 0 and a cache dir at index 1, which
        // exists as a directory afterwards.
        assertEquals(app.getFilesDir().getAbsolutePath(), dirs[0]);
        assertTrue(new File(dirs[1]).isDirectory());

        // The receiver that init registered takes the app's VIEW broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_VIEW, Uri.parse("myscheme://log?action=logenable")));
        idle();
        ShadowLog.clear();
        // With the file on, Log.w with a module id writes "module=<id> text" and Log.e with a tag
        // writes "Tag : text". Nothing reaches the system log under the SDK's tag.
        Log.w(Log.atm, "in the file");
        Log.e("Tag", "also in the file");
        String text = new String(Files.readAllBytes(logFile().toPath()));
        assertTrue(text.contains("module=" + Log.atm + " in the file"));
        assertTrue(text.contains("Tag : also in the file"));
        assertTrue(ShadowLog.getLogsForTag("Tango").isEmpty());

        // Log.log takes the writer whatever setUseTangoLogs says.
        Log.setUseTangoLogs(false);
        Log.log(Log.atm, "file always");
        assertTrue(new String(Files.readAllBytes(logFile().toPath())).contains("file always"));

        // logdisable through acceptURI switches back. Later lines go to the system log as
        // "moduleId: <id> : text" and no longer to the file.
        session.acceptURI("myscheme://log?action=logdisable");
        Log.i(Log.atm, "system again");
        assertFalse(new String(Files.readAllBytes(logFile().toPath())).contains("system again"));
        java.util.List<ShadowLog.LogItem> system = ShadowLog.getLogsForTag("Tango");
        assertEquals("moduleId: " + Log.atm + " : system again", system.get(system.size() - 1).msg);
    }

    @Test
    public void logSendMailsTheGzippedLogOrShowsTheToast() throws Exception {
        // Registers the provider under the package name plus ".logmail", the authority that the
        // attached content URI uses.
        Robolectric.setupContentProvider(com.prisatro.mail.LogFileProvider.class, app.getPackageName() + ".logmail");
        session.init(activity, "app-id", "myscheme");
        session.acceptURI("myscheme://log?action=logenable");
        Log.i(Log.atm, "line for the mail");
        session.acceptURI("myscheme://log?action=logsend");

        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Send mail...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals(new String[] {NativeCore.LOG_MAIL_TO}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is named after the log file plus ".gz", and the mail intent carries the
        // read-grant flag so the receiving app may open it.
        assertEquals("content://" + app.getPackageName() + ".logmail/" + logFile().getName() + ".gz", attached.toString());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening the URI goes through LogFileProvider, and the gunzipped bytes contain the line
        // logged after logenable.
        try (InputStream in = new GZIPInputStream(app.getContentResolver().openInputStream(attached))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            assertTrue(out.toString().contains("line for the mail"));
        }

        // With checkActivities on, no activity resolves the mail intent, so the second logsend
        // shows the "no email clients" toast instead of a chooser.
        shadowOf(app).checkActivities(true);
        session.acceptURI("myscheme://log?action=logsend");
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tokenMessageWithoutUriIsDropped() throws Exception {
        session.init(activity, "app-id", "myscheme");
        TokenReceiverService service = Robolectric.setupService(TokenReceiverService.class);
        // A message with what 1 and an empty data bundle. The service logs the missing uri key and
        // the session stays unauthenticated.
        Message msg = Message.obtain(null, 1);
        msg.setData(new Bundle());
        new Messenger(service.onBind(new Intent())).send(msg);
        idle();
        assertTrue(ShadowLog.getLogsForTag("tango.sdk.TokenReceiverService").stream()
                .anyMatch(item -> item.msg.equals("MSG_ACCEPT_TOKEN: no 'uri' key in the message")));
        assertFalse(session.isAuthenticated());
    }
}
