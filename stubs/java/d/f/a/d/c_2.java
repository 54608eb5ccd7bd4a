// Stand-in for material-intro's slide, which no registry here serves: b() is the slide's fragment,
// a() the listener of the call-to-action button while the slide is shown (none by default).
package d.f.a.d;

import android.view.View;

import androidx.fragment.app.Fragment;

public interface c_2 {
    Fragment b();

    default View.OnClickListener a() {
        return null;
    }
}
