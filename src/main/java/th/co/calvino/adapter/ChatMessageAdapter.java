/*
 * Shows one conversation as a RecyclerView list in which each ChatMessage becomes a text, location
 * or image row. A row sits on the right when its talker is the member held by MyApplication and on
 * the left otherwise. getItemViewType picks one of six view types from that side and from
 * message_type, and onCreateViewHolder inflates the matching layout and holder. onBindViewHolder
 * then casts the holder back by that same type and fills it, and left rows also load the other
 * member's shop profile picture. Location taps go to ChatMessageActionListener, and image rows
 * offer a download that checks storage permission and then saves the picture as a PNG on a
 * background AsyncTask.
 */
package th.co.calvino.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import th.co.calvino.R;
import th.co.calvino.app.MyApplication;
import th.co.calvino.model.ChatMessage;
import th.co.calvino.model.Member;

public class ChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Sender and receiver view types must stay distinct non-zero values. onCreateViewHolder maps
     * each one to exactly one layout, and getItemViewType shows any other message type as text.
     */
    private static final int VIEW_TYPE_SENDER_MESSAGE = 1;
    private static final int VIEW_TYPE_SENDER_LOCATION = 2;
    private static final int VIEW_TYPE_SENDER_IMAGE = 3;

    private static final int VIEW_TYPE_RECEIVER_MESSAGE = 4;
    private static final int VIEW_TYPE_RECEIVER_LOCATION = 5;
    private static final int VIEW_TYPE_RECEIVER_IMAGE = 6;

    /**
     * Used for Picasso loads and toasts, and cast to Activity in DownloadImage for the permission
     * request.
     */
    private Context mContext;
    /**
     * Held by reference, not copied: the add methods append into this same list, so it must be
     * non-null and mutable when they run, while getItemCount treats null as empty.
     */
    private List<ChatMessage> mChatMessages;
    /**
     * Supplies the profile picture for every left-hand row, so it must be non-null once such a row
     * binds.
     */
    private Member mDestMember;

    /**
     * Called from the click handlers on location labels, so it must be non-null before a location
     * row is tapped.
     */
    private final ChatMessageActionListener mListener;

    public interface ChatMessageActionListener {
        void onLocationTapped(ChatMessage chat);
    }

    private SimpleDateFormat inSDF;
    private SimpleDateFormat outSDF;
    private SimpleDateFormat outTimeSDF;

    public ChatMessageAdapter(Context context, List<ChatMessage> chatMessages, Member destMember, ChatMessageActionListener listener) {
        mContext = context;
        mChatMessages = chatMessages;
        mListener = listener;
        mDestMember = destMember;

        // On API 24 and up this first tries the pattern with an ISO 8601 zone offset (XXX) and
        // falls back to the pattern without an offset if the constructor throws
        // IllegalArgumentException; older APIs take the offset-less pattern directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            } catch (IllegalArgumentException e) {
                inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            }
        } else {
            inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }
        // outSDF gives an abbreviated month, a two-digit day and 24-hour time for older messages,
        // while outTimeSDF gives only the time, e.g. "09:07", for today's; both use the default
        // locale and time zone.
        outSDF = new SimpleDateFormat("MMM dd, HH:mm");
        outTimeSDF = new SimpleDateFormat("HH:mm");
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can be created before data arrives.
        return mChatMessages == null ? 0 : mChatMessages.size();
    }

    /**
     * Swaps in the new list reference and redraws every row.
     */
    public void setChatMessages(List<ChatMessage> chatMessages) {
        mChatMessages = chatMessages;
        notifyDataSetChanged();
    }

    /**
     * notifyDataSetChanged rebinds every visible row rather than animating an insert, so appends
     * stay correct however many items are added.
     */
    public void addChatMessages(List<ChatMessage> chatMessages) {
        mChatMessages.addAll(chatMessages);
        notifyDataSetChanged();
    }

    /**
     * Same full redraw as addChatMessages, for a single message.
     */
    public void addChatMessage(ChatMessage chatMessage) {
        mChatMessages.add(chatMessage);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The side comes from comparing the message's talker with the uuid of the member held by
        // MyApplication, so getTalker must be non-null and MyApplication must already hold a
        // member when the list lays out.
        ChatMessage msg = mChatMessages.get(position);
        // message types: 1 = text, 2 = image, 3 = location
        if (msg.getTalker().equals(MyApplication.getInstance().getMember().getUuid())) {
            // The message_type values map as 1 = text, 2 = image and 3 = location. Any other value
            // falls through to the text row below.
            if (msg.getMessage_type() == 1) {
                return VIEW_TYPE_SENDER_MESSAGE;
            }
            if (msg.getMessage_type() == 3) {
                return VIEW_TYPE_SENDER_LOCATION;
            }
            if (msg.getMessage_type() == 2) {
                return VIEW_TYPE_SENDER_IMAGE;
            }
        } else {

            if (msg.getMessage_type() == 1) {
                return VIEW_TYPE_RECEIVER_MESSAGE;
            }
            if (msg.getMessage_type() == 3) {
                return VIEW_TYPE_RECEIVER_LOCATION;
            }
            if (msg.getMessage_type() == 2) {
                return VIEW_TYPE_RECEIVER_IMAGE;
            }
        }

        // An unknown message type is shown as a text row of its side, since onCreateViewHolder
        // has no holder for any other view type.
        return msg.getTalker().equals(MyApplication.getInstance().getMember().getUuid()) ? VIEW_TYPE_SENDER_MESSAGE : VIEW_TYPE_RECEIVER_MESSAGE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Sender types inflate the right-hand row layouts and receiver types the left-hand ones;
        // each holder finds its child views once, here at creation.
        if (viewType == VIEW_TYPE_SENDER_MESSAGE) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_chat_right_message, viewGroup, false);
            return new SenderMessageViewHolder(view);
        }
        if (viewType == VIEW_TYPE_SENDER_LOCATION) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_chat_right_location, viewGroup, false);
            return new SenderLocationViewHolder(view);
        }
        if (viewType == VIEW_TYPE_SENDER_IMAGE) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_chat_right_image, viewGroup, false);
            return new SenderImageViewHolder(view);
        }
        if (viewType == VIEW_TYPE_RECEIVER_MESSAGE) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_chat_left_message, viewGroup, false);
            return new ReceiverMessageViewHolder(view);
        }
        if (viewType == VIEW_TYPE_RECEIVER_LOCATION) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_chat_left_location, viewGroup, false);
            return new ReceiverLocationViewHolder(view);
        }
        if (viewType == VIEW_TYPE_RECEIVER_IMAGE) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_chat_left_image, viewGroup, false);
            return new ReceiverImageViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Each branch casts to the holder class that onCreateViewHolder built for the same view
        // type, so the two methods must keep the same type-to-holder pairing or the cast throws
        // ClassCastException.
        final ChatMessage chatMessage = mChatMessages.get(position);
        Log.i("TAG_DEBUG_SOCKET", "TS: " +chatMessage.getTimestamp()+", IN LAST MESSAGE : "+chatMessage.getMessage_value_1() +" UNREAD STATUS: "+chatMessage.getListener_read() );
        if (viewHolder.getItemViewType() == VIEW_TYPE_SENDER_MESSAGE) {
            ((SenderMessageViewHolder)viewHolder).lbl.setText(chatMessage.getMessage_value_1());

            // Both DateUtils.isToday and Date treat the timestamp as epoch milliseconds. Today's
            // messages show only the time and older ones use outSDF; sender rows add a second line
            // "Read" when listener_read is 1, e.g. a message sent today at 09:07 and read shows
            // "09:07\nRead".
            if (DateUtils.isToday(chatMessage.getTimestamp())) {
                ((SenderMessageViewHolder)viewHolder).lblStatus.setText(outTimeSDF.format(new Date(chatMessage.getTimestamp())) +(chatMessage.getListener_read() == 1 ? "\nRead" : ""));
            } else {
                ((SenderMessageViewHolder)viewHolder).lblStatus.setText(outSDF.format(new Date(chatMessage.getTimestamp())) +(chatMessage.getListener_read() == 1 ? "\nRead" : ""));
            }

        } else if (viewHolder.getItemViewType() == VIEW_TYPE_SENDER_LOCATION) {
            ((SenderLocationViewHolder)viewHolder).lbl.setText(chatMessage.getMessage_value_3());

            // Location rows show message_value_3 as their label instead of message_value_1, with
            // the status line built as for text rows.
            if (DateUtils.isToday(chatMessage.getTimestamp())) {
                ((SenderLocationViewHolder)viewHolder).lblStatus.setText(outTimeSDF.format(new Date(chatMessage.getTimestamp())) +(chatMessage.getListener_read() == 1 ? "\nRead" : ""));
            } else {
                ((SenderLocationViewHolder)viewHolder).lblStatus.setText(outSDF.format(new Date(chatMessage.getTimestamp())) +(chatMessage.getListener_read() == 1 ? "\nRead" : ""));
            }

            ((SenderLocationViewHolder)viewHolder).lbl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click handler is set again on every bind because holders are recycled;
                    // the anonymous class captures this position's final chatMessage, so a tap
                    // reports the message currently shown.
                    mListener.onLocationTapped(chatMessage);
                }
            });
        }else  if (viewHolder.getItemViewType() == VIEW_TYPE_SENDER_IMAGE) {
            Log.i("TAG_SOCKET", "IMAGE URL: "+chatMessage.getMessage_value_1() );

            if (DateUtils.isToday(chatMessage.getTimestamp())) {
                ((SenderImageViewHolder)viewHolder).lblStatus.setText(outTimeSDF.format(new Date(chatMessage.getTimestamp())) +(chatMessage.getListener_read() == 1 ? "\nRead" : ""));
            } else {
                ((SenderImageViewHolder)viewHolder).lblStatus.setText(outSDF.format(new Date(chatMessage.getTimestamp())) +(chatMessage.getListener_read() == 1 ? "\nRead" : ""));
            }

            ((SenderImageViewHolder)viewHolder).viewDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For image rows message_value_1 holds the picture URL, used both for display
                    // and for download.
                    DownloadImage(chatMessage.getMessage_value_1());
                }
            });
            // An empty URL collapses the whole row with GONE; the else branch sets VISIBLE again
            // because a recycled holder may have been hidden while showing an earlier empty
            // message.
            if (TextUtils.isEmpty(chatMessage.getMessage_value_1())) {
                ((SenderImageViewHolder)viewHolder).itemView.setVisibility(View.GONE);
                ((SenderImageViewHolder)viewHolder).viewDownload.setVisibility(View.GONE);
            }else {
                ((SenderImageViewHolder)viewHolder).itemView.setVisibility(View.VISIBLE);
                ((SenderImageViewHolder)viewHolder).viewDownload.setVisibility(View.VISIBLE);
                // Picasso loads asynchronously, so the image appears after the bind has returned.
                Picasso.with(mContext).load(chatMessage.getMessage_value_1()).into(((SenderImageViewHolder) viewHolder).imageView);
            }

        } else if (viewHolder.getItemViewType() == VIEW_TYPE_RECEIVER_MESSAGE) {
            ((ReceiverMessageViewHolder)viewHolder).lbl.setText(chatMessage.getMessage_value_1());

            // Left-hand rows show only the time, never the "Read" line.
            if (DateUtils.isToday(chatMessage.getTimestamp())) {
                ((ReceiverMessageViewHolder)viewHolder).lblStatus.setText(outTimeSDF.format(new Date(chatMessage.getTimestamp())));
            } else {
                ((ReceiverMessageViewHolder)viewHolder).lblStatus.setText(outSDF.format(new Date(chatMessage.getTimestamp())));
            }

            // With no shop profile image a fixed default picture is loaded, otherwise the
            // medium-size variant of the other member's shop image.
            if (mDestMember.getShopProfileImage() == null) {
                Picasso.with(mContext).load("http://images.example:8090/resources/cover_template/o/profile_member.png").into(((ReceiverMessageViewHolder)viewHolder).imgProfile);
            } else {
                Picasso.with(mContext).load(mDestMember.getShopProfileImage().getMedium()).into(((ReceiverMessageViewHolder)viewHolder).imgProfile);
            }

        } else if (viewHolder.getItemViewType() == VIEW_TYPE_RECEIVER_LOCATION) {
            ((ReceiverLocationViewHolder)viewHolder).lbl.setText(chatMessage.getMessage_value_3());

            if (DateUtils.isToday(chatMessage.getTimestamp())) {
                ((ReceiverLocationViewHolder)viewHolder).lblStatus.setText(outTimeSDF.format(new Date(chatMessage.getTimestamp())));
            } else {
                ((ReceiverLocationViewHolder)viewHolder).lblStatus.setText(outSDF.format(new Date(chatMessage.getTimestamp())));
            }

            // Same profile picture choice as the left-hand text rows.
            if (mDestMember.getShopProfileImage() == null) {
                Picasso.with(mContext).load("http://images.example:8090/resources/cover_template/o/profile_member.png").into(((ReceiverLocationViewHolder)viewHolder).imgProfile);
            } else {
                Picasso.with(mContext).load(mDestMember.getShopProfileImage().getMedium()).into(((ReceiverLocationViewHolder)viewHolder).imgProfile);
            }

            ((ReceiverLocationViewHolder)viewHolder).lbl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onLocationTapped(chatMessage);
                }
            });
        }else  if (viewHolder.getItemViewType() == VIEW_TYPE_RECEIVER_IMAGE) {
            if (DateUtils.isToday(chatMessage.getTimestamp())) {
                ((ReceiverImageViewHolder)viewHolder).lblStatus.setText(outTimeSDF.format(new Date(chatMessage.getTimestamp())));
            } else {
                ((ReceiverImageViewHolder)viewHolder).lblStatus.setText(outSDF.format(new Date(chatMessage.getTimestamp())));
            }

            // Same profile picture choice and same URL-based visibility rule as the other image
            // and left-hand rows.
            if (mDestMember.getShopProfileImage() == null) {
                Picasso.with(mContext).load("http://images.example:8090/resources/cover_template/o/profile_member.png").into(((ReceiverImageViewHolder)viewHolder).imgProfile);
            } else {
                Picasso.with(mContext).load(mDestMember.getShopProfileImage().getMedium()).into(((ReceiverImageViewHolder)viewHolder).imgProfile);
            }

            ((ReceiverImageViewHolder)viewHolder).viewDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DownloadImage(chatMessage.getMessage_value_1());
                }
            });
            if (TextUtils.isEmpty(chatMessage.getMessage_value_1())) {
                ((ReceiverImageViewHolder)viewHolder).itemView.setVisibility(View.GONE);
                ((ReceiverImageViewHolder)viewHolder).viewDownload.setVisibility(View.GONE);
            }else {
                ((ReceiverImageViewHolder)viewHolder).itemView.setVisibility(View.VISIBLE);
                Picasso.with(mContext).load(chatMessage.getMessage_value_1()).into(((ReceiverImageViewHolder) viewHolder).imageView);
                ((ReceiverImageViewHolder)viewHolder).viewDownload.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Downloads start only when at least one of the two storage permissions is granted. Otherwise
     * both are requested at once with request code 123 and nothing is downloaded, so the user has
     * to tap again. The cast requires mContext to be an Activity.
     */
    void DownloadImage(String imgurl) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED &&  ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // One request for both permissions, since a second request made while the first is
            // pending is dropped.
            ActivityCompat.requestPermissions((Activity) mContext ,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},123);

        }
        else
        {
            // The toast appears before the task starts, and a new DownloadsImage is built for
            // every call because an AsyncTask instance can execute only once.
            Toast.makeText(mContext,"Downloading image...",Toast.LENGTH_SHORT).show();
            new DownloadsImage().execute(imgurl);
        }
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread; the Boolean
     * result says whether a PNG was written.
     */
    class DownloadsImage extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            URL url = null;
            try {
                // A malformed URL is reported as not saved.
                url = new URL(strings[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return false;
            }
            Bitmap bmp = null;
            try {
                // Opening the connection and decoding the picture happen in one step; an
                // unreadable stream makes decodeStream return null, and an IOException also leaves
                // bmp null.
                bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The file goes in a subfolder of the shared public Pictures directory, created
            // together with any missing parent folders on first use.
            File filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES+"/AndroidDvlpr");
            if (!filepath.exists()){
                filepath.mkdirs();
            }

            // Named after the current time in milliseconds plus ".png", so later saves get new
            // names instead of overwriting earlier ones.
            File file= new File(filepath,System.currentTimeMillis()+".png");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // A null bitmap or stream, or a failed compress or close, is printed here and reported
            // to onPostExecute as not saved; the stream is closed either way.
            try {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                boolean saved = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                // Asks the media scanner to index the new file so gallery apps can list it; the
                // completion callback does nothing.
                MediaScannerConnection.scanFile(mContext,new String[]{file.getAbsolutePath()},null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
                // Reports the compress result; the finally block still runs before the method
                // returns.
                return saved;
            }catch (Exception e){
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            super.onPostExecute(saved);
            // Shown only when the picture was saved.
            if (saved) {
                // Runs on the main thread, so the toast can be shown directly.
                Toast.makeText(mContext, "ดาวน์โหลดเรียบร้อยแล้ว!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Holds the message text and the status line with the time and read mark.
     */
    public static class SenderMessageViewHolder extends RecyclerView.ViewHolder {
        private final TextView lbl;
        private final TextView lblStatus;
        public SenderMessageViewHolder(View v) {
            super(v);
            lbl = (TextView) v.findViewById(R.id.lbl);
            lblStatus = (TextView) v.findViewById(R.id.lblStatus);
        }
    }

    public static class SenderLocationViewHolder extends RecyclerView.ViewHolder {
        private final TextView lbl;
        private final TextView lblStatus;
        public SenderLocationViewHolder(View v) {
            super(v);
            lbl = (TextView) v.findViewById(R.id.lbl);
            lblStatus = (TextView) v.findViewById(R.id.lblStatus);
        }
    }

    /**
     * Image holders have no text label; viewDownload can be any View and only needs to take the
     * download tap.
     */
    public static class SenderImageViewHolder extends RecyclerView.ViewHolder {
        private final TextView lblStatus;
        private final ImageView imageView;
        private final View viewDownload;

        public SenderImageViewHolder(View v) {
            super(v);
            lblStatus = (TextView) v.findViewById(R.id.lblStatus);
            imageView =  (ImageView) v.findViewById(R.id.imageView);
            viewDownload =  v.findViewById(R.id.viewDownload);
        }
    }

    /**
     * Left-hand holders add imgProfile for the other member's shop picture.
     */
    public static class ReceiverMessageViewHolder extends RecyclerView.ViewHolder {
        private final TextView lbl;
        private final TextView lblStatus;
        private final ImageView imgProfile;
        public ReceiverMessageViewHolder(View v) {
            super(v);
            lbl = (TextView) v.findViewById(R.id.lbl);
            lblStatus = (TextView) v.findViewById(R.id.lblStatus);
            imgProfile = (ImageView) v.findViewById(R.id.imgProfile);
        }
    }

    public static class ReceiverLocationViewHolder extends RecyclerView.ViewHolder {
        private final TextView lbl;
        private final TextView lblStatus;
        private final ImageView imgProfile;
        public ReceiverLocationViewHolder(View v) {
            super(v);
            lbl = (TextView) v.findViewById(R.id.lbl);
            lblStatus = (TextView) v.findViewById(R.id.lblStatus);
            imgProfile = (ImageView) v.findViewById(R.id.imgProfile);
        }
    }

    public static class ReceiverImageViewHolder extends RecyclerView.ViewHolder {
        private final TextView lblStatus;
        private final ImageView imageView;
        private final View viewDownload;
        private final ImageView imgProfile;

        public ReceiverImageViewHolder(View v) {
            super(v);
            imageView =  (ImageView) v.findViewById(R.id.imageView);
            lblStatus = (TextView) v.findViewById(R.id.lblStatus);
            imgProfile =  (ImageView) v.findViewById(R.id.imgProfile);
            viewDownload =  v.findViewById(R.id.viewDownload);

        }
    }
}
