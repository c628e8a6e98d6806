/*
 * Shows member search results as rows, each with the shop name, the member code, a profile picture
 * and a chat button. The caller supplies the member list and a listener. Binding reads the member
 * at the row's position, loads its medium profile image with Picasso or a fixed placeholder, and
 * the chat button hands that member to onStartChat. setChatRooms replaces the list and redraws
 * every row, while addChatRooms appends to it in place.
 */
package th.co.calvino.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;

import th.co.calvino.R;
import th.co.calvino.model.Member;

public class ChatRoomSearchResultAdapter extends RecyclerView.Adapter<ChatRoomSearchResultAdapter.ViewHolder> {
    private Context mContext;
    private List<Member> mChatRooms;
    /**
     * Receives the member whose chat button was tapped; the click handler calls it directly, so a
     * non-null listener must be supplied.
     */
    private final ChatRoomSearchResultActionListener mListener;
    private SimpleDateFormat inSDF;
    private SimpleDateFormat outSDF;

    public ChatRoomSearchResultAdapter(Context context, List<Member> items, ChatRoomSearchResultActionListener listener) {
        mContext = context;
        mChatRooms = items;
        mListener = listener;

        // From API 24 (N) the input pattern ends with the XXX time-zone offset. Earlier versions
        // use the pattern that stops at milliseconds, and that pattern is also the fallback if the
        // platform rejects XXX with IllegalArgumentException.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            } else {
                inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            }
        } catch (IllegalArgumentException ex){
            inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }
        outSDF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    }

    @Override
    public int getItemCount() {
        // The constructor stores the list as given, so a null list counts as zero rows.
        if(mChatRooms == null){
            return 0;
        }
        return mChatRooms.size();
    }

    public void setChatRooms(List<Member> items){
        // Stores the caller's list by reference and rebinds all rows; passing null empties the
        // view through getItemCount.
        this.mChatRooms = items;
        notifyDataSetChanged();
    }

    public void addChatRooms(List<Member> items){
        // Appends to the held list in place, so a list the caller passed in grows too; no change
        // notification is sent here.
        this.mChatRooms.addAll(items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_chat_search_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.lblName.setText(mChatRooms.get(position).getShopName());
        holder.lblMemberCode.setText(mChatRooms.get(position).getMember_code());

        // A member without a shop profile image gets a fixed placeholder picture loaded from a
        // remote URL.
        if(mChatRooms.get(position).getShopProfileImage() != null){
            Picasso.with(mContext).load(mChatRooms.get(position).getShopProfileImage().getMedium()).into(holder.imgProfile);
        } else {
            Picasso.with(mContext).load("http://app.images.example:8090/resources/cover_template/o/profile_member.png").into(holder.imgProfile);
        }

        holder.btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The member is looked up by the position captured at bind time, read from the
                // list only when the button is tapped.
                mListener.onStartChat(mChatRooms.get(position));
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView lblName;
        private final ImageView btnChat;
        private final ImageView imgProfile;
        private final TextView lblMemberCode;

        public ViewHolder(View view) {
            super(view);
            lblName = (TextView)     view.findViewById(R.id.lblName);
            btnChat = (ImageView)    view.findViewById(R.id.btnChat);
            imgProfile = (ImageView)   view.findViewById(R.id.imgProfile);
            lblMemberCode = (TextView)     view.findViewById(R.id.lblMemberCode);
        }
    }

    public interface ChatRoomSearchResultActionListener{
        void onStartChat(Member member);
    }
}
