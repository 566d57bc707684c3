/*
 * Sets up the main screen. It restores Storage from the saved bundle, creates the shared database,
 * image loader and Navigation link, and then wires the action bar's list navigation and the
 * formula pager to Storage and Navigation. The options menu starts the other screens or opens
 * help. It can also sign in with the device's first Google account or import server data; each of
 * these network steps runs in an AsyncTask whose result comes back on the main thread.
 */
package com.ixvidex.qqformulas;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.ixvidex.libs.imageloader.ImageLoader;
import com.ixvidex.qqformulas.base.DBConnector;
import com.ixvidex.qqformulas.base.Storage;
import com.ixvidex.qqformulas.base.SyncData;
import com.ixvidex.qqformulas.controller.Navigation;
import com.ixvidex.qqformulas.controller.Network;
import com.ixvidex.qqformulas.ui.adapter.ActionBarAdapter;
import com.ixvidex.qqformulas.ui.adapter.SectionsPagerAdapter;
import com.ixvidex.qqformulas.ui.dialogs.WaitDialog;

import org.json.JSONObject;

/**
 * The start screen: the category list and the pager of open formula pages, side by side in
 * landscape. The action bar's drop-down shows the path to the selected category.
 */
public class MainActivity extends Activity {

    /**
     * The account type asked of AccountManager and the scope asked for with the token; the token
     * is then passed to the server login.
     */
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    public static final String GOOGLE_AUTH_SCOPE = "oauth2:email";

    protected ViewPager viewPager;
    protected SectionsPagerAdapter pageAdapter;
    protected ActionBarAdapter topMenuAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are rebuilt from Storage, so the fragment manager is not asked to re-create
        // them: FormulaFragment takes constructor arguments.
        super.onCreate(null);
        // Storage is filled before any adapter is built, so the adapters show the restored
        // category and pages.
        if (savedInstanceState != null) {
            Storage.readState(savedInstanceState.getBundle(Storage.BUNDLE_KEY_NAME));
        }
        // These run before the layout and adapters are built, so anything those create in turn
        // finds the shared objects already made.
        DBConnector.GetInstance(this);
        ImageLoader.getInstance(this);
        Navigation.storeMainActivity(this);

        setContentView(R.layout.activity_main);

        topMenuAdapter = new ActionBarAdapter(this);
        ActionBar bar = GetTopMenu();
        bar.setDisplayShowTitleEnabled(false);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        bar.setListNavigationCallbacks(topMenuAdapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // A pick in the drop-down selects the category whose UUID sits at that position,
                // just as a tap in the list would.
                Navigation.SelectCategoryListItem(topMenuAdapter.GetUUIDByPosition(itemPosition));
                return true;
            }
        });
        // Update refreshes the adapter before the selection is made. The position chosen is one
        // less than its return value, so a return of 3 selects position 2.
        bar.setSelectedNavigationItem(topMenuAdapter.Update() - 1);

        pageAdapter = new SectionsPagerAdapter(this, getFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pageAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Kept in Storage so that onSaveInstanceState saves it with the rest.
                Storage.setSelectedPage(position);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the other screens, the list and the open pages show new items and settings.
        Navigation.UpdateCategoryListItem();
        pageAdapter.UpdateFormulaPages();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // All of Storage's state goes under one key, which onCreate reads back when the screen is
        // re-created.
        outState.putBundle(Storage.BUNDLE_KEY_NAME, Storage.saveState());
    }

    @Override
    public void onBackPressed() {
        // Navigation decides whether Back leaves the screen; when it handles Back itself, the
        // activity stays open.
        if (Navigation.OnBackClickToExit()) {
            super.onBackPressed();
        }
    }

    public ViewPager GetViewPager() {
        return viewPager;
    }

    public SectionsPagerAdapter getPageAdapter() {
        return pageAdapter;
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public ActionBar GetTopMenu() {
        return getActionBar();
    }

    public ActionBarAdapter GetTopMenuAdapter() {
        return topMenuAdapter;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs again after invalidateOptionsMenu, so the item's visibility is checked anew
        // once sign-in succeeds.
        menu.findItem(R.id.action_sign_in).setVisible(!Navigation.IsAuthorized());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_new_formula) {
            startActivity(new Intent(this, NewFormulaActivity.class));
        } else if (id == R.id.action_variables) {
            startActivity(new Intent(this, VariableActivity.class));
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.action_help) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Storage.URL_HELP)));
        } else if (id == R.id.action_sign_in) {
            signIn();
        } else if (id == R.id.action_update) {
            updateFromServer();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    protected void signIn() {
        // Only the first Google account is used; with none there is a toast and no task.
        Account[] accounts = AccountManager.get(this).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        if (accounts.length == 0) {
            Toast.makeText(this, R.string.no_google_account, Toast.LENGTH_SHORT).show();
            return;
        }
        new SignInTask(accounts[0]).execute();
    }

    protected void updateFromServer() {
        // Checked before the wait dialog opens, so an offline device never shows it.
        if (!Network.isDeviceOnline(this)) {
            Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        // UpdateTask.onPostExecute closes the dialog, whatever the import result.
        WaitDialog.Show(this);
        new UpdateTask().execute();
    }

    /**
     * Google account token, then the server's session, then the user it belongs to. Once signed
     * in, what waits for upload is sent.
     */
    protected class SignInTask extends AsyncTask<Void, Void, Boolean> {
        private final Account account;

        public SignInTask(Account account) {
            this.account = account;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                // Blocks until the token arrives, which is why this runs in the background; the
                // true flag lets the system tell the user when the account needs attention.
                String googleToken = AccountManager.get(MainActivity.this).blockingGetAuthToken(account, GOOGLE_AUTH_SCOPE, true);
                JSONObject login = Network.doLoginWithGoogle(googleToken);
                // A reply without a token, or a check without a user id, ends the task as failed
                // and leaves Storage untouched.
                if (login == null || !login.has("token")) return false;
                String token = login.getString("token");
                JSONObject auth = Network.checkAuthorization(token);
                if (auth == null || !auth.has("user_id")) return false;
                // The token and user id are stored only after both server calls succeed.
                Storage.setToken(token);
                Storage.setUserId(auth.getInt("user_id"));
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean signedIn) {
            if (signedIn) {
                // Makes onPrepareOptionsMenu run again, so the sign-in item's visibility is
                // rechecked.
                invalidateOptionsMenu();
                new SyncData().doUploadNewDataToServer();
            } else {
                Toast.makeText(MainActivity.this, R.string.sign_in_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected class UpdateTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... args) {
            // Both the fetch and the import run in the background, and the import's result becomes
            // the task's result.
            return DBConnector.ImportFromJSON(Network.getDataFromServer(Storage.getToken()), null);
        }

        @Override
        protected void onPostExecute(Boolean imported) {
            WaitDialog.Close();
            // The category list is refreshed after success and failure alike.
            Navigation.UpdateCategoryListItem();
            if (!imported) {
                Toast.makeText(MainActivity.this, R.string.update_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
