/*
 * Shows the user's chat rooms in a paged list, filtered locally by shop name, and opens a
 * ChatRoomFragment when a room is tapped. Pages are fetched with ChatRoom.getRooms using a
 * zero-based page number that scrolling increments. Each fetched page is stored through
 * ChatRoomDA.insertAll, then merged into mChatRooms and copied into mFilteredChatRooms by
 * filter(). While the fragment is resumed, it listens for a local "CHAT_ROOM_UPDATE" broadcast. An
 * "is_new" broadcast reloads the list from page 0; any other update re-reads the unread count,
 * last message and timestamp of each loaded room from the local store. In onResume, an app-wide
 * "chat room updated" flag also forces a reload from page 0.
 */
package th.co.calvino.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import th.co.calvino.PortalActivity;
import th.co.calvino.R;
import th.co.calvino.adapter.ChatRoomAdapter;
import th.co.calvino.app.MyApplication;
import th.co.calvino.model.ChatRoom;
import th.co.calvino.model.Member;
import th.co.calvino.model.ServiceError;
import th.co.calvino.model.da.ChatRoomDA;

public class ChatRoomListFragment extends AbstractFragment implements View.OnClickListener {

    private static final String TAG = "ChatRoomListFragment";
    private ImageView mImgAddChat;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ChatRoomAdapter mAdapter;
    private EditText mTxtFilter;

    /**
     * Scroll metrics, recomputed on every downward scroll to tell whether the last row is on
     * screen.
     */
    int pastVisiblesItems;
    int totalItemCount;
    int visibleItemCount;
    private String lastUUID = "";
    private boolean loading = false;
    /**
     * True after a page comes back empty and false after a non-empty page. While it is true,
     * scrolling does not fetch more.
     */
    private boolean loadedAll = false;
    /**
     * mChatRooms holds every loaded room. mFilteredChatRooms is what the adapter shows, and it is
     * the same list object when the filter text is empty.
     */
    private List<ChatRoom> mChatRooms = new ArrayList<>();
    private List<ChatRoom> mFilteredChatRooms = new ArrayList<>();
    /**
     * Zero-based page number passed to getRooms. It is incremented by the scroll listener and
     * reset to 0 on every full reload.
     */
    private int currentPage = 0;

    private BroadcastReceiver chatUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("TAG_DEBUG_BC", "RECEIVE BROADCAST");

            // Reads the broadcast's "is_new" extra. When it is true, the room list is replaced
            // with an empty one, so refresh() sees no rooms and fetches page 0 again.
            boolean clearPage = intent.getExtras().getBoolean("is_new");
            if (clearPage) {
                mChatRooms = new ArrayList<>();
                currentPage = 0;
                refresh();
            } else {
                // Otherwise no network request is made. Each loaded room gets its unread count,
                // last message and last timestamp from ChatRoomDA, looked up by room id.
                if (mChatRooms != null) {
                    if (mAdapter != null) {
                        for (int i = 0; i < mChatRooms.size(); i++) {

                            ChatRoom room = ChatRoomDA.getMetadataByRoomID(getContext(), mChatRooms.get(i).getRoom_id());
                            Log.i("TAG_DEBUG_UNREAD", "TOTAL UNREAD: " + room.getUnread_message());
                            mChatRooms.get(i).setUnread_message(room.getUnread_message());
                            mChatRooms.get(i).setLast_message(room.getLast_message());
                            mChatRooms.get(i).setLast_chat_timestamp(room.getLast_chat_timestamp());
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                }
            }
        }
    };

    /**
     * Obtained once in onCreate and used to pair the receiver registration in onResume with its
     * removal in onPause.
     */
    LocalBroadcastManager localBroadcastManager;

    public ChatRoomListFragment() {

    }

    public static ChatRoomListFragment newInstance(String param1, String param2) {
        ChatRoomListFragment fragment = new ChatRoomListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("TAG_DEBUG_ROOM", "ON CREATE");
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("TAG_DEBUG_ROOM", "ON RESUME");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CHAT_ROOM_UPDATE");
        // The receiver is registered only while the fragment is resumed, so broadcasts sent while
        // it is paused are not handled.
        localBroadcastManager.registerReceiver(chatUpdateBroadcastReceiver, intentFilter);
        // AddChatFragment sets this flag when a chat is started. It is cleared here first, so the
        // reload from page 0 happens once per change.
        if (MyApplication.getInstance().isChatRoomUpdated()) {
            MyApplication.getInstance().setChatRoomUpdated(false);
            currentPage = 0;
            mChatRooms = new ArrayList<>();
            mFilteredChatRooms = new ArrayList<>();
            refetchRoom();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending requests tagged with MyApplication.TAG are cancelled on pause, and the broadcast
        // receiver is removed to match its registration in onResume.
        MyApplication.getInstance().getRequestQueue().cancelAll(MyApplication.TAG);
        localBroadcastManager.unregisterReceiver(chatUpdateBroadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat_room_list, container, false);
        _outletObject(view);
        return view;
    }

    private void _outletObject(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mImgAddChat = (ImageView) view.findViewById(R.id.imgAddChat);
        mTxtFilter = (EditText) view.findViewById(R.id.txtFilter);
        mTxtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // filter() only swaps the list held by the adapter, so notifyDataSetChanged is
                // needed to redraw. The list is re-filtered on every keystroke.
                filter();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mImgAddChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PortalActivity) getActivity()).nextFragment(new AddChatFragment(), TAG);
            }
        });

        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    // Same end-of-list check as in the search grid: when the visible count plus
                    // the first visible position reaches the item count, the next page is
                    // requested.
                    if (!loading) {
                        if (!loadedAll) {
                            if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                                if (!loading) {
                                    currentPage = currentPage + 1;
                                    refetchRoom();
                                    loading = true;
                                }
                            }
                        }
                    }
                }
            }
        });

        mTxtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The adapter starts out with the filtered list. filter() later hands it new list objects
        // through setChatRooms.
        mAdapter = new ChatRoomAdapter(
                getContext(),
                mFilteredChatRooms,
                new ChatRoomAdapter.ChatRoomActionListener() {
                    @Override
                    public void onView(ChatRoom room) {
                        ChatRoomFragment f = new ChatRoomFragment();
                        Bundle bundle = new Bundle();
                        // ChatRoomFragment expects a Member under "dest_member", so one is built
                        // from the room's member and shop fields.
                        Member dest = new Member();
                        dest.setUuid(room.getMember_uuid());
                        dest.setShopName(room.getShop_name());
                        dest.setName(room.getMember_name());
                        dest.setLastname(room.getMember_lastname());
                        dest.setShopProfileImage(room.getShop_profile_image());
                        bundle.putParcelable("dest_member", dest);
                        f.setArguments(bundle);
                        ((PortalActivity) getActivity()).nextFragment(f, TAG);
                        ((PortalActivity) getActivity()).hideTabBar();
                    }
                }
        );

        mRecyclerView.setAdapter(mAdapter);

        // The first call finds no rooms and fetches page 0. If rooms were already loaded before
        // the view was recreated, it only refreshes their metadata from the local store.
        refresh();
    }

    private void filter() {
        // With no filter text, mFilteredChatRooms is mChatRooms itself, so rooms appended later
        // show up without copying.
        if (TextUtils.isEmpty(mTxtFilter.getText().toString())) {
            mFilteredChatRooms = mChatRooms;
            mAdapter.setChatRooms(mFilteredChatRooms);
        } else {
            mFilteredChatRooms = new ArrayList<>();
            for (int i = 0; i < mChatRooms.size(); i++) {
                // Case-insensitive substring match on shop name only. For example, the filter
                // "cafe" keeps a room whose shop name is "Blue Cafe".
                if (mChatRooms.get(i).getShop_name().toLowerCase().contains(mTxtFilter.getText().toString().toLowerCase())) {
                    mFilteredChatRooms.add(mChatRooms.get(i));
                }
            }
            mAdapter.setChatRooms(mFilteredChatRooms);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void refresh() {
        // Rooms that are already loaded are refreshed from the local store, the same way as a
        // non-new broadcast. Only an empty list triggers a network fetch.
        if (mChatRooms.size() > 0) {
            for (int i = 0; i < mChatRooms.size(); i++) {
                ChatRoom room = ChatRoomDA.getMetadataByRoomID(getContext(), mChatRooms.get(i).getRoom_id());
                Log.i("TAG_DEBUG_UNREAD", "TOTAL UNREAD: " + room.getUnread_message());
                mChatRooms.get(i).setUnread_message(room.getUnread_message());
                mChatRooms.get(i).setLast_message(room.getLast_message());
                mChatRooms.get(i).setLast_chat_timestamp(room.getLast_chat_timestamp());
            }
            mAdapter.notifyDataSetChanged();
        } else {
            refetchRoom();
        }
    }

    private void refetchRoom() {
        Log.i("TAG_DEBUG_ROOM", "REFETCH ROOM");
        // The page number is captured at request time, so the response is handled for the page it
        // asked for even if currentPage has changed since.
        final int page = currentPage;
        ChatRoom.getRooms(getContext(), currentPage, new ChatRoom.OnRoomsResultListener() {
            @Override
            public void onResponse(List<ChatRoom> rooms) {
                // An empty page leaves the loaded rooms untouched and only stops further paging.
                if (rooms.size() == 0) {
                    loadedAll = true;
                } else {
                    loadedAll = false;
                    // A page-0 response clears the old rooms first, so a reload replaces the list
                    // instead of duplicating it.
                    if (page == 0) {
                        mChatRooms.clear();
                    }
                    // Fetched rooms are stored locally, and that store is what refresh() and the
                    // broadcast receiver read unread counts and last messages from.
                    ChatRoomDA.insertAll(getContext(), rooms);
                    mChatRooms.addAll(rooms);
                    filter();
                    mAdapter.notifyDataSetChanged();
                }
                loading = false;
            }

            @Override
            public void onError(ServiceError e) {
                // Errors are passed to retryLoading, and loading is cleared so a later scroll can
                // request the page again.
                retryLoading(e);
                loading = false;
            }
        });
    }
}
