package app.chat.ui2;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.StubRule;
import app.resources.IdRes;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;

@RunWith(RobolectricTestRunner.class)
public class ArticlesHomeTest {
    @Rule
    public StubRule stub = new StubRule();

    @Test
    public void homeListsTheCategoriesOfTheService() throws Exception {
        ArticlesActivity activity = Robolectric.buildActivity(ArticlesActivity.class).setup().get();
        RecyclerView list = activity.findViewById(IdRes.recyclerView);
        StubRule.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 800);
        TextView first = list.getChildAt(0).findViewById(IdRes.listValueText);
        assertEquals("Getting started", first.getText().toString());
    }
}
