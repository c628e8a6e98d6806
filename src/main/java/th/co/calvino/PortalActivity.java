/*
 * Hosts the main screen: a bottom navigation bar switches among five tabs, each keeping its own
 * stack of fragments, with one fragment at a time shown in a single container. Selecting a tab
 * shows the top of its stack, or builds the tab's root fragment when the stack is empty.
 * nextFragment pushes onto the current tab, and popFragments returns to the entry below. The
 * fragment on screen is tracked in mCurrentFragment so permission and gallery results can be
 * handed to it, and a launch with notification_type 1 opens the chat tab first.
 */
package th.co.calvino;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.labters.lottiealertdialoglibrary.ClickListener;
import com.labters.lottiealertdialoglibrary.DialogTypes;
import com.labters.lottiealertdialoglibrary.LottieAlertDialog;

import java.util.HashMap;
import java.util.Stack;

import th.co.calvino.app.MyApplication;
import th.co.calvino.fragment.AddProductFragment;
import th.co.calvino.fragment.ChatRoomListFragment;
import th.co.calvino.fragment.HomeProductFeedFragment;
import th.co.calvino.fragment.PointTransferFragment;
import th.co.calvino.fragment.PostPromoteFragment;
import th.co.calvino.fragment.SearchFragment;
import th.co.calvino.fragment.ShopInfoFragment;
import th.co.calvino.fragment.ShopStartFragment;

public class PortalActivity extends AbstractActivity {

    /**
     * Tab keys, used both as mStacks keys and as the tag given to pushFragments.
     */
    public static final String TAB_HOME = "tab_home";
    public static final String TAB_SEARCH = "tab_search";
    public static final String TAB_NEW_PRODUCT = "tab_new_product";
    public static final String TAB_CHAT = "tab_chat";
    public static final String TAB_POINT = "tab_point";
    public static final String TAB_SHOP_INFO = "tab_shop_info";

    /**
     * Request code for the image chooser whose result onActivityResult passes to the fragment on
     * screen.
     */
    public static int ACTIVITY_REQUEST_OPEN_GALLERY_REQUEST = 2000;
    /**
     * Permission request codes; onRequestPermissionsResult uses each to pick which fragment type
     * resumes its action.
     */
    public static int REQUEST_PERMISSION_WRITE_EXT_STORAGE_AND_CAMERA_CODE_FROM_POST_PROMOTE = 1031;
    public static int REQUEST_PERMISSION_LOCATION_FROM_SEARCH_LOCATION = 1032;
    public static int REQUEST_PERMISSION_WRITE_EXT_STORAGE_AND_CAMERA_CODE_FROM_ADD_PRODUCT = 1033;

    private BottomNavigationView mBottomNavigationView;

    /**
     * Root fragments kept for reuse by selectedTab; the chat, point and shop tabs get a new root
     * when their stack is empty.
     */
    private HomeProductFeedFragment mHomeFragment;
    private SearchFragment mSearchFragment;
    private AddProductFragment mAddProductFragment;
    private ChatRoomListFragment mChatRoomFragment;
    private PointTransferFragment mPointTransferFragment;

    /**
     * Back stack per tab, keyed by the TAB_ constants, whose top element is what that tab shows.
     * Only the five keys put in onCreate have a stack.
     */
    private HashMap<String, Stack<Fragment>> mStacks;
    /**
     * Tab whose stack pushes and pops act on; set by selectedTab.
     */
    private String mCurrentTab;
    /**
     * Fragment last placed in the container, used to route permission and activity results.
     */
    private Fragment mCurrentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portal);

        mBottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        // Each menu item maps to one tab key; returning true lets the bar mark that item as
        // selected.
        mBottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.itemHome:
                                selectedTab(TAB_HOME);
                                return true;
                            case R.id.itemSearch:
                                selectedTab(TAB_SEARCH);
                                return true;
                            case R.id.itemChat:
                                selectedTab(TAB_CHAT);
                                return true;
                            case R.id.itemPoint:
                                selectedTab(TAB_POINT);
                                return true;
                            case R.id.itemMe:
                                selectedTab(TAB_SHOP_INFO);
                                return true;
                            default:
                                return false;
                        }
                    }
                });

        // The stacks must exist before setSelectedItemId below, because selecting an item calls
        // the listener and selectedTab reads the tab's stack.
        mStacks = new HashMap<>();
        mStacks.put(TAB_HOME, new Stack<Fragment>());
        mStacks.put(TAB_SEARCH, new Stack<Fragment>());
        mStacks.put(TAB_CHAT, new Stack<Fragment>());
        mStacks.put(TAB_POINT, new Stack<Fragment>());
        mStacks.put(TAB_SHOP_INFO, new Stack<Fragment>());

        // Home is the default tab; a notification extra of type 1 opens chat instead, and any
        // other value keeps home.
        int iTabID = R.id.itemHome;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("notification_type")) {
                int notification_type = extras.getInt("notification_type");
                if (notification_type == 1) {
                    iTabID = R.id.itemChat;
                }
            }
        }

        mBottomNavigationView.setSelectedItemId(iTabID);
    }

    /**
     * Selects a tab as if its item were tapped, so the top of that tab's stack is shown.
     */
    public void changeTabToID(int iTabID) {
        mBottomNavigationView.setSelectedItemId(iTabID);
    }

    /**
     * After the normal selection, only the home tab is rebuilt: its stack is cleared and a new
     * feed fragment becomes its only entry, replacing what the selection just showed. Any other ID
     * behaves like changeTabToID.
     */
    public void changeTabToIDWithRefresh(int iTabID) {
        mBottomNavigationView.setSelectedItemId(iTabID);
        switch (iTabID) {
            case R.id.itemHome:
                mHomeFragment = new HomeProductFeedFragment();
                mStacks.get(TAB_HOME).clear();
                pushFragments(TAB_HOME, mHomeFragment, true);
                return;
        }
    }

    /**
     * Unlike pushFragments, this adds the transaction to the FragmentManager back stack and leaves
     * mStacks and mCurrentFragment unchanged.
     */
    private void loadFragment(Fragment f) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.frame_container, f);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Pushes onto the current tab's stack and makes sure the bar is visible; the mode argument
     * does not affect the result.
     */
    public void nextFragment(Fragment f, String mode) {
        showTabBar();
        pushFragments(mCurrentTab, f, true);
    }

    public void backFragmentStack() {
        popFragments();
        showTabBar();
    }

    /**
     * With an empty stack, creates the tab's root and pushes it; the shop tab uses
     * ShopStartFragment when the shop's is_start is 2 and ShopInfoFragment otherwise. With a
     * non-empty stack, redisplays the top without pushing, so switching tabs keeps each tab's
     * history.
     */
    public void selectedTab(String tabId) {
        mCurrentTab = tabId;
        if (mStacks.get(tabId).size() == 0) {
            if (tabId.equals(TAB_HOME)) {
                if (mHomeFragment == null) {
                    mHomeFragment = new HomeProductFeedFragment();
                }
                pushFragments(tabId, mHomeFragment, true);
            } else if (tabId.equals(TAB_SEARCH)) {
                if (mSearchFragment == null) {
                    Log.i("TAG_DEBUG_FRAG", "SEARCH FM IS NULL");
                    mSearchFragment = new SearchFragment();
                }
                pushFragments(tabId, mSearchFragment, true);
            } else if (tabId.equals(TAB_NEW_PRODUCT)) {
                pushFragments(tabId, new AddProductFragment(), true);
            } else if (tabId.equals(TAB_CHAT)) {
                pushFragments(tabId, new ChatRoomListFragment(), true);
            } else if (tabId.equals(TAB_POINT)) {
                pushFragments(tabId, new PointTransferFragment(), true);
            } else if (tabId.equals(TAB_SHOP_INFO)) {
                if (MyApplication.getInstance().getShop().getIs_start() == 2) {
                    pushFragments(tabId, new ShopStartFragment(), true);
                } else {
                    pushFragments(tabId, new ShopInfoFragment(), true);
                }
            }
        } else {
            pushFragments(tabId, mStacks.get(tabId).lastElement(), false);
        }
    }

    /**
     * Uses replace without a FragmentManager back stack entry, since back navigation goes through
     * mStacks; shouldAdd false redisplays a fragment that is already on the stack.
     */
    public void pushFragments(String tag, Fragment f, boolean shouldAdd) {
        if (shouldAdd) {
            mStacks.get(tag).push(f);
        }
        mCurrentFragment = f;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.frame_container, f);
        ft.commit();
    }

    public void popFragments() {
        popFragments(null);
        showTabBar();
    }

    /**
     * Shows the entry under the top of the current tab's stack, optionally giving it new
     * arguments, then drops the top. It needs at least two entries: with [feed, detail] it shows
     * feed and leaves [feed].
     */
    public void popFragments(Bundle bundle) {
        Fragment fragment = mStacks.get(mCurrentTab).elementAt(mStacks.get(mCurrentTab).size() - 2);
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        mCurrentFragment = fragment;

        mStacks.get(mCurrentTab).pop();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.frame_container, fragment);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // On a tab's root, back asks whether to exit instead of popping, and Yes finishes the
        // activity; deeper in the stack it pops, which is only reached with two or more entries.
        if (mStacks.get(mCurrentTab).size() == 1) {
            new LottieAlertDialog.Builder(PortalActivity.this, DialogTypes.TYPE_QUESTION, null)
                    .setTitle(getString(R.string.exit_app))
                    .setDescription(getString(R.string.exit_app_conf))
                    .setPositiveText(getString(R.string.yes))
                    .setNegativeText(getString(R.string.no))
                    .setPositiveButtonColor(Color.parseColor("#000000"))
                    .setNegativeButtonColor(Color.parseColor("#000000"))
                    .setPositiveTextColor(Color.parseColor("#ffffff"))
                    .setNegativeTextColor(Color.parseColor("#ffffff"))
                    .setPositiveListener(new ClickListener() {
                        @Override
                        public void onClick(LottieAlertDialog lottieAlertDialog) {
                            lottieAlertDialog.dismiss();
                            finish();
                        }
                    })
                    .setNegativeListener(new ClickListener() {
                        @Override
                        public void onClick(LottieAlertDialog lottieAlertDialog) {
                            lottieAlertDialog.dismiss();
                        }
                    })
                    .build()
                    .show();
        } else {
            popFragments();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Resumes the action that asked for the permission, but only when the fragment type that asked
     * is still the one on screen; the grant results are not inspected here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSION_WRITE_EXT_STORAGE_AND_CAMERA_CODE_FROM_POST_PROMOTE) {
            if (mCurrentFragment instanceof PostPromoteFragment) {
                ((PostPromoteFragment) mCurrentFragment).openGalleryChooser();
            }
        } else if (requestCode == REQUEST_PERMISSION_LOCATION_FROM_SEARCH_LOCATION) {
            if (mCurrentFragment instanceof SearchFragment) {
                ((SearchFragment) mCurrentFragment).checkPermissionLocation();
            }
        } else if (requestCode == REQUEST_PERMISSION_WRITE_EXT_STORAGE_AND_CAMERA_CODE_FROM_ADD_PRODUCT) {
            if (mCurrentFragment instanceof AddProductFragment) {
                ((AddProductFragment) mCurrentFragment).openGalleryChooser();
            }
        }
    }

    /**
     * For a successful chooser result, turns the chosen image into a file path and passes it to
     * the PostPromoteFragment or AddProductFragment on screen; other fragments get nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_REQUEST_OPEN_GALLERY_REQUEST) {
            if (resultCode == RESULT_OK) {
                if (mCurrentFragment instanceof PostPromoteFragment) {
                    String picPath;
                    // Without intent data, the image path held by MyApplication as the post cache
                    // image is used, taken back out of a file URI built from it.
                    if (data == null) {
                        Log.i("TAG_DEBUG_PIC", "DATA == NULL");
                        picPath = "file:///" + MyApplication.getInstance().getPostCacheImage();
                        Uri uri = Uri.parse(picPath);
                        picPath = uri.getPath();
                        ((PostPromoteFragment) mCurrentFragment).setImage(picPath);
                    } else {
                        Log.i("TAG_DEBUG_PIC", "DATA NOT NULL");
                        Uri returnUri = data.getData();
                        // Only the MediaStore DATA column is queried, and its value in the first
                        // row is the file path passed on.
                        String filePath[] = {MediaStore.Images.Media.DATA};
                        Cursor c = getContentResolver().query(returnUri, filePath, null, null, null);
                        try {
                            c.moveToFirst();
                            picPath = c.getString(c.getColumnIndex(filePath[0]));
                        } finally {
                            c.close();
                        }
                        ((PostPromoteFragment) mCurrentFragment).setImage(picPath);
                    }
                } else if (mCurrentFragment instanceof AddProductFragment) {
                    String picPath;
                    // Same path resolution as the PostPromoteFragment branch, for the add-product
                    // screen.
                    if (data == null) {
                        picPath = "file:///" + MyApplication.getInstance().getPostCacheImage();
                        Uri uri = Uri.parse(picPath);
                        picPath = uri.getPath();
                        ((AddProductFragment) mCurrentFragment).setImage(picPath);
                    } else {
                        Uri returnUri = data.getData();
                        String filePath[] = {MediaStore.Images.Media.DATA};
                        Cursor c = getContentResolver().query(returnUri, filePath, null, null, null);
                        try {
                            c.moveToFirst();
                            picPath = c.getString(c.getColumnIndex(filePath[0]));
                        } finally {
                            c.close();
                        }
                        ((AddProductFragment) mCurrentFragment).setImage(picPath);
                    }
                }
            }
        }
    }

    /**
     * nextFragment, backFragmentStack and popFragments() call this to bring the bar back.
     */
    public void showTabBar() {
        mBottomNavigationView.setVisibility(View.VISIBLE);
    }

    /**
     * Not called within this class; showTabBar undoes it.
     */
    public void hideTabBar() {
        mBottomNavigationView.setVisibility(View.GONE);
    }

}
