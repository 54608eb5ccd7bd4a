// Stand-in for material-intro's long-click tooltip helper, which no registry here serves: a long
// click on the view shows the given string as a toast.
package d.f.a.e;

import android.view.View;
import android.widget.Toast;

public class b implements View.OnLongClickListener {
    private final int textRes;

    public b(int textRes) {
        this.textRes = textRes;
    }

    @Override
    public boolean onLongClick(View view) {
        Toast.makeText(view.getContext(), textRes, Toast.LENGTH_SHORT).show();
        return true;
    }
}
