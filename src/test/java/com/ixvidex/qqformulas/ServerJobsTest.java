/*
 * Exercises the app's jobs that talk to the formula server: Google sign-in, downloading the
 * database, uploading items written locally, deleting items, fetching pictures, and the results
 * the network helpers give on refusal or when no server answers. The server is started before each
 * activity is built. Jobs run off the main thread, so tests poll a condition with the inherited
 * waitFor. Upload progress is read from the pending sync lists of DBFormula and DBCategory. The
 * server's contents are read back through Network.getDataFromServer.
 */
package com.ixvidex.qqformulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.ixvidex.libs.BTUtils;
import com.ixvidex.libs.JSONConnection;
import com.ixvidex.libs.ui.StretchyImageView;
import com.ixvidex.qqformulas.base.DBCategory;
import com.ixvidex.qqformulas.base.DBFormula;
import com.ixvidex.qqformulas.base.Storage;
import com.ixvidex.qqformulas.controller.Navigation;
import com.ixvidex.qqformulas.controller.Network;
import com.ixvidex.qqformulas.data.Category;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs that talk to the formula server: its stand-in from stubs/ answers them. */
public class ServerJobsTest extends AppTestBase {

    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        // The server is started before MainActivity is built, so every request the activity makes
        // finds it.
        startServer();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
    }

    private ListView list() {
        return (ListView) Navigation.GetCategoryFragment().getView();
    }

    /**
     * The account uses the type and scope the activity asks AccountManager for. A null token
     * leaves the account without one, so sign-in fails later instead of at once.
     */
    private void addGoogleAccount(String googleToken) {
        AccountManager accounts = AccountManager.get(activity);
        Account account = new Account("user@example.com", MainActivity.GOOGLE_ACCOUNT_TYPE);
        shadowOf(accounts).addAccount(account);
        if (googleToken != null) accounts.setAuthToken(account, MainActivity.GOOGLE_AUTH_SCOPE, googleToken);
    }

    private void signIn(String googleToken) throws Exception {
        addGoogleAccount(googleToken);
        shadowOf(activity).clickMenuItem(R.id.action_sign_in);
        // Sign-in completes asynchronously, so the test waits until Navigation reports an
        // authorized session.
        waitFor(Navigation::IsAuthorized);
    }

    private boolean signInOffered() {
        // A fresh menu goes through both the create and prepare callbacks, so visibility reflects
        // the current sign-in state.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_sign_in).isVisible();
    }

    /** Writes a formula in the current category through the editor screen and saves it. */
    private void writeFormula(String title, String math) {
        NewFormulaActivity editor = NewFormulaActivityTest.openEditor(main);
        NewFormulaActivityTest.write(editor, title, math);
        NewFormulaActivityTest.addVariable(editor, R.id.button_addInParam, "x", "cm", "", "2");
        NewFormulaActivityTest.addVariable(editor, R.id.button_addOutParam, "y", "", "", "");
        editor.findViewById(R.id.buttonCheck).performClick();
        editor.findViewById(R.id.buttonSave).performClick();
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject find(String listName, String field, String value) throws Exception {
        // Each call downloads the whole database again and returns the first item whose field,
        // read as a string, equals value, or null when none matches.
        JSONArray items = Network.getDataFromServer(null).getJSONArray(listName);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString(field).equals(value)) return items.getJSONObject(i);
        }
        return null;
    }

    /**
     * Checked exceptions are rethrown as AssertionError, so the result can be used straight inside
     * assertions.
     */
    private static boolean serverHas(String listName, String field, String value) {
        try {
            return find(listName, field, value) != null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the app's upload has sent every pending item. Asking the server before that would
     * reset the session token that the upload's requests read.
     */
    private static void waitForUpload() throws InterruptedException {
        // Both the formula and category pending lists must be empty, since each table uploads its
        // own items.
        waitFor(() -> DBFormula.GetInstance().GetItemsForSync().isEmpty()
                && DBCategory.GetInstance().GetItemsForSync().isEmpty());
    }

    @Test
    public void signInGetsASessionAndItsUser() throws Exception {
        assertTrue(signInOffered());
        signIn("google-token-ann");

        // The session token stored at sign-in resolves on the server to the same user id the app
        // stored.
        assertEquals(Storage.getUserId(), Network.checkAuthorization(Storage.getToken()).getInt("user_id"));
        assertFalse(signInOffered());
    }

    @Test
    public void signInWithoutAGoogleAccountOrTokenIsTold() throws Exception {
        // With no account on the device the toast is shown synchronously. An account without a
        // token fails only after the background attempt, so that case is awaited.
        shadowOf(activity).clickMenuItem(R.id.action_sign_in);
        assertEquals("No Google account on this device", ShadowToast.getTextOfLatestToast());

        addGoogleAccount(null);
        shadowOf(activity).clickMenuItem(R.id.action_sign_in);
        waitFor(() -> "Sign-in failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Navigation.IsAuthorized());
    }

    @Test
    public void updateListsWhatTheServerHolds() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_update);
        Dialog wait = ShadowDialog.getLatestDialog();
        // The download shows a progress dialog that is dismissed once the refreshed list contains
        // the server's categories.
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        waitFor(() -> texts(list()).contains("Finance"));
        assertFalse(wait.isShowing());

        tap(list(), "Finance");
        tap(list(), "Percentage");
        // The downloaded Percentage formula computes with its defaults, and its output has no
        // units.
        assertTrue(texts(page(activity, 1)).contains("Part = 30 "));
    }

    @Test
    public void updateOfflineIsTold() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the update stop with a toast before any request.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.action_update);
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pendingItemsAreUploadedOnSignInAndASecondDeviceGetsThem() throws Exception {
        tap(list(), "Physics");
        // Written while signed out, the formula stays pending. Signing in later uploads it.
        writeFormula("Upload check", "y = x * 3");
        assertEquals(1, DBFormula.GetInstance().GetItemsForSync().size());

        signIn("google-token-bob");
        waitForUpload();
        JSONObject category = find("categories", "name", "Upload check");
        // The uploaded category keeps the local parent and points at the formula through
        // item_uuid, and the params go up with their units.
        assertEquals("c-physics", category.getString("parent_uuid"));
        String formulaUUID = category.getString("item_uuid");
        assertTrue(serverHas("formulaParams", "item_uuid", formulaUUID));
        assertEquals("y = x * 3", find("formulaItems", "uuid", formulaUUID).getString("math"));
        assertEquals("cm", find("formulaParams", "name", "x").getString("unit_type"));

        // A second device: a fresh install of the app.
        freshProcess();
        // Deleting the database file leaves nothing local, so the formula can only come back
        // through the update.
        RuntimeEnvironment.getApplication().deleteDatabase("qqformulas.sqlite3");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        shadowOf(activity).clickMenuItem(R.id.action_update);
        waitFor(() -> texts(list()).contains("Finance"));
        tap(list(), "Physics");
        tap(list(), "Upload check");
        // x keeps its default 2, so y = x * 3 shows 6.
        assertTrue(texts(page(activity, 1)).contains("y = 6 "));
    }

    @Test
    public void deletingAnItemRemovesItFromTheListAndTheServer() throws Exception {
        signIn("google-token-cy");
        tap(list(), "Geometry");
        writeFormula("Delete check", "y = x");
        waitForUpload();
        String formulaUUID = find("categories", "name", "Delete check").getString("item_uuid");
        assertTrue(serverHas("formulaItems", "uuid", formulaUUID));

        // The index in texts is used as the child position. This works here only because the rows
        // above together show as many texts as there are rows.
        View row = list().getChildAt(texts(list()).indexOf("Delete check"));
        assertTrue(list().showContextMenuForChild(row));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("[Delete]", texts(menu.getListView()).toString());
        // Picking the single "Delete" entry removes the row at once and queues the deletion for
        // upload.
        menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(texts(list()).contains("Delete check"));
        waitForUpload();
        // After the upload neither the category nor its formula remains on the server.
        assertFalse(serverHas("categories", "name", "Delete check"));
        assertFalse(serverHas("formulaItems", "uuid", formulaUUID));
    }

    @Test
    public void picturesAreFetchedAndStretchedToTheWidth() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_update);
        waitFor(() -> texts(list()).contains("Finance"));
        StretchyImageView thumb = (StretchyImageView) list().getChildAt(0).findViewById(R.id.imageThumb);
        waitFor(() -> thumb.getDrawable() != null && thumb.getHeight() > 0);
        // finance.png is 320 x 80.
        assertEquals(thumb.getWidth() / 4, thumb.getHeight(), 1);

        tap(list(), "Geometry");
        // Position 1 in Geometry is the Triangles row, which has no text to tap by.
        list().performItemClick(list().getChildAt(1), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        tap(list(), "Right triangle");
        StretchyImageView image = (StretchyImageView) page(activity, 1).findViewById(R.id.imageFormula);
        waitFor(() -> image.getDrawable() != null && image.getHeight() > 0);
        // right_triangle.png is 400 x 300.
        assertEquals(image.getWidth() * 3 / 4, image.getHeight(), 1);
    }

    @Test
    public void serverRefusalsAndAnUnreachableServerAreFailures() throws Exception {
        // The raw client logs in with a Google token and installs the returned session through the
        // static SetToken, which later connections send.
        JSONConnection login = new JSONConnection();
        login.AddPostParam("token", "google-token-dee");
        String session = login.Run(Storage.URL_GOOGLE_AUTH).getString("token");
        JSONConnection.SetToken(session);
        assertTrue(new JSONConnection().Run(Storage.URL_CHECK_AUTH).getInt("user_id") > 0);
        assertTrue(BTUtils.GetJsonFromUrl(Storage.URL_GET_DB).has("categories"));

        // Refusals come back as JSON with an "error" key instead of exceptions, and a refused
        // category post returns false.
        assertTrue(Network.checkAuthorization("no-such-session").has("error"));
        assertTrue(Network.doLoginWithGoogle("").has("error"));
        Category cat = new Category(0L, null, null, "Refused", null, null, 0L, null, false, "full", false);
        assertFalse(Network.postNewCategory("no-such-session", cat));

        int closedPort;
        // Binding port 0 picks a free port, and the socket is closed before use, so nothing
        // listens there and Run returns null.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(new JSONConnection().Run("http://127.0.0.1:" + closedPort + "/qqformulas/get.json"));
    }
}
