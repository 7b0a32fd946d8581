/*
 * A RelativeLayout that inflates gallery_pager and shows images as swipeable pages in its
 * ViewPager. initGallery pairs each image path with a tag in a GalleryImage array, then setupPager
 * installs an adapter backed by that array. Pages are inflated lazily from getItemLayout, loaded
 * through Universal Image Loader into the view with id imgMain, and cached on their entry until
 * the pager destroys them. Tapping a page passes its tag to the GalleryListener; subclasses can
 * change the page layout or how pages are built.
 */
package it.drabevan.gogojobo.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.gogojobo.R;

public class SlideGallery extends RelativeLayout {
    public interface GalleryListener {
        void onImageClick(Object obj);
    }

    /**
     * img caches the inflated page view; it is null whenever the pager has no view for that page.
     */
    public static class GalleryImage {
        public final String imgPath;
        public final Object tag;
        public View img;

        /**
         * The tag is the path itself, so a click reports the image path.
         */
        public GalleryImage(String path) {
            imgPath = path;
            tag = path;
        }

        public GalleryImage(String path, Object tag) {
            imgPath = path;
            this.tag = tag;
        }
    }

    protected GalleryListener listener = null;
    protected GalleryImage[] imgs;
    protected LayoutInflater inflater;

    /**
     * One listener serves every page; it reads the tag that instantiateGalleryItem put on the page
     * view.
     */
    protected View.OnClickListener imageListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(listener != null)
                listener.onImageClick(v.getTag());
        }
    };

    public SlideGallery(Context context) {
        super(context);
        initView();
    }

    public SlideGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SlideGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * The inflated layout must contain a ViewPager with id pager, which setupPager looks up.
     */
    protected void initView() {
        inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.gallery_pager, this);
    }

    public void setGalleryListener(GalleryListener listener) {
        this.listener = listener;
    }

    @SuppressLint("InflateParams")
    public void initGallery(String[] images, Object[] tags, int indicatorOnR, int indicatorOffR) {
        imgs = new GalleryImage[images.length];
        for (int i = 0; i < images.length; i++)
            imgs[i] = new GalleryImage(images[i], tags[i]);

        setupPager();
    }

    @SuppressLint("InflateParams")
    protected void setupPager() {
        ((ViewPager) findViewById(R.id.pager))
                .setAdapter(new PagerAdapter() {
                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        // Each page key is the page view itself, as returned by
                        // instantiateGalleryItem.
                        return view.equals(object);
                    }

                    @Override
                    public int getCount() {
                        return imgs.length;
                    }

                    @Override
                    public void destroyItem(ViewGroup container, int position, Object object) {
                        container.removeView((View) object);
                        // Dropping the cached view makes the next visit to this page inflate it
                        // and load the image again.
                        imgs[position].img = null;
                    }

                    @Override
                    public Object instantiateItem(ViewGroup container, int position) {
                        return instantiateGalleryItem(position, container);
                    }
                });
    }

    protected int getItemLayout() {
        return R.layout.welcome_item;
    }

    protected Object instantiateGalleryItem(int position, ViewGroup container) {
        // A cached view is reused, so the image is loaded only once while the page stays alive.
        if(imgs[position].img == null) {
            View v = imgs[position].img = inflater.inflate(getItemLayout(), container, false);
            v.setTag(imgs[position].tag);
            v.setOnClickListener(imageListener);
            ImageLoader.getInstance().displayImage(imgs[position].imgPath, (ImageView)v.findViewById(R.id.imgMain));
        }
        container.addView(imgs[position].img, 0);
        // The view is returned as the page key that isViewFromObject compares against.
        return imgs[position].img;
    }

}
