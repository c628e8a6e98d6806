/*
 * Lets the user search for members by member code or by name and start a chat with one of the
 * results, shown three to a row in a grid. The search button snapshots the search type and
 * keyword, resets paging and calls refresh(), which asks Member.findFriend for a page and either
 * replaces or extends the shared result list. Scrolling down to the end of the grid calls
 * refresh() again in append mode, passing the uuid of the last member loaded as a cursor, until an
 * empty page sets loadedAll. Tapping a result flags the chat room list as updated and pushes a
 * ChatRoomFragment for that member.
 */
package th.co.calvino.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import th.co.calvino.PortalActivity;
import th.co.calvino.R;
import th.co.calvino.adapter.ChatRoomSearchResultAdapter;
import th.co.calvino.app.MyApplication;
import th.co.calvino.itemdecorate.GridSpaceItemDecoration;
import th.co.calvino.model.Member;
import th.co.calvino.model.ServiceError;

public class AddChatFragment extends AbstractFragment implements View.OnClickListener {

    private static final String TAG = "AddChatFragment";
    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private ChatRoomSearchResultAdapter mAdapter;
    private ImageView mImgBack;
    private View mBtnSearch;
    private RadioButton mRDOMemberCode;
    private RadioButton mRDOMemberName;
    private RadioGroup mRDOGroupSearch;
    private EditText mTxtFilter;

    /**
     * Scroll metrics, recomputed on every downward scroll and used only to decide whether the end
     * of the grid is on screen.
     */
    int pastVisiblesItems;
    int totalItemCount;
    int visibleItemCount;
    /**
     * Paging cursor sent to findFriend: the uuid of the last member in mMemberList. It is "" at
     * the start of a search and becomes null once an empty page has been received.
     */
    private String lastUUID = "";
    /**
     * Set while a findFriend request is in flight, so the scroll listener cannot start a second
     * request for the same page.
     */
    private boolean loading = false;
    /**
     * Becomes true after a page comes back empty, which stops further paging until the next search
     * resets it.
     */
    private boolean loadedAll = false;
    private List<Member> mMemberList = new ArrayList<>();

    /**
     * Chooses whether the next response replaces the list (true, new search) or is appended
     * (false, paging).
     */
    private boolean isNewSearch = true;
    /**
     * The type and keyword are captured when the button is pressed, so paging keeps using the
     * original query even if the text field or radio choice changes afterwards.
     */
    private int lastSearchType = 1;
    private String lastSearchKeyword = "";

    public AddChatFragment() {
    }

    public static AddChatFragment newInstance(String param1, String param2) {
        AddChatFragment fragment = new AddChatFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_chat, container, false);
        _outletObject(view);
        return view;
    }

    private void _outletObject(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mImgBack = (ImageView) view.findViewById(R.id.imgBack);
        mTxtFilter = (EditText) view.findViewById(R.id.txtFilter);
        mBtnSearch = view.findViewById(R.id.btnSearch);

        mRDOGroupSearch = (RadioGroup) view.findViewById(R.id.rdoGroupSearch);
        mRDOMemberCode = (RadioButton) view.findViewById(R.id.rdoMemberCode);
        mRDOMemberName = (RadioButton) view.findViewById(R.id.rdoMemberName);

        // Member code is preselected, so search type 1 is used unless the user switches to name.
        mRDOGroupSearch.check(R.id.rdoMemberCode);

        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PortalActivity) getActivity()).backFragmentStack();
            }
        });

        mBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty keyword is rejected before any state is reset, so the current results
                // and cursor stay as they were.
                if (TextUtils.isEmpty(mTxtFilter.getText().toString())) {
                    showError(getString(R.string.please_enter_search_keyword));
                    return;
                }
                // A new search starts from page one: replace mode, paging re-enabled and the
                // cursor cleared.
                isNewSearch = true;
                loadedAll = false;
                lastUUID = "";
                // Hiding the keyboard needs the focused view's window token, so it is skipped when
                // nothing has focus.
                View focusedView = getActivity().getCurrentFocus();
                if (focusedView != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
                // Type 1 means member code; any other selection, i.e. member name, sends 2.
                lastSearchType = mRDOMemberCode.isChecked() ? 1 : 2;
                lastSearchKeyword = mTxtFilter.getText().toString();
                refresh();
            }
        });

        mLayoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false);
        // Every item takes one of the three columns, so each row holds three results.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new ChatRoomSearchResultAdapter(
                getContext(),
                mMemberList,
                new ChatRoomSearchResultAdapter.ChatRoomSearchResultActionListener() {
                    @Override
                    public void onStartChat(Member member) {
                        // Sets the app-wide flag that ChatRoomListFragment checks in onResume, so
                        // it reloads its rooms from page 0 when the user returns.
                        MyApplication.getInstance().setChatRoomUpdated(true);
                        ChatRoomFragment f = new ChatRoomFragment();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("dest_member", member);
                        f.setArguments(bundle);
                        ((PortalActivity) getActivity()).nextFragment(f, TAG);
                        ((PortalActivity) getActivity()).hideTabBar();
                    }
                }
        );
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new GridSpaceItemDecoration(3, 40, true));

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Paging only runs on downward scrolls. Example: 30 items loaded, first visible
                // position 21, 9 children on screen, so 9 + 21 >= 30 loads the next page.
                if (dy > 0) {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    if (!loading) {
                        if (!loadedAll) {
                            if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                                if (!loading) {
                                    // Append mode, so the next page is added after the results
                                    // already shown.
                                    isNewSearch = false;
                                    refresh();
                                    Log.i("TAG_DEBUG_LIST", "Last Item Wow !");
                                    loading = true;
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

    }


    @Override
    protected void refresh() {
        // Set before the request is sent, so a scroll event arriving before the response cannot
        // start another request.
        loading = true;
        Member.findFriend(getContext(), lastSearchType, lastSearchKeyword, lastUUID, new Member.OnFindFriendsResultListener() {
            @Override
            public void onResponse(List<Member> members) {
                // A new search replaces the list object, so it is passed to the adapter again
                // through setChatRooms before notifying.
                if (isNewSearch) {
                    mMemberList = members;
                } else {
                    mMemberList.addAll(members);
                }

                mAdapter.setChatRooms(mMemberList);
                mAdapter.notifyDataSetChanged();
                // An empty page ends paging. "Not found" is shown only when the whole list is
                // empty, which means the first page of the search returned nothing.
                if (members.size() == 0) {
                    loadedAll = true;
                    lastUUID = null;
                    if(mMemberList.size()==0){
                        showError(getString(R.string.result_not_found));
                    }

                } else {
                    // The cursor for the next page is the uuid of the last member in the
                    // accumulated list.
                    lastUUID = mMemberList.get(mMemberList.size() - 1).getUuid();
                }
                loading = false;
            }

            @Override
            public void onError(ServiceError e) {
                showError(e);
                // The loading flag is cleared on error but loadedAll is left alone, so scrolling
                // down again retries the same page.
                loading = false;
            }
        });
    }
}
