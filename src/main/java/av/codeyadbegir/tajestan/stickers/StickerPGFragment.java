/*
 * Shows one sticker category as a three-column grid and reports taps to the host activity.
 * newInstance stores the category number and sticker count in the arguments, and onCreate copies
 * them into fields. onCreateView then decodes every sticker asset at 160×160 sampling and hands
 * the list to the inner adapter. A tap reloads the same asset through
 * Common.loadBitmapImageFromAsset and passes the result to the StickerClickListener captured in
 * onAttach. Assets are addressed as stickers/c_<category>/<n>.png, with n counting from 1.
 */
package av.codeyadbegir.tajestan.stickers;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import av.codeyadbegir.tajestan.R;
import av.codeyadbegir.tajestan.utils.Common;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StickerPGFragment extends Fragment {

    private int spanCount = 3; // 3 columns

    private GridLayoutManager gridLayoutManager;
    private StickerClickListener stickerClickListener;

    /**
     * Category number, which names the asset folder, and how many numbered files it holds; both
     * are 0 until onCreate reads the arguments.
     */
    private int categories, stickersCount;

    public static final String STICKER_CATEGORIES = "STICKER_CATEGORIES";
    public static final String STICKER_COUNT = "STICKER_COUNT";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement StickerClickListener. If it does not, attaching
            // fails with a ClassCastException that names the activity.
            stickerClickListener = (StickerClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement StickerClickListener");
        }
    }

    /**
     * Values travel through the arguments Bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static StickerPGFragment newInstance(int categories, int stickersCount) {
        Bundle args = new Bundle();
        args.putInt(STICKER_CATEGORIES, categories);
        args.putInt(STICKER_COUNT, stickersCount);
        StickerPGFragment fragment = new StickerPGFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay 0, so initStickerList yields an empty list and the
        // grid shows no cells.
        if (getArguments() != null) {
            categories = getArguments().getInt(STICKER_CATEGORIES);
            stickersCount = getArguments().getInt(STICKER_COUNT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_sticker_emoji_dialog, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.rvEmoji);
        gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);
        // Every thumbnail is decoded here before the adapter is set, so opening a page costs
        // stickersCount asset reads.
        recyclerView.setAdapter(new StickerPGFragmentAdapter(initStickerList()));
        return view;
    }

    public class StickerPGFragmentAdapter extends RecyclerView.Adapter<StickerPGFragmentAdapter.ViewHolder> {
        List<Bitmap> stickerList;


        public StickerPGFragmentAdapter(List<Bitmap> stickerList) {
            this.stickerList = stickerList;
        }

        @NonNull
        @Override
        public StickerPGFragmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.row_sticker, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.imgSticker.setImageBitmap(stickerList.get(position));
        }

        // total number of cells
        @Override
        public int getItemCount() {
            return stickerList.size();
        }


        // stores and recycles views as they are scrolled off screen
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imgSticker;

            ViewHolder(View itemView) {
                super(itemView);
                imgSticker = itemView.findViewById(R.id.imgSticker);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (stickerClickListener != null) {
                            // Grid index 0 maps to file 1, so a tap on the fifth cell (layout
                            // position 4) loads stickers/c_<category>/5.png.
                            stickerClickListener.onStickerClick(getBitmapFromAsset(getContext(),
                                    "stickers/c_" + categories + "/" + (getLayoutPosition() + 1) + ".png"));
                        }
                    }
                });
            }
        }

    }

    private List<Bitmap> initStickerList() {
        List<Bitmap> bitmapList = new ArrayList<>();
        // Counts from 1 to match the asset file names; list index i-1 holds file i.
        for (int i = 1; i <= stickersCount; i++) {
            bitmapList.add(getBitmapFromAsset(160, 160, getContext(), "stickers/c_" + categories + "/" + i + ".png"));
        }
        return bitmapList;
    }

    /**
     * Decodes the asset sampled to the requested size. When the file cannot be opened, it logs the
     * error and returns null, and that null fills the sticker's slot in the list.
     */
    private Bitmap getBitmapFromAsset(int reqWidth, int reqHeight, Context context, String strName) {
        AssetManager assetManager = context.getAssets();
        InputStream istr;
        try {
            istr = assetManager.open(strName);
            return Common.decodeSampledBitmap(istr, reqWidth, reqHeight);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads the asset without size arguments, used for the bitmap delivered on a tap.
     */
    private Bitmap getBitmapFromAsset(Context context, String strName) {
        return Common.loadBitmapImageFromAsset(context, strName);
    }
}
