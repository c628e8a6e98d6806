/*
 * Checks that the sign-up and coin registration screens each load their page into the WebView,
 * matched by the path at the end of the last loaded URL.
 */
package th.co.calvino;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebPagesTest extends AppTestBase {

    @Test
    public void signUpAndCoinRegistrationLoadTheirPages() {
        WebView signUp = Robolectric.buildActivity(SignUpWebActivity.class).setup().get().findViewById(R.id.webView);
        assertTrue(shadowOf(signUp).getLastLoadedUrl().endsWith("/authen/register"));
        WebView coin = Robolectric.buildActivity(RegisterCoinActivity.class).setup().get().findViewById(R.id.webView);
        assertTrue(shadowOf(coin).getLastLoadedUrl().endsWith("/Form2.php"));
    }
}
