package com.melrobex.postgresqlviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsTheSavedConnections() throws Exception {
        String dataDir = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
        Files.write(Paths.get(dataDir, "url.json"), ("{\"url\":[{\"host\":\"127.0.0.1\",\"port\":5432,\"database\":\"viewer_test\","
                + "\"user\":\"viewer\",\"password\":\"viewer\",\"ssh\":0,\"ssh_host\":\"\",\"ssh_port\":22,\"ssh_user\":\"\","
                + "\"ssh_password\":\"\",\"alias\":\"Local\",\"id\":0}]}").getBytes());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView alias = list.getChildAt(0).findViewById(R.id.textView3);
        assertEquals("Local", alias.getText().toString());
    }
}
