/*
 * Runs one conversation between the signed-in member and another member. Opening the view loads
 * the newest PAGE_SIZE stored messages, clears the room's local unread count, then asks the server
 * for anything newer and marks it read. Scrolling up at the top adds older stored pages in front
 * of the list. A text, a location or an uploaded picture is sent through ChatMessage.send; the
 * result is stored, shown and written into the room row, and the room change is broadcast locally.
 * Picked and camera photos both pass through the single cache file that MyApplication names.
 */
package th.co.calvino.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import th.co.calvino.PortalActivity;
import th.co.calvino.R;
import th.co.calvino.adapter.ChatMessageAdapter;
import th.co.calvino.app.MyApplication;
import th.co.calvino.model.ChatMessage;
import th.co.calvino.model.ChatRoom;
import th.co.calvino.model.CustomImage;
import th.co.calvino.model.Member;
import th.co.calvino.model.ServiceError;
import th.co.calvino.model.da.ChatMessageDA;
import th.co.calvino.model.da.ChatRoomDA;
import th.co.calvino.utils.CountingRequestBody;
import th.co.calvino.view.ChatShareDialogView;
import th.co.calvino.view.ChatSharePictureDialogView;

/**
 * A one-to-one conversation with "dest_member": the stored history first, then the server's new
 * messages; text, picture and location messages; the room's unread count cleared on open.
 */
public class ChatRoomFragment extends AbstractFragment {

    private static final String TAG = "ChatRoomFragment";
    /**
     * Size of the first stored page and of each older page added while scrolling up.
     */
    private static final int PAGE_SIZE = 20;
    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_CAMERA = 2;
    /**
     * Passed with each permission request; the grant result goes to the activity, so the member
     * taps again afterwards.
     */
    private static final int REQUEST_PERMISSION = 3;

    private Member mMe;
    private Member mDestMember;
    /**
     * Ordered oldest first: index 0 is the cursor for older pages and the last element gives the
     * newest timestamp and the room id.
     */
    private List<ChatMessage> mChatMessages;
    /**
     * loading blocks a second page load while one runs; loadedAll, once true, is never reset here.
     */
    private boolean loading = false;
    private boolean loadedAll = false;

    private View mImgBack;
    private ImageView mImgProfile;
    private TextView mLblName;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ChatMessageAdapter mAdapter;
    private View mImgShare;
    private EditText mTxtMessage;
    private View mBtnSend;
    private TextView mLblProgress;
    private BottomSheetDialog mShareDialog;

    public ChatRoomFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMe = MyApplication.getInstance().getMember();
        // The fragment must be created with arguments holding "dest_member", or this line fails on
        // null arguments.
        mDestMember = getArguments().getParcelable("dest_member");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_room, container, false);
        _outletObject(view);

        // A null result becomes an empty list, so the size checks below never meet null.
        mChatMessages = ChatMessageDA.getLastMessage(getContext(), mMe.getUuid(), mDestMember.getUuid(), PAGE_SIZE);
        if (mChatMessages == null) {
            mChatMessages = new ArrayList<>();
        }
        // A location message keeps latitude in value 1, longitude in value 2 and its label in
        // value 3; for 13.75, 100.5 and "Shop" the uri is geo:13.75,100.5?q=13.75,100.5(Shop),
        // with the label escaped by Uri.encode.
        mAdapter = new ChatMessageAdapter(getActivity(), mChatMessages, mDestMember, new ChatMessageAdapter.ChatMessageActionListener() {
            @Override
            public void onLocationTapped(ChatMessage chat) {
                Uri uri = Uri.parse("geo:" + chat.getMessage_value_1() + "," + chat.getMessage_value_2()
                        + "?q=" + chat.getMessage_value_1() + "," + chat.getMessage_value_2()
                        + "(" + Uri.encode(chat.getMessage_value_3()) + ")");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        // Shows the newest stored message before the server answers.
        scrollToBottom();

        // A first conversation may have no room row yet; then only the server fetch runs.
        ChatRoom room = ChatRoomDA.getRoomByTalkerAndListener(getContext(), mMe.getUuid(), mDestMember.getUuid());
        if (room != null) {
            ChatRoomDA.clearUnreadMessage(getContext(), room.getRoom_id());
        }
        // Must run after the stored page is loaded, because the fetch starts from the newest
        // stored timestamp.
        fetchNewMessages();
        return view;
    }

    private void _outletObject(View view) {
        mImgBack = view.findViewById(R.id.imgBack);
        mImgProfile = view.findViewById(R.id.imgProfile);
        mLblName = view.findViewById(R.id.lblName);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mImgShare = view.findViewById(R.id.imgShare);
        mTxtMessage = view.findViewById(R.id.txtMessage);
        mBtnSend = view.findViewById(R.id.btnSend);
        mLblProgress = view.findViewById(R.id.lblProgress);

        // Shows the shop name when there is one, otherwise first and last name.
        if (TextUtils.isEmpty(mDestMember.getShopName())) {
            mLblName.setText(mDestMember.getName() + " " + mDestMember.getLastname());
        } else {
            mLblName.setText(mDestMember.getShopName());
        }
        // Without a shop image the layout's default picture stays.
        if (mDestMember.getShopProfileImage() != null) {
            Picasso.with(getContext()).load(mDestMember.getShopProfileImage().getMedium()).into(mImgProfile);
        }

        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PortalActivity) getActivity()).backFragmentStack();
            }
        });

        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so blank input sends nothing; the field is cleared only after a
                // successful text send, so a failed send keeps what was typed.
                String text = mTxtMessage.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    sendMessage(1, text, "", "");
                }
            }
        });

        mImgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });

        mLayoutManager = new LinearLayoutManager(getContext());
        // Keeps a short conversation against the bottom, next to the input.
        mLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Fires only on upward scrolls with row 0 visible; the load is synchronous, so
                // loading is true only inside that call.
                if (dy < 0 && !loading && !loadedAll && mLayoutManager.findFirstVisibleItemPosition() == 0) {
                    loadOlderMessages();
                }
            }
        });
    }

    /**
     * Prepends the stored messages older than the oldest one shown; an empty page ends paging.
     */
    private void loadOlderMessages() {
        // With nothing shown there is no timestamp to page from, so paging ends.
        if (mChatMessages.size() == 0) {
            loadedAll = true;
            return;
        }
        loading = true;
        List<ChatMessage> older = ChatMessageDA.getLastMessagesBeforeProvidedTimestamp(getContext(),
                mMe.getUuid(), mDestMember.getUuid(), mChatMessages.get(0).getTimestamp(), PAGE_SIZE);
        if (older == null || older.size() == 0) {
            loadedAll = true;
        } else {
            // Inserting at 0 and signalling that range moves the rows already shown: with 20 shown
            // and 20 older, the new ones take 0 to 19 and the old ones 20 to 39.
            mChatMessages.addAll(0, older);
            mAdapter.notifyItemRangeInserted(0, older.size());
        }
        loading = false;
    }

    /**
     * Asks the server for the pair's messages newer than the newest stored one, stores them, then
     * marks the other member's messages read on the server and in the local store.
     */
    private void fetchNewMessages() {
        // The newest shown timestamp, or 0 when nothing is stored.
        long since = mChatMessages.size() > 0 ? mChatMessages.get(mChatMessages.size() - 1).getTimestamp() : 0;
        ChatMessage.getMessages(getContext(), mDestMember.getUuid(), since, new ChatMessage.OnMessagesListener() {
            @Override
            public void onResponse(List<ChatMessage> messages) {
                // A detached fragment drops the answer: nothing is stored or marked read, and the
                // next open asks again from the same timestamp.
                if (getContext() == null) {
                    return;
                }
                if (messages.size() > 0) {
                    // Stored before showing, so the next open's stored page and starting timestamp
                    // include them.
                    ChatMessageDA.insertAll(getContext(), messages);
                    mAdapter.addChatMessages(messages);
                    scrollToBottom();
                }
                // Runs even when nothing new arrived, so earlier unread messages are still marked.
                markRead();
            }

            @Override
            public void onError(ServiceError e) {
                showError(e);
            }
        });
    }

    private void markRead() {
        ChatMessage.markRead(getContext(), mDestMember.getUuid(), new ChatMessage.OnReadListener() {
            @Override
            public void onResponse(long timestamp) {
                // Without a shown message there is no room id, so only the server side is marked.
                if (getContext() == null || mChatMessages.size() == 0) {
                    return;
                }
                String roomID = mChatMessages.get(mChatMessages.size() - 1).getRoom_id();
                // Marks the room's stored messages read up to the timestamp the server returned,
                // then zeroes the room's unread count.
                ChatMessageDA.markAsReadSinceAndBeforeTSProvide(getContext(), roomID, timestamp);
                ChatRoomDA.clearUnreadMessage(getContext(), roomID);
                MyApplication.getInstance().setChatRoomUpdated(true);
            }

            @Override
            public void onError(ServiceError e) {
                showError(e);
            }
        });
    }

    private void sendMessage(int type, String value1, String value2, String value3) {
        ChatMessage.send(getContext(), mDestMember.getUuid(), type, value1, value2, value3, new ChatMessage.OnMessageListener() {
            @Override
            public void onResponse(ChatMessage message) {
                if (getContext() == null) {
                    return;
                }
                // Only a text send clears the field; a picture or location keeps any draft being
                // typed.
                if (message.getMessage_type() == 1) {
                    mTxtMessage.setText("");
                }
                // Stored, shown, then written into the room row, so the room row never waits on
                // the adapter.
                ChatMessageDA.insert(getContext(), message);
                mAdapter.addChatMessage(message);
                scrollToBottom();
                updateRoom(message);
            }

            @Override
            public void onError(ServiceError e) {
                showError(e);
            }
        });
    }

    /**
     * Writes the sent message into the room's row and tells the chat list through the
     * "CHAT_ROOM_UPDATE" broadcast; a new room makes the list load its rooms again.
     */
    private void updateRoom(ChatMessage message) {
        // The room's preview is the label for a location and value 1 otherwise, which for a
        // picture is its image address.
        String lastMessage = message.getMessage_type() == 3 ? message.getMessage_value_3() : message.getMessage_value_1();
        // The room row is inserted on the first send and only updated later; a new row starts with
        // no unread messages since the message is the sender's own.
        boolean isNew = !ChatRoomDA.isExistsRoomID(getContext(), message.getRoom_id());
        if (isNew) {
            ChatRoom room = new ChatRoom();
            room.setRoom_id(message.getRoom_id());
            room.setMember_uuid(mDestMember.getUuid());
            room.setLast_message(lastMessage);
            room.setLast_chat_timestamp(message.getTimestamp());
            room.setUnread_message(0);
            ChatRoomDA.insert(getContext(), room);
        } else {
            ChatRoomDA.updateMetadata(getContext(), message.getRoom_id(), lastMessage, message.getTimestamp());
        }
        MyApplication.getInstance().setChatRoomUpdated(true);
        // Sets the application flag and broadcasts locally, so the chat list sees the change;
        // is_new tells it that a room was added.
        Intent intent = new Intent("CHAT_ROOM_UPDATE");
        intent.putExtra("is_new", isNew);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void showShareDialog() {
        ChatShareDialogView shareView = new ChatShareDialogView(getActivity());
        shareView.setChatShareDialogActionListener(new ChatShareDialogView.ChatShareDialogActionListener() {
            @Override
            public void onCancel() {
                mShareDialog.dismiss();
            }

            @Override
            public void onSendLocation() {
                // Each action dismisses the sheet first, so a permission prompt or a picker is not
                // left under it.
                mShareDialog.dismiss();
                sendLastLocation();
            }

            @Override
            public void onSendPhoto() {
                mShareDialog.dismiss();
                showPictureDialog();
            }
        });
        mShareDialog = new BottomSheetDialog(getActivity());
        mShareDialog.setContentView(shareView);
        mShareDialog.show();
    }

    private void showPictureDialog() {
        // Replaces the field with the picture sheet; the share sheet it pointed to was dismissed
        // in onSendPhoto, so the field always holds the sheet on screen.
        mShareDialog = new BottomSheetDialog(getActivity());
        ChatSharePictureDialogView pictureView = new ChatSharePictureDialogView(mShareDialog.getContext(), getActivity());
        pictureView.setChatSharePictureDialogActionListener(new ChatSharePictureDialogView.ChatSharePictureDialogActionListener() {
            @Override
            public void onCancel() {
                mShareDialog.dismiss();
            }

            @Override
            public void onChooseGallery() {
                mShareDialog.dismiss();
                // Without the permission a request is shown and nothing is picked until the member
                // taps again.
                if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
                }
            }

            @Override
            public void onTakeAPhoto() {
                mShareDialog.dismiss();
                if (hasPermission(Manifest.permission.CAMERA)) {
                    File file = new File(MyApplication.getInstance().getPostCacheImage());
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The authority must match the FileProvider declared in the manifest, and the
                    // write grant lets the camera app fill the cache file.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(),
                            getContext().getPackageName() + ".fileprovider", file));
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(intent, REQUEST_CAMERA);
                }
            }
        });
        mShareDialog.setContentView(pictureView);
        mShareDialog.show();
    }

    /**
     * Asks for the permission when it is missing; the member taps again once it is granted.
     */
    private boolean hasPermission(String permission) {
        if (ActivityCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, REQUEST_PERMISSION);
        return false;
    }

    private void sendLastLocation() {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        // The last known location can be null when there is no recent fix, which is reported
        // below; binding to the activity drops the listener when it stops.
        LocationServices.getFusedLocationProviderClient(getContext()).getLastLocation()
                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            // Location message: latitude and longitude as text, and the resource
                            // label shown in the bubble and the room preview.
                            sendMessage(3, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
                                    getString(R.string.chat_my_location));
                        } else {
                            showError(getString(R.string.cannot_get_current_location));
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or photo sends nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // The same cache file the camera wrote to; a camera result goes straight to upload, while
        // a gallery pick is first copied into it.
        File file = new File(MyApplication.getInstance().getPostCacheImage());
        if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            try (InputStream in = getContext().getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8192-byte chunks until the stream ends; both streams close even when a
                // read or write fails.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                // A failed copy shows the error and uploads nothing.
                showError(e.getMessage());
                return;
            }
        }
        sendPicture(file);
    }

    /**
     * Uploads the picture with its progress shown, then sends it as a picture message.
     */
    private void sendPicture(File file) {
        mLblProgress.setVisibility(View.VISIBLE);
        // Starts the label at 0 percent before the first progress callback.
        mLblProgress.setText(getString(R.string.chat_uploading, 0));
        CustomImage.upload(getContext(), file, 1, new CountingRequestBody.Listener() {
            @Override
            public void onRequestProgress(long bytesWritten, long contentLength, int currentImage) {
                if (contentLength > 0 && getContext() != null) {
                    // Multiplies before dividing so whole-number division keeps the percent:
                    // 512000 of 1024000 bytes gives 51200000 / 1024000 = 50; an unknown or zero
                    // length leaves the label as it was.
                    mLblProgress.setText(getString(R.string.chat_uploading, (int) (100 * bytesWritten / contentLength)));
                }
            }
        }, new CustomImage.OnUploadListener() {
            @Override
            public void onResponse(CustomImage image) {
                mLblProgress.setVisibility(View.GONE);
                // The picture message carries the uploaded image's medium address in value 1.
                sendMessage(2, image.getMedium(), "", "");
            }

            @Override
            public void onError(ServiceError e) {
                mLblProgress.setVisibility(View.GONE);
                showError(e);
            }
        });
    }

    private void scrollToBottom() {
        // An empty list would give position -1, so no scroll is asked for.
        if (mAdapter.getItemCount() > 0) {
            mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
        }
    }
}
