/*
 * Feeds a ViewPager one ImageView per bitmap in the list it was given, creating the view when the
 * pager asks for a position and removing it when the pager drops that page. The view itself is
 * returned as the page's key, which is why isViewFromObject compares by identity. The list is kept
 * by reference, so the pager notices changes to it only after notifyDataSetChanged.
 */
package galrodor.imagetotext.pdftotext;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

// One page bitmap a page of the ViewPager
public class ImagePagerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<Bitmap> bitmaps;

    public ImagePagerAdapter(Context context, ArrayList<Bitmap> bitmaps) {
        this.context = context;
        this.bitmaps = bitmaps;
    }

    @Override
    public int getCount() {
        return bitmaps.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(bitmaps.get(position));
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
