// Stand-in for material-intro's IntroActivity, which no registry here serves: a pager of slides
// with a back button (g), a call-to-action button and a next button. Subclasses add slides through
// h.f(slide) and steer the buttons through the fields below, then call r(), s() or t() to show
// them. The pager, next and call-to-action views carry the ids mi_pager, mi_button_next and
// mi_button_cta of the app's resources.
package d.f.a.c;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.heinrichreimersoftware.materialintro.view.FadeableViewPager;

import d.f.a.d.c_2;

import java.util.ArrayList;
import java.util.List;

public class a extends AppCompatActivity {
    public FadeableViewPager c;
    public Adapter h;
    /** Back button. */
    public ImageButton g;
    /** Full screen; read by onCreate. */
    public boolean l = true;
    /** Whether the call-to-action button shows. */
    public boolean m;
    /** Back button function: 1 goes to the previous slide, 0 skips to the last one. */
    public int o = 1;
    /** Next button function: 1 goes to the next slide, 2 also finishes after the last one. */
    public int p = 1;
    /** Navigation policy; null allows every move. */
    public d_2 q;
    /** Told of every move that the policy blocks. */
    public final List<e_2> r = new ArrayList<>();
    /** String resource of the call-to-action label; 0 hides the button. */
    public int s;
    private ImageButton nextButton;
    private Button ctaButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (l) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        c = new FadeableViewPager(this);
        c.setId(id("mi_pager"));
        root.addView(c, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(this);
        g = new ImageButton(this);
        g.setImageResource(android.R.drawable.ic_media_previous);
        bar.addView(g);
        TextSwitcher cta = new TextSwitcher(this);
        cta.setId(id("mi_button_cta"));
        ctaButton = new Button(this);
        cta.addView(ctaButton);
        bar.addView(cta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nextButton = new ImageButton(this);
        nextButton.setId(id("mi_button_next"));
        nextButton.setImageResource(android.R.drawable.ic_media_next);
        bar.addView(nextButton);
        root.addView(bar);
        setContentView(root);

        h = new Adapter();
        c.setAdapter(h);
        c.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                update();
            }
        });
        g.setOnClickListener(v -> {
            if (o == 0) {
                c.setCurrentItem(h.getCount() - 1);
            } else {
                o();
            }
        });
        nextButton.setOnClickListener(v -> m());
        ctaButton.setOnClickListener(v -> {
            int position = c.getCurrentItem();
            View.OnClickListener listener = position < h.getCount() ? k(position).a() : null;
            if (listener != null) {
                listener.onClick(v);
            }
        });
        update();
    }

    private int id(String name) {
        int id = getResources().getIdentifier(name, "id", getPackageName());
        return id != 0 ? id : View.generateViewId();
    }

    private void update() {
        l();
        r();
        s();
        t();
    }

    private void blocked(int position, int direction) {
        for (e_2 listener : new ArrayList<>(r)) {
            listener.a(position, direction);
        }
    }

    /** The slide at the given position. */
    public c_2 k(int position) {
        return h.a.get(position);
    }

    /** Lets the pager be swiped only in the directions the policy allows from the current slide. */
    public void l() {
        int position = c.getCurrentItem();
        c.setSwipeLeftEnabled(q == null || q.a(position));
        c.setSwipeRightEnabled(q == null || q.b(position));
    }

    /** Next slide; after the last one, finishes when the next button's function is 2. */
    public void m() {
        int position = c.getCurrentItem();
        if (q != null && !q.a(position)) {
            blocked(position, 1);
        } else if (position < h.getCount() - 1) {
            c.setCurrentItem(position + 1, true);
        } else if (p == 2) {
            // Finishes at once here, whereas material-intro first fades the intro out through the
            // pager's extra page.
            finish();
        }
    }

    /** Previous slide. */
    public void o() {
        int position = c.getCurrentItem();
        if (q != null && !q.b(position)) {
            blocked(position, -1);
        } else if (position > 0) {
            c.setCurrentItem(position - 1, true);
        }
    }

    /** Shows the back button where it has somewhere to go. */
    public void r() {
        int position = c.getCurrentItem();
        boolean show = o == 0 ? position < h.getCount() - 1 : position > 0;
        g.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /** Shows the next button where it has something to do. */
    public void s() {
        boolean show = c.getCurrentItem() < h.getCount() - 1 || p == 2;
        nextButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /** Shows the call-to-action button with label s while m is set. */
    public void t() {
        boolean show = m && s != 0;
        if (show) {
            ctaButton.setText(s);
        }
        ctaButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** The slides (a) and their fragments, one page each. */
    public class Adapter extends FragmentPagerAdapter {
        public final List<c_2> a = new ArrayList<>();

        Adapter() {
            super(getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /** Adds a slide at the end. */
        public void f(c_2 slide) {
            a.add(slide);
            notifyDataSetChanged();
            update();
        }

        @Override
        public Fragment getItem(int position) {
            return a.get(position).b();
        }

        @Override
        public int getCount() {
            return a.size();
        }
    }
}
