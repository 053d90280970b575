/*
 * A Robolectric shadow of the package manager that fills in a MIME type before resolving or
 * listing activities for an intent. For content: URIs it asks the app's ContentResolver for that
 * type, so intent filters declared with a mimeType match as they would on a device.
 */
package ua.com.tv24.news.host;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/** Host shim: resolves a content: intent by its provider's type, as Android does. */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ContentTypeResolver extends ShadowApplicationPackageManager {

	@Implementation
	@Override
	protected ResolveInfo resolveActivity(Intent intent, int flags) {
		return super.resolveActivity(typed(intent), flags);
	}

	@Implementation
	@Override
	protected List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
		return super.queryIntentActivities(typed(intent), flags);
	}

	private static Intent typed(Intent intent) {
		// Only intents with no type and a content: URI are changed. The type goes on a copy, so
		// the caller's intent stays untyped.
		if (intent.getType() == null && intent.getData() != null && "content".equals(intent.getData().getScheme())) {
			Intent copy = new Intent(intent);
			copy.setDataAndType(intent.getData(), RuntimeEnvironment.getApplication().getContentResolver().getType(intent.getData()));
			return copy;
		}
		return intent;
	}
}
