/*
 * Feeds a RecyclerView with cards built from a list of ResultPackage records, showing each
 * record's title, description and icon, and opens its store link when a card is tapped. The
 * adapter keeps a reference to the list passed in, and both binding and click handling read it by
 * position. A tap on a card whose title equals the dummyAppTitle string only logs. Any other tap
 * first has LoadData record a hit for the package name, then sends an ACTION_VIEW intent for the
 * link.
 */
package idig.za.net.freeads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.MyViewHolder> {

    private Context mContext;
    /**
     * May be null, which getItemCount reports as zero items.
     */
    private List<ResultPackage> mPackages;
    private final static String TAG = "DynamoDb";

    public PackageAdapter(Context context, List<ResultPackage> listPackages){
        Log.i(TAG, "constructing adapter...");
        mContext = context;
        mPackages = listPackages;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView mPhotoImageView;
        public TextView mTitleTextView;
        public TextView mBlurbTextView;

        public MyViewHolder(View itemView) {
            super(itemView);
            mPhotoImageView = itemView.findViewById(R.id.iv_photo);
            mTitleTextView = itemView.findViewById(R.id.title);
            mBlurbTextView = itemView.findViewById(R.id.blurb);

            // The holder is its own click listener, so each tap reads this holder's current
            // adapter position.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int adapterPosition = getAdapterPosition();

            // getAdapterPosition gives NO_POSITION (-1) while the item's position is unknown, for
            // example just after removal; this check keeps -1 from being used as a list index.
            if(adapterPosition != RecyclerView.NO_POSITION) {
                Log.i(TAG, "selected image image google play link: " + mPackages.get(adapterPosition).getGoogle_play_link());
                String title = mPackages.get(adapterPosition).getAppTitle();

                // if it's a dummy entry (added to the cardview) just log it
                if(title.equals(mContext.getString((R.string.dummyAppTitle)))){
                    Log.i(TAG, "it's a dummy app");
                } else {

                    // if it's not a dummy app, update the hits of the real app
                    LoadData loadData = new LoadData(mContext);
                    loadData.updateHitsToAppStore(mContext, mPackages.get(adapterPosition).getPackageName());

                    Uri webpage = Uri.parse(mPackages.get(adapterPosition).getGoogle_play_link());
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    // Starts the activity only when some app can handle the URI, since
                    // startActivity with no handler throws ActivityNotFoundException.
                    if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                        mContext.startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    public PackageAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // With attachToRoot false, the RecyclerView adds the card to the parent itself.
        View cardview = inflater.inflate(R.layout.activity_glide_cardview, parent, false);

        return new MyViewHolder(cardview);

    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Log.i(TAG, "onBind....");
        ImageView imageView = holder.mPhotoImageView;

        TextView textviewTitle = holder.mTitleTextView;
        TextView textviewBlurb = holder.mBlurbTextView;
        textviewTitle.setText(mPackages.get(position).getAppTitle());
        textviewBlurb.setText(mPackages.get(position).getAppDescription());

        // Glide shows the launcher icon until the image loads. Loading into the recycled ImageView
        // lets Glide cancel any load still pending for that view's previous position.
        Glide.with(mContext)
                .load(mPackages.get(position).getApp_icon_link())
                .apply(new RequestOptions().placeholder(R.mipmap.ic_launcher))
                .into(imageView);

    }

    @Override
    public int getItemCount() {
       return (mPackages == null) ? 0 : mPackages.size();
    }


}
