package th.co.calvino;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stub.StubServer;
import th.co.calvino.app.MyApplication;
import th.co.calvino.helper.StringHelper;
import th.co.calvino.model.Member;
import th.co.calvino.model.ServiceError;
import th.co.calvino.model.Shop;

/**
 * Runs the app under Robolectric against the stub server, started once in this process on the
 * port the app's api_base_url names and reset before every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Shared by every test in this process. It is started on first use and only reset after that,
     * so a test that stops it must set it back to null for the next test to start a new one.
     */
    protected static StubServer server;

    @Before
    public void resetServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (server == null) {
            // The port comes from the app's own base URL so the app's calls reach the stub.
            // Uri.getPort gives -1 when the URL names no port.
            server = StubServer.start(Uri.parse(context.getString(R.string.api_base_url)).getPort());
        }
        // Clears whatever earlier tests changed on the server, such as a reset password.
        server.reset();
        // A device signs every installed package; SignInActivity logs the signature's hash.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("00")};
    }

    /** Answers to this test's calls must not reach the next test. */
    @After
    public void stopRequests() {
        // The filter accepts every request, so no late answer is delivered into the next test's
        // activities; stop then halts the queue's dispatch threads.
        MyApplication.getInstance().getRequestQueue().cancelAll(request -> true);
        MyApplication.getInstance().getRequestQueue().stop();
    }

    /** Runs the main looper until the condition holds; the server answers on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds. Each pass runs queued main-thread work, such as delivering
        // server answers, before testing the condition.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A short pause lets the server threads make progress instead of spinning.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checks once more after the deadline, so a condition that became true at the very end
        // still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the main looper until every server call the app made has been answered. */
    public static void settle() {
        try {
            // Reads Volley's private set of requests that have not yet finished. A renamed field
            // surfaces as a RuntimeException here.
            Field field = RequestQueue.class.getDeclaredField("mCurrentRequests");
            field.setAccessible(true);
            Set<?> requests = (Set<?>) field.get(MyApplication.getInstance().getRequestQueue());
            waitFor(() -> {
                // Volley's threads change the set while holding its own lock, so it is read under
                // that lock.
                synchronized (requests) {
                    return requests.isEmpty();
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Signs in through the model as SignInActivity does and keeps the session. */
    public static Member signIn(String memberCode, String password) {
        // Holds either the Member or the ServiceError, so the wait below ends on failure as well
        // as success.
        final Object[] result = new Object[1];
        Member.signinWithMemberCode(MyApplication.getInstance(), memberCode, StringHelper.SHA1("BS" + password),
                new Member.OnMemberAndShopInfoResultListener() {
                    @Override
                    public void onResponse(Member member, Shop shop) {
                        MyApplication.getInstance().setMember(member);
                        MyApplication.getInstance().setShop(shop);
                        MyApplication.API_TOKEN = member.getSession();
                        result[0] = member;
                    }

                    @Override
                    public void onError(ServiceError e) {
                        result[0] = e;
                    }
                });
        waitFor(() -> result[0] != null);
        // A failed sign-in ends in a ClassCastException here rather than returning null.
        return (Member) result[0];
    }

    /** Signs in and opens the portal, whose first tab is Home. */
    public static PortalActivity openPortal(String memberCode, String password) {
        signIn(memberCode, password);
        PortalActivity activity = Robolectric.buildActivity(PortalActivity.class).setup().get();
        // A condition that is already true runs the main looper exactly once, letting work posted
        // during setup run.
        waitFor(() -> true);
        return activity;
    }

    public static Fragment currentFragment(PortalActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Every text shown in the dialog opened last, or "" when none is showing. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        // Each visible text is followed by a newline.
        return texts(dialog.getWindow().getDecorView());
    }

    /** Clicks the view showing exactly this text in the dialog opened last. */
    public static void clickDialogButton(String text) {
        // Needs a dialog to have been opened, or getLatestDialog gives null.
        View button = findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertTrue("no button " + text, button != null);
        button.performClick();
        waitFor(() -> true);
    }

    /**
     * A row the adapter makes for the first position and binds to each position in turn, as a
     * list reusing it would; before each new bind its empty pictures are filled, as if loaded.
     */
    @SuppressWarnings("unchecked")
    public static View boundRow(RecyclerView.Adapter adapter, Context context, int... positions) {
        // Every position is bound into a holder made for the first position's view type, so all
        // positions should share that type. The FrameLayout only serves as the parent while
        // inflating.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(context), adapter.getItemViewType(positions[0]));
        adapter.onBindViewHolder(holder, positions[0]);
        for (int i = 1; i < positions.length; i++) {
            List<View> all = new ArrayList<>();
            collect(holder.itemView, all);
            for (View v : all) {
                // A 1x1 bitmap stands for a loaded picture, so a test can see whether the next
                // bind clears or replaces it.
                if (v instanceof ImageView && ((ImageView) v).getDrawable() == null) {
                    ((ImageView) v).setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                }
            }
            adapter.onBindViewHolder(holder, positions[i]);
        }
        return holder.itemView;
    }

    /** The bitmap that the image view with this id in row shows, or null. */
    public static Bitmap shownBitmap(View row, int id) {
        Drawable drawable = ((ImageView) row.findViewById(id)).getDrawable();
        // Expects a BitmapDrawable; any other drawable fails the cast.
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        List<View> all = new ArrayList<>();
        collect(view, all);
        for (View v : all) {
            // isShown also needs the view to be attached to a window, so a detached row yields "".
            if (v instanceof TextView && v.isShown()) {
                sb.append(((TextView) v).getText()).append('\n');
            }
        }
        return sb.toString();
    }

    public static View findByText(View root, String text) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) {
            // Exact match, hidden views included; the first hit in depth-first order wins.
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                return v;
            }
        }
        return null;
    }

    /**
     * Depth-first, parent before its children, with the root itself included.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
