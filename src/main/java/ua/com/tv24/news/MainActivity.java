/*
 * Android activity that shows the Flutter UI, inheriting all behavior unchanged.
 */
package ua.com.tv24.news;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Empty body, so FlutterActivity's defaults run every lifecycle step.
 */
public final class MainActivity extends FlutterActivity {
}
