package com.prisavan.NL;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.*;

import android.content.Intent;
import android.net.Uri;
import android.os.*;
import android.widget.*;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.function.Supplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

// Runs the app against the stand-ins (stubs/start) and their sample data.
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    File reports = new File(Environment.getExternalStorageDirectory(), "PatientReports");

    @Before
    public void pointAtStandIns() {
        // Each test starts with the bare host. unreachableServerIsReported overwrites it with a
        // port and an option of its own.
        server("127.0.0.1");
    }

    @Test
    public void signInOpensRecordAndIsRemembered() throws Exception {
        Intent record = shadowOf(signIn("4711")).getNextStartedActivity();
        assertEquals(patientrecord.class.getName(), record.getComponent().getClassName());
        assertEquals("10001 login", record.getStringExtra("patientno") + " " + record.getStringExtra("pagename"));
        Login again = Robolectric.setupActivity(Login.class);
        // A fresh Login fills both fields from what the earlier sign-in stored.
        assertEquals("10001 4711", again.editTextUsername.getText() + " " + again.editTextPassword.getText());
    }

    @Test
    public void signInRefusesWrongOrMissingCode() throws Exception {
        assertNull(shadowOf(signIn("0000")).getNextStartedActivity());
        // The expected text must match the app's message character for character, including its
        // spelling and trailing comma.
        assertEquals("Invaid Patient No or OnlineCode,", getTextOfLatestToast());
        signIn("");
        assertEquals("Please enter valid information", getTextOfLatestToast());
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        // Port 0 picks a free port. The socket listens but accept is never called, so a client can
        // connect yet never gets a reply.
        ServerSocket silent = new ServerSocket(0);
        server("127.0.0.1:" + silent.getLocalPort() + ";socketTimeout=2");
        signIn("4711");
        assertEquals("Unable to connect server, please try again later!", getTextOfLatestToast());
        // The record screen, started with only a pagename extra, must report the same failure.
        await(Robolectric.buildActivity(patientrecord.class, new Intent().putExtra("pagename", "x"))::setup);
        assertEquals("Unable to connect server, please try again later!", getTextOfLatestToast());
        silent.close();
    }

    @Test
    public void portalButtonOpensWebPortal() {
        Login login = Robolectric.setupActivity(Login.class);
        login.webPortal.performClick();
        Intent portal = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:1257/Lims/", portal.getAction() + " " + portal.getData());
    }

    @Test
    public void recordListsVisitsWithTheirTests() throws Exception {
        ExpandableListView list = record().findViewById(R.id.expandable_list);
        ExpandableListAdapter visits = list.getExpandableListAdapter();
        String shown = "";
        for (int visit = 0; visit < visits.getGroupCount(); visit++) {
            shown += ((TwoLineListItem) visits.getGroupView(visit, true, null, list)).getText1().getText();
            for (int test = 0; test < visits.getChildrenCount(visit); test++) {
                TwoLineListItem row = (TwoLineListItem) visits.getChildView(visit, test, false, null, list);
                shown += ", " + row.getText1().getText() + " " + row.getText2().getText();
            }
            shown += "; ";
        }
        // Each visit's title comes first, then each of its tests as name and status, with "; "
        // closing every visit.
        assertEquals("101-2603 -  > 05/03/2026, Complete Blood Count Completed, Lipid Profile Pending; "
                + "12-2606 -  > 02/06/2026, Blood Sugar Pending; ", shown);
    }

    @Test
    public void tapDownloadsCompletedReportOnly() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Row 1 of the first visit, Lipid Profile, is Pending, so only a toast appears and no
        // download starts.
        patientrecord record = tap(record(), 1);
        assertEquals("You report is pending.", getTextOfLatestToast());
        // Row 0, Complete Blood Count, is Completed and starts downloadreport.
        Intent download = shadowOf(tap(record, 0)).getNextStartedActivity();
        assertEquals(downloadreport.class.getName(), download.getComponent().getClassName());
        // create() starts the download thread. await joins it and runs what it posted, after which
        // the viewer intent has been started.
        Intent viewer = shadowOf(await(() -> Robolectric.buildActivity(downloadreport.class, download).create().get())).getNextStartedActivity();
        File pdf = new File(reports, "Complete Blood Count.pdf");
        // The saved file must equal, byte for byte, the report the web server serves.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/Lims/report.pdf")), Files.readAllBytes(pdf.toPath()));
        assertEquals(Intent.ACTION_VIEW + " application/pdf " + Uri.fromFile(pdf), viewer.getAction() + " " + viewer.getType() + " " + viewer.getData());

        // Without the storage permission the same tap asks for it instead of downloading.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        tap(record, 0);
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(record).getLastRequestedPermission().requestedPermissions[0]);
    }

    static void server(String host) {
        RuntimeEnvironment.getApplication().getSharedPreferences("loginPrefs", 0).edit().putString("server", host).commit();
    }

    static Login signIn(String onlinecode) throws Exception {
        Login login = Robolectric.setupActivity(Login.class);
        login.editTextUsername.setText("10001");
        login.editTextPassword.setText(onlinecode);
        await(login.ok::performClick);
        return login;
    }

    static patientrecord record() throws Exception {
        Intent record = shadowOf(signIn("4711")).getNextStartedActivity();
        return await(() -> Robolectric.buildActivity(patientrecord.class, record).setup().get());
    }

    // Starts work that ends on another thread, then runs what that posts.
    static <T> T await(Supplier<T> start) throws Exception {
        // Fails if starting the work already showed a toast, so any toast checked afterwards came
        // from the background work or what it posted.
        int toasts = shownToastCount();
        // Threads alive before the call are left alone. Only those started during it are joined,
        // for up to 9 s each.
        var before = Thread.getAllStackTraces().keySet();
        T started = start.get();
        assertEquals(toasts, shownToastCount());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) thread.join(9000);
        }
        // Runs what the joined threads posted to the main thread, such as toasts sent through
        // runOnUiThread.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    static patientrecord tap(patientrecord record, int testOfFirstVisit) {
        ExpandableListView list = record.findViewById(R.id.expandable_list);
        list.expandGroup(0);
        // Flat position 0 is the expanded visit's own row, so test n of that visit sits at 1 + n:
        // test 0 is at 1 and test 1 is at 2.
        list.performItemClick(null, 1 + testOfFirstVisit, 0);
        return record;
    }
}
