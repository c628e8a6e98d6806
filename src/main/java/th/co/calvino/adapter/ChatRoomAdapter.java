/*
 * Lists chat rooms in a RecyclerView, one row layout per room, showing the shop name, the time of
 * the last chat, a preview of the last message, the shop's profile picture and an unread count
 * badge. Tapping a row passes its ChatRoom to ChatRoomActionListener. The room list is held by
 * reference: setChatRooms swaps it and redraws, while addChatRooms appends into it.
 */
package th.co.calvino.adapter;

import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nex3z.notificationbadge.NotificationBadge;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import th.co.calvino.R;
import th.co.calvino.model.ChatRoom;

public class ChatRoomAdapter extends RecyclerView.Adapter<ChatRoomAdapter.ViewHolder> {

    private Context mContext;
    private List<ChatRoom> mChatRooms;

    private final ChatRoomActionListener mListener;

    private SimpleDateFormat inSDF;
    private SimpleDateFormat outSDF;
    private SimpleDateFormat outTimeSDF;

    public interface ChatRoomActionListener {
        void onView(ChatRoom chatRoom);
    }

    public ChatRoomAdapter(Context context, List<ChatRoom> chatRooms, ChatRoomActionListener listener) {
        mContext = context;
        mChatRooms = chatRooms;
        mListener = listener;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            } catch (IllegalArgumentException e) {
                inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            }
        } else {
            inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }
        outSDF = new SimpleDateFormat("MMM dd, HH:mm");
        outTimeSDF = new SimpleDateFormat("HH:mm");
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return mChatRooms == null ? 0 : mChatRooms.size();
    }

    public void setChatRooms(List<ChatRoom> chatRooms) {
        mChatRooms = chatRooms;
        notifyDataSetChanged();
    }

    /**
     * Appends into the held list, which must be non-null and mutable; unlike setChatRooms it sends
     * no change notification itself.
     */
    public void addChatRooms(List<ChatRoom> chatRooms) {
        mChatRooms.addAll(chatRooms);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_chat_room, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        final ChatRoom room = mChatRooms.get(position);
        viewHolder.lblName.setText(room.getShop_name());

        // Today's last chat shows only the time and older ones show month, day and time, reading
        // the timestamp as epoch milliseconds.
        if (DateUtils.isToday(room.getLast_chat_timestamp())) {
            viewHolder.lblDateTime.setText(outTimeSDF.format(new Date(room.getLast_chat_timestamp())));
        } else {
            viewHolder.lblDateTime.setText(outSDF.format(new Date(room.getLast_chat_timestamp())));
        }

        // Type 2 rows show the localized send_a_photo text instead of the message; type 3 and
        // every other type show last_message as it stands.
        if (room.getLast_message_type()  == 2) {
            viewHolder.lblMsg.setText(mContext.getString(R.string.send_a_photo));
        }else if (room.getLast_message_type()  == 3) {
            viewHolder.lblMsg.setText(room.getLast_message());
        }else {
            viewHolder.lblMsg.setText(room.getLast_message());
        }
        // Without a shop profile image a fixed default picture is loaded instead.
        if (room.getShop_profile_image() != null)
        Picasso.with(mContext).load(room.getShop_profile_image().getMedium()).into(viewHolder.imgProfile);
        else    Picasso.with(mContext).load("http://images.example:8090/resources/cover_template/o/profile_member.png").into(viewHolder.imgProfile);

        // The handler is set again on each bind because holders are recycled, so a tap reports the
        // room now shown.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onView(room);
            }
        });
        // The badge shows the room's unread message count.
        viewHolder.badge.setNumber(room.getUnread_message());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView lblName;
        private final TextView lblDateTime;
        private final TextView lblMsg;
        private final ImageView imgProfile;
        private final NotificationBadge badge;

        public ViewHolder(View v) {
            super(v);
            lblName = (TextView) v.findViewById(R.id.lblName);
            lblDateTime = (TextView) v.findViewById(R.id.lblDateTime);
            lblMsg = (TextView) v.findViewById(R.id.lblMsg);
            imgProfile =  v.findViewById(R.id.imgProfile);
            badge =  v.findViewById(R.id.badge);
        }
    }
}
