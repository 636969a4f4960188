// Stand-in for the Android support library's Fragment (not served by any registry): the
// framework's own Fragment under the support library's name.
package android.support.v4.app;

/**
 * Unlike the library's Fragment, this extends android.app.Fragment.
 */
public class Fragment extends android.app.Fragment {
}
