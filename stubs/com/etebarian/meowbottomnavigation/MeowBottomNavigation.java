// Stand-in for MeowBottomNavigation (no registry serves it): a row of icons; clicking one shows it as
// selected and calls the click listener with its model.
package com.etebarian.meowbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class MeowBottomNavigation extends LinearLayout {
    private Function1<Model, Unit> clickListener;

    public MeowBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void add(final Model model) {
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(model.icon);
        icon.setTag(model);
        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                show(model.id, true);
                if (clickListener != null) clickListener.invoke(model);
            }
        });
        addView(icon, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * enableAnimation is ignored in this stub: the selected icon only gets a light gray
     * background, while the real view animates the selection.
     */
    public void show(int id, boolean enableAnimation) {
        for (int i = 0; i < getChildCount(); i++) {
            View icon = getChildAt(i);
            icon.setSelected(((Model) icon.getTag()).id == id);
            icon.setBackgroundColor(icon.isSelected() ? Color.LTGRAY : Color.TRANSPARENT);
        }
    }

    public void setOnClickMenuListener(Function1<Model, Unit> listener) {
        clickListener = listener;
    }

    public static class Model {
        private final int id, icon;

        public Model(int id, int icon) {
            this.id = id;
            this.icon = icon;
        }

        public int getId() {
            return id;
        }
    }
}
