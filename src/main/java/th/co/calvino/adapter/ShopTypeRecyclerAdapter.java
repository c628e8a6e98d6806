/*
 * Shows a list of shop types, each as a name and an image loaded with Picasso, and reports the
 * tapped ShopType to an optional listener. The list is kept as given and may be null, which is
 * treated as empty.
 */
package th.co.calvino.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import th.co.calvino.R;
import th.co.calvino.model.ShopType;

public class ShopTypeRecyclerAdapter extends RecyclerView.Adapter<ShopTypeRecyclerAdapter.ViewHolder> {
    private Context mContext;
    private List<ShopType> mShopTypes;
    private OnItemClickListener mListener;

    public ShopTypeRecyclerAdapter(Context context, List<ShopType> shopTypes, OnItemClickListener listener) {
        this.mContext = context;
        this.mShopTypes = shopTypes;
        this.mListener = listener;
    }

    @Override
    public ShopTypeRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_shop_type, parent, false);
        return new ShopTypeRecyclerAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // shopType is captured by the click listener below. A new listener is set on each bind, so
        // a reused row reports the type it currently shows.
        final ShopType shopType = mShopTypes.get(position);
        holder.lbl.setText(shopType.getName());
        Picasso.with(mContext).load(shopType.getImage()).into(holder.img);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null)
                    mListener.onItemClick(shopType);
            }
        });
    }

    @Override
    public int getItemCount(){
        // A null list gives zero rows rather than failing.
        if(mShopTypes != null)
            return mShopTypes.size();
        return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        public ImageView img;
        public TextView lbl;

        public ViewHolder(View view){
            super(view);
            this.img = view.findViewById(R.id.img);
            this.lbl = view.findViewById(R.id.lbl);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ShopType type);
    }
}
