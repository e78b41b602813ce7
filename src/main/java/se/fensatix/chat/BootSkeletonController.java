/*
 * Owns at most one BootSkeletonView, which is created when first needed, laid over the activity's
 * content, and sent render, offline, highlight and clear calls. The view field doubles as the
 * attached flag: attach() and render() create the view on demand, the forwarding methods do
 * nothing while it is null, and detach() clears it. fadeOut() animates alpha to zero over FADE_MS,
 * then removes the view and runs the callback; hideImmediately() removes it at once.
 */
package se.fensatix.chat;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Adds and retires the native skeleton as an ordinary Activity content view.
 * Fading out keeps the visual handoff soft but still quick.
 */
public final class BootSkeletonController {
  private static final long FADE_MS = 180L;

  private final Activity activity;
  private BootSkeletonView view;

  public BootSkeletonController(Activity activity) {
    this.activity = activity;
  }

  public boolean isAttached() { return view != null; }

  public void attach() {
    // Repeated calls are ignored, so render() can call this every time.
    if (view != null) return;
    view = new BootSkeletonView(activity);
    // Pad the skeleton by the system bar insets so rows are not drawn under
    // the status or navigation bars.
    ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
      Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
      v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return windowInsets;
    });
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    );
    // addContentView adds the skeleton on top of the existing content instead of replacing it.
    activity.addContentView(view, params);
  }

  public void render(BootSkeletonModel model, boolean dark, boolean offline) {
    attach();
    view.render(model, dark, offline);
  }

  public void setOffline(boolean offline) { if (view != null) view.setOffline(offline); }

  public void highlight(String rowId) { if (view != null) view.highlight(rowId); }

  public void clear() { if (view != null) view.clear(); }

  /**
   * With no view, the callback runs immediately on the calling thread. During the fade,
   * isAttached() still reports true.
   */
  public void fadeOut(Runnable afterHidden) {
    if (view == null) {
      if (afterHidden != null) afterHidden.run();
      return;
    }
    // The captured view is what the end action removes, so if a new skeleton is attached mid-fade,
    // detach() leaves the new one in the field.
    BootSkeletonView current = view;
    current.animate()
      .alpha(0f)
      .setDuration(FADE_MS)
      .withEndAction(() -> {
        detach(current);
        if (afterHidden != null) afterHidden.run();
      })
      .start();
  }

  public void hideImmediately() {
    if (view != null) detach(view);
  }

  private void detach(BootSkeletonView current) {
    ViewParent parent = current.getParent();
    if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(current);
    // The field is cleared only if it still points at the removed view.
    if (view == current) view = null;
  }
}
