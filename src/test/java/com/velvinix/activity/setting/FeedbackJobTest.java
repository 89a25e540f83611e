/*
 * Fills the feedback form, reached through settings and help, then inspects what the stub HTTP
 * host received. The empty-content and bad-email messages are checked first. Then pickAYearEarlier
 * sets a time through the wheel dialog, and pickPictures answers the system picker with generated
 * PNGs whose widths come from width. shownPictures lays the grid out by hand so that Glide's
 * finished loads can be counted. After submit, the text, the emails, the time string and each file
 * part, in pick order, are compared with the upload.
 */
package com.velvinix.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.contrarywind.view.WheelView;
import com.velvinix.AppRun;
import com.velvinix.activity.DevListMainFragmentActivity;
import com.velvinix.wifi.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest {
    private static final String USER = "user@example.com";

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /**
     * Settings menu, help page, feedback form: empty fields get their message; a time from the
     * picker and three pictures from the system picker go up with the text to the cloud.
     */
    @Test
    public void feedbackWithPicturesReachesTheCloud() throws Exception {
        DevListMainFragmentActivity main = AppRun.launchSignedIn();
        main.findViewById(R.id.feedback_row).performClick();
        QAActivity help = AppRun.next(main, QAActivity.class);
        help.findViewById(R.id.feedback).performClick();
        FeedbackActicity form = AppRun.next(help, FeedbackActicity.class);

        form.findViewById(R.id.bottom_layout).performClick();
        assertEquals(form.getString(R.string.SZ_反馈内容不能为空), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.info_edit)).setText("The lamp turns off by itself.");
        ((EditText) form.findViewById(R.id.email_edit)).setText("not-an-address");
        form.findViewById(R.id.bottom_layout).performClick();
        // A non-empty email that is not an address is still refused, with SZ_邮件不能为空.
        assertEquals(form.getString(R.string.SZ_邮件不能为空), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.email_edit)).setText(" " + USER + " ");

        String time = pickAYearEarlier(form);
        assertEquals(time, ((TextView) form.findViewById(R.id.time_text)).getText().toString());

        pickPictures(form, 3);
        GridView grid = form.findViewById(R.id.gridView);
        // Three pictures plus the add cell make four grid items.
        assertEquals(4, grid.getAdapter().getCount());
        // Images load asynchronously, so the count is polled instead of read once.
        assertTrue(AppRun.waitFor(() -> shownPictures(grid) == 3));

        form.findViewById(R.id.bottom_layout).performClick();
        assertTrue(AppRun.waitFor(form::isFinishing));
        assertEquals(form.getString(R.string.SZ_提交成功), ShadowToast.getTextOfLatestToast());
        // Index 0 is the first feedback request the stub host recorded.
        Map<String, String> sent = AppRun.http.feedback().get(0);
        assertEquals("The lamp turns off by itself.", sent.get("feedback_content"));
        assertEquals(USER, sent.get("feedback_email"));
        assertEquals(USER, sent.get("usr_email"));
        assertEquals(time, sent.get("feedback_time"));
        // the pictures as picked, in order: each one's own width
        Map<String, byte[]> files = AppRun.http.feedbackFiles().get(0);
        for (int i = 0; i < 3; i++) {
            String part = "file" + (i + 1);
            // The parts are named file1 to file3. Because the widths differ (64, 80 and 96), they
            // show that the parts keep the order in which the pictures were picked.
            assertTrue(part, sent.get(part).endsWith(".png"));
            Bitmap picture = BitmapFactory.decodeByteArray(files.get(part), 0, files.get(part).length);
            assertEquals(part, width(i), picture.getWidth());
            assertEquals(part, 48, picture.getHeight());
        }
    }

    /** Opens the time picker, turns the year wheel back by one and confirms; returns the time shown. */
    private static String pickAYearEarlier(Activity form) {
        form.findViewById(R.id.time_picker).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The dialog's content holds one layout: child 0 is the button bar and child 1 holds the
        // five wheels.
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup wheels = (ViewGroup) layout.getChildAt(1);
        WheelView year = (WheelView) wheels.getChildAt(0);
        // The year is moved one item back from the current one, so the chosen time differs from
        // the picker's default.
        year.setCurrentItem(year.getCurrentItem() - 1);
        int[] item = new int[5];
        for (int i = 0; i < 5; i++) {
            item[i] = ((WheelView) wheels.getChildAt(i)).getCurrentItem();
        }
        // the wheels hold years from 1900, months and days from 1, hours and minutes from 0
        String time = String.format("%04d-%02d-%02d %02d:%02d", item[0] + 1900, item[1] + 1, item[2] + 1, item[3], item[4]);
        // the submit button
        ((ViewGroup) layout.getChildAt(0)).getChildAt(2).performClick();
        return time;
    }

    /**
     * Taps the add cell (the manifest's storage and camera permissions are granted) and answers
     * the system picker with that many images.
     */
    private static void pickPictures(FeedbackActicity form, int count) throws IOException {
        GridView grid = form.findViewById(R.id.gridView);
        // The add cell is the last position. The view and id passed are unused by this check,
        // which then expects a started activity for result.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The first URI creates the ClipData and later ones are appended as items, so the clip
        // keeps pick order.
        ClipData clip = null;
        for (int i = 0; i < count; i++) {
            Uri uri = Uri.fromFile(image(form, "picked" + i + ".png", width(i)));
            if (clip == null) {
                clip = ClipData.newRawUri("picked", uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        Intent result = new Intent();
        result.setClipData(clip);
        // The intent is handed back as the picker's RESULT_OK answer, as if the user had chosen
        // those files.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, result);
    }

    private static int width(int picture) {
        // Picture 0 is 64 wide, picture 1 is 80 and picture 2 is 96, so each upload can be matched
        // to its place.
        return 64 + 16 * picture;
    }

    private static File image(Activity activity, String name, int width) throws IOException {
        // All pictures are 48 high and filled with one colour, and are saved as PNG at quality 100
        // in the app's files directory.
        Bitmap bitmap = Bitmap.createBitmap(width, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(activity.getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Lays the grid out and counts the picture cells whose image Glide has set. */
    private static int shownPictures(GridView grid) {
        // Measuring and laying out at an exact 480 by 800 makes the GridView create its child
        // cells off-screen; without this getChildCount stays 0.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        int shown = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView image = grid.getChildAt(i).findViewById(R.id.img);
            // A cell counts only when its image is visible and has a drawable, so the add cell
            // must fail this test for four cells to yield 3.
            if (image.getVisibility() == View.VISIBLE && image.getDrawable() != null) {
                shown++;
            }
        }
        return shown;
    }
}
