/*
 * A swipeable image gallery with a page indicator. initializeViews inflates the pager layout and
 * finds the ViewPager and the PageIndicatorView; setImages stores a list, and updateGallery builds
 * a new GalleryAdapter over it and binds the indicator to the pager. Each page loads its image URL
 * with Glide and, when tapped, opens a full-screen viewer through ImageService at that position.
 * As the user moves through the viewer, the pager follows after a delay, so it shows the same
 * image when the viewer closes.
 */
package com.pelmemex.timbrit.ui.components;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.ImageModel;
import com.pelmemex.timbrit.services.GlideApp;
import com.pelmemex.timbrit.services.ImageService;
import com.rd.PageIndicatorView;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.util.List;

public class ViewPagerGallery extends RelativeLayout {
    public ViewPagerGallery(@NonNull Context context) {
        super(context);
        initializeViews(context);
    }

    public ViewPagerGallery(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }


    public ViewPagerGallery(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    protected void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.image_pager, this);
        // Both fields are public and assigned only here, once per construction.
        gallery = (ViewPager) findViewById(R.id.image_gallery);
        pageIndicatorView = (PageIndicatorView) findViewById(R.id.page_indicator);

    }
    public ViewPager gallery;
    public PageIndicatorView pageIndicatorView;


    List<ImageModel> images;

    GalleryAdapter adapter;
    public List<ImageModel> getImages() {
        return images;
    }

    public void setImages(List<ImageModel> images) {
        this.images = images;
        updateGallery();
    }

    public void updateGallery() {
        // A new adapter is built on every update; it holds the same list reference it is given.
        adapter = new GalleryAdapter(getContext(), images, gallery);
        gallery.setAdapter(adapter);
        // The indicator is bound after the adapter is set, so it reads the new adapter's page
        // count.
        pageIndicatorView.setViewPager(gallery);
        adapter.notifyDataSetChanged();
    }

    public final class GalleryAdapter extends PagerAdapter {


        Context mContext;
        LayoutInflater inflater;
        List<ImageModel> images;
        ViewPager viewPager;

        public GalleryAdapter(Context context, List<ImageModel> images, ViewPager viewPager) {
            mContext = context;
            this.images = images;
            this.viewPager = viewPager;
        }

        @Override
        public int getCount() {
            // The page count follows the list's size; changes to the list reach the pager only
            // through updateGallery or notifyDataSetChanged.
            return images.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the page view returned by instantiateItem, so removing it undoes the
            // addView made there.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so a page matches its key
            // only when they are the same view.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup view, final int position) {
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated with the container as parent, for its layout params, but not
            // attached, because it is added explicitly below.
            View imageLayout = inflater.inflate(R.layout.image_gallery_item, view, false);
            ImageView imageView = (ImageView) imageLayout
                    .findViewById(R.id.imageView);
            ImageModel imageModel = images.get(position);
            // centerCrop fills the page, cropping images whose shape differs from it.
            GlideApp.with(mContext).load(imageModel.getmUrl()).centerCrop().into(imageView);


            view.addView(imageLayout, 0);
            imageLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The whole list and the tapped position are passed, so the viewer opens on
                    // this image and can swipe to the others.
                    ImageService.showImages(getContext(), images, position, new ImageViewer.OnImageChangeListener() {
                        @Override
                        public void onImageChange(final int position) {

                            // The position here is the viewer's current image, not the tapped
                            // page; the 500 ms delay defers the pager move rather than making it
                            // during the viewer's change.
                            viewPager.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    viewPager.setCurrentItem(position);
                                }
                            }, 500);
                        }



                    });
                }
            });
            return imageLayout;
        }


    }
}
