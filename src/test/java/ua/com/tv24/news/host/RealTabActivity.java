package ua.com.tv24.news.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** Host shim: lets the real TabActivity run. */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivityGroup {
}
