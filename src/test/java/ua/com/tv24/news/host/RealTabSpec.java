package ua.com.tv24.news.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host shim: lets the real TabHost.TabSpec run, so intent tabs start their activities. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
