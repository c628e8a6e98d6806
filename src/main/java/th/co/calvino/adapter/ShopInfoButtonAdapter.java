/*
 * Builds a single row of action buttons for one shop's page, where the buttons shown depend on
 * whether that shop is the user's own shop from MyApplication. The constructor gives each shown
 * button the next position in a fixed order and leaves the rest at -1, so totalBtn ends as the
 * item count. onBindViewHolder maps each position back to its button by comparing it with these
 * fields, then sets that button's icon, label and click action. Most clicks go to the listener,
 * but the contact-us button opens a link itself. Each button cell is sized so that five fit across
 * the screen.
 */
package th.co.calvino.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import th.co.calvino.R;
import th.co.calvino.app.MyApplication;
import th.co.calvino.model.Shop;

public class ShopInfoButtonAdapter extends RecyclerView.Adapter<ShopInfoButtonAdapter.ViewHolder> {

    // Store the context.
    private Context mContext;
    private Shop mShop;

    private onButtonClickListener mListener;

    /**
     * Counts buttons as they are given positions; its value once the constructor ends is what
     * getItemCount returns.
     */
    private int totalBtn = 0;
    /**
     * Each BTN_ value is the adapter position of that button in this adapter, or -1 when it is not
     * shown.
     */
    public int BTN_SHOP = -1;
    public int BTN_DETAIL = -1;
    public int BTN_FAVORITE = -1;
    public int BTN_ECOSYSTEM = -1;
    /**
     * Copy-link is never given a position here, so its branch in onBindViewHolder never matches.
     */
    public int BTN_COPY_LINK = -1;
    public int BTN_POST = -1;
    public int BTN_CALL = -1;
    public int BTN_CHAT = -1;
    public int BTN_BS = -1;

    public ShopInfoButtonAdapter(Context context, Shop shop, onButtonClickListener listener){
        this.mContext = context;
        this.mShop = shop;

        // The order of these assignments sets the order of the buttons. Shop, detail and post
        // always take positions 0, 1 and 2.
        BTN_SHOP = totalBtn++;
        BTN_DETAIL = totalBtn++;
        BTN_POST = totalBtn++;

        // For the user's own shop this gives favorite 3, ecosystem 4 and contact-us 5. For any
        // other shop it gives ecosystem 3, call 4 and chat 5. Either way totalBtn ends at 6.
        if(shop.getId() == MyApplication.getInstance().getShop().getId())
            BTN_FAVORITE = totalBtn++;
        else
            BTN_FAVORITE = -1;

        BTN_ECOSYSTEM = totalBtn++;

        //Same Shop
        if(mShop.getId() == MyApplication.getInstance().getShop().getId()){
            BTN_BS = totalBtn++;
            BTN_CALL = -1;
            BTN_CHAT = -1;
        }
        //Not Same Shop
        else{
            BTN_BS = -1;
            BTN_CALL = totalBtn++;
            BTN_CHAT = totalBtn++;
        }

        //Initialize Listener
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_shop_info_button, parent, false);

        DisplayMetrics dm = new DisplayMetrics();
        // mContext must be an Activity, since it is cast to one to read the screen width in
        // pixels.
        WindowManager windowManager = ((Activity)mContext).getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;

        ViewHolder holder = new ViewHolder(view);
        Log.i("TAG_DEBUG_SIZE", "WIDTH: " + screenWidth);

        // Fit five buttons across the screen width minus 32dp
        float _32dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, mContext.getResources().getDisplayMetrics());
        ViewGroup.LayoutParams layoutParams = holder.rootView.getLayoutParams();
        // For example, a 1080-pixel-wide screen at density 3 makes 32dp equal 96 pixels, and each
        // cell is (1080 - 96) / 5 = 196 pixels wide after integer division.
        layoutParams.width = (screenWidth - ((int) _32dp)) / 5;
        holder.rootView.setLayoutParams(layoutParams);

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions are matched against this adapter's fields, so a -1 field never matches any
        // position.
        if(position == BTN_SHOP) {
            holder.img.setImageResource(R.drawable.icon_shop_btn_shop);
            holder.lbl.setText(mContext.getString(R.string.shop));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener == null) return;
                    mListener.onProduct();
                }
            });
        }
        else if(position == BTN_BS) {
            holder.img.setImageResource(R.drawable.icon_shop_contactus);
            holder.lbl.setText(mContext.getString(R.string.contact_us));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://line.me/ti/p/~@sampleshop"));
                    mContext.startActivity(intent);
                }
            });
        }
        else if(position == BTN_COPY_LINK) {
            holder.img.setImageResource(R.drawable.icon_shop_btn_link);
            holder.lbl.setText(mContext.getString(R.string.recommend_link));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String text = "https://line.me/ti/p/~@sampleshop";
                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("invite_link", text);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(mContext, R.string.recommedation_link_has_been_copied, Toast.LENGTH_SHORT).show();
                }
            });
        }
        else if(position == BTN_POST) {
            holder.img.setImageResource(R.drawable.icon_shop_btn_post);
            holder.lbl.setText(mContext.getString(R.string.post));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener==null) return;
                    mListener.onPost();
                }
            });
        }
        else if(position == BTN_DETAIL){
            holder.img.setImageResource(R.drawable.icon_shop_btn_detail);
            holder.lbl.setText(mContext.getString(R.string.detail));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener == null)   return;
                    mListener.onDetail();
                }
            });
        }
        else if(position == BTN_ECOSYSTEM){
            holder.img.setImageResource(R.drawable.icon_shop_btn_ecosystem);
            holder.lbl.setText(mContext.getString(R.string.clip_video));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener == null)   return;
                    mListener.onEcosystem();
                }
            });
        }
        else if(position == BTN_FAVORITE){
            holder.img.setImageResource(R.drawable.icon_shop_btn_fav_shop);
            holder.lbl.setText(mContext.getString(R.string.favorite));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener == null)   return;
                    mListener.onFavorite();
                }
            });
        }
        else if(position == BTN_CALL){
            holder.img.setImageResource(R.drawable.icon_shop_btn_call);
            holder.lbl.setText(mContext.getString(R.string.contact));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener == null)   return;
                    mListener.onCall();
                }
            });
        }
        else if(position == BTN_CHAT){
            holder.img.setImageResource(R.drawable.icon_shop_btn_chat);
            holder.lbl.setText(mContext.getString(R.string.chat));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener == null)   return;
                    mListener.onChat();
                }
            });
        }
    }

    /**
     * Each method stands for one button. The listener may be null, and every button that calls it
     * checks for null first.
     */
    public interface onButtonClickListener {
        void onProduct();
        void onTrustWallet();
        void onEcosystem();
        void onDetail();
        void onFavorite();

        void onPost();
        void onFavShops();
        void onFavProducts();

        void onCall();
        void onChat();
    }

    @Override
    public int getItemCount() {
        // totalBtn is fixed once the constructor ends, so the number of buttons does not change
        // while the adapter lives.
        return totalBtn;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * rootView is the cell whose width onCreateViewHolder sets from the screen width.
         */
        public View rootView;
        public ImageView img;
        public TextView lbl;

        public ViewHolder(View view) {
            super(view);
            this.rootView = view.findViewById(R.id.rootView);
            this.img = view.findViewById(R.id.img);
            this.lbl = view.findViewById(R.id.lbl);
        }
    }
}
