/*
 * Drives the app's navigation drawer. It lists elements from a NavigationAdapter, tracks the
 * selected position, and reports selections, drawer open/close and footer button clicks to the
 * host, which must implement NavigationListener. The host calls setUp after its views exist to
 * hand over the DrawerLayout; until then drawerLayout is null, so selections never close the
 * drawer and isDrawerOpen returns false. The drawer opens by itself in setUp until the user has
 * opened it once, which is recorded in default shared preferences. The selected position survives
 * recreation through the saved-state bundle, and the options menu is rebuilt on each open and
 * close.
 */
package net.zalnorio.mobilocker.ui.main.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.lang.reflect.Field;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.update.ChangeLog;
import net.zalnorio.mobilocker.ui.main.adapter.NavigationAdapter;
import net.zalnorio.mobilocker.ui.main.adapter.navigation.NavigationElement;
import net.zalnorio.mobilocker.ui.main.view.ShareRateView;

public class NavigationFragment extends Fragment implements View.OnClickListener {

    /**
     * Becomes true the first time the drawer opens; once stored, setUp no longer opens the drawer
     * automatically.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * -1 means nothing selected yet. onCreate always replaces it, either from saved state or with
     * the position of element type TYPE_APPS.
     */
    private int currentSelectedPosition = -1;
    private boolean userLearnedDrawer;

    /**
     * Set when onCreate restored state, so setUp skips the automatic open after, for example, a
     * rotation.
     */
    private boolean fromSavedInstanceState;
    /**
     * Tracks drawer state from the toggle callbacks; it is updated even when the fragment is no
     * longer added.
     */
    private boolean isOpen;

    private View fragmentView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    @BindView(R.id.nav_list)
    ListView listView;

    private NavigationListener listener;
    private NavigationAdapter adapter;

    public interface NavigationListener {
        /**
         * The return value decides whether the drawer closes after the selection: true closes it,
         * provided setUp has run.
         */
        boolean onNavigationElementSelected(int elementType);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onShareButton();

        void onRateButton();

        void onRemoteSyncButton();
    }

    public NavigationAdapter getAdapter() {
        return adapter;
    }

    public boolean isOpen() {
        return isOpen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here because setUp, which runs later, decides on the automatic open from this flag.
        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

        adapter = new NavigationAdapter(getActivity());

        if (savedInstanceState != null) {
            currentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            fromSavedInstanceState = true;
        } else {
            currentSelectedPosition = adapter.getPositionFor(NavigationElement.TYPE_APPS);
        }

        // At this point listView and drawerLayout are still null, so only the listener is told of
        // the selection; onAttach has already run, so the listener is set.
        selectItem(currentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nav, container, false);
        ButterKnife.bind(this, view);

        ShareRateView shareRateView = view.findViewById(R.id.share_rate_view);
        // Each item uses this fragment as its click listener; onClick dispatches on the ids passed
        // here.
        shareRateView.addItem(R.id.nav_b_remote_sync, R.string.nav_remote_sync, R.drawable.ic_action_refresh, this);
        shareRateView.addItem(R.id.nav_b_share, R.string.nav_b_share, R.drawable.ic_action_share, this);
        shareRateView.addItem(R.id.nav_b_rate, R.string.nav_b_rate, R.drawable.ic_action_important, this);
        shareRateView.addItem(R.id.nav_b_version, getString(R.string.nav_b_version) + " 337", R.drawable.ic_timeline_white_24dp, this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        listView.setAdapter(adapter);
        // Re-checks the row chosen in onCreate, since selectItem ran before the list existed.
        listView.setItemChecked(currentSelectedPosition, true);
        return view;
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentView);
    }

    /**
     * fragmentId must be the id of the drawer panel inside drawerLayout; open, close and
     * isDrawerOpen all act on that view.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        fragmentView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        hackDrawerLayoutWidth();

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The overrides call super first so the toggle updates its indicator before the fragment's
        // own bookkeeping and the listener run.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, null, 0, 0) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                NavigationFragment.this.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                NavigationFragment.this.onDrawerOpened(drawerView);
            }
        };

        // Opens the drawer only on a fresh start for a user who has never opened it.
        if (!userLearnedDrawer && !fromSavedInstanceState) {
            this.drawerLayout.openDrawer(fragmentView);
        }

        // Deferred to a later UI-thread message so the toggle's indicator is synced after the
        // drawer has settled into its current state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // Registers the toggle so drawer open and close events reach the overrides above.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    private void onDrawerOpened(View drawerView) {
        isOpen = true;

        // If the fragment is detached, the activity and listener may be null, so only isOpen is
        // updated.
        if (!isAdded()) {
            return;
        }

        if (!userLearnedDrawer) {
            userLearnedDrawer = true;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Stored once; later opens skip this write because userLearnedDrawer is already true.
            pref.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
        }

        // Rebuilding the menu lets onCreateOptionsMenu add or drop the global menu for the new
        // drawer state.
        getActivity().supportInvalidateOptionsMenu();
        listener.onDrawerOpened(drawerView);
    }

    private void onDrawerClosed(View drawerView) {
        isOpen = false;

        if (!isAdded()) {
            return;
        }
        getActivity().supportInvalidateOptionsMenu();
        listener.onDrawerClosed(drawerView);
    }

    /**
     * Records the position, checks the row if the list exists, and asks the listener for the
     * element type's handling. When no listener is attached the drawer closes by default; closing
     * happens only once setUp has supplied a drawer.
     */
    private void selectItem(int position) {
        currentSelectedPosition = position;

        if (listView != null) {
            listView.setItemChecked(position, true);
        }

        boolean drawerClose = true;
        if (listener != null) {
            drawerClose = listener.onNavigationElementSelected(((NavigationElement) adapter.getItem(position)).type);
        }
        if (drawerLayout != null && drawerClose) {
            drawerLayout.closeDrawer(fragmentView);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (NavigationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationListener.");
        }
    }

    /**
     * Below Android M the listener is assigned here as well, with the same cast and error as the
     * Context overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                listener = (NavigationListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException("Activity must implement NavigationListener.");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callbacks reach a detached host; selectItem and onClick check for null
        // before using it.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back and sets fromSavedInstanceState.
        outState.putInt(STATE_SELECTED_POSITION, currentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The global menu appears only while the drawer is open, and then the title switches to
        // the application name.
        if (drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle consume the home button press to open or close the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showGlobalContextActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle(R.string.application_name);
        }
    }

    private ActionBar getSupportActionBar() {
        if (getActivity() == null) {
            return null;
        }
        // Assumes the host is an AppCompatActivity; any other activity type fails this cast.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public void open() {
        drawerLayout.openDrawer(fragmentView);
    }

    public void close() {
        drawerLayout.closeDrawer(fragmentView);
    }

    @Override
    public void onClick(View v) {
        // The version item opens the change log directly; the other three items only reach the
        // listener when one is attached.
        switch (v.getId()) {
            case R.id.nav_b_rate:
                if (listener != null) {
                    listener.onRateButton();
                }
                break;
            case R.id.nav_b_share:
                if (listener != null) {
                    listener.onShareButton();
                }
                break;
            case R.id.nav_b_remote_sync:
                if (listener != null) {
                    listener.onRemoteSyncButton();
                }
                break;
            case R.id.nav_b_version:
                new ChangeLog(getActivity()).show(true);
                break;
        }
    }

    /**
     * Used to make drawer deeper
     */
    private void hackDrawerLayoutWidth() {
        try {
            // Reads the private left ViewDragHelper of DrawerLayout and multiplies its edge size
            // by 5, so a 20 px swipe-in zone becomes 100 px. Only the left dragger is changed, and
            // any failure leaves the default edge size.
            Field dragger = drawerLayout.getClass().getDeclaredField("mLeftDragger");
            dragger.setAccessible(true);
            ViewDragHelper draggerObj = (ViewDragHelper) dragger.get(drawerLayout);

            Field mEdgeSize = draggerObj.getClass().getDeclaredField("mEdgeSize");
            mEdgeSize.setAccessible(true);
            int edge = mEdgeSize.getInt(draggerObj);

            mEdgeSize.setInt(draggerObj, edge * 5);
        } catch (Exception e) {
            // ignore
        }
    }
}
