// Stand-in for material-intro's listener for blocked navigation, which no registry here serves:
// told the slide position and the direction (1 forwards, -1 backwards) the policy refused.
package d.f.a.c;

public interface e_2 {
    void a(int position, int direction);
}
