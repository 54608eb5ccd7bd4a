// Stand-in for material-intro's navigation policy, which no registry here serves: it says whether
// the intro may leave a slide forwards (a) or backwards (b). Both are allowed unless overridden.
package d.f.a.c;

public interface d_2 {
    default boolean a(int position) {
        return true;
    }

    default boolean b(int position) {
        return true;
    }
}
