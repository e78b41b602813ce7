package se.fensatix.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Skeleton cache-first inbox stack.
 *
 * <p>Holds a header (title + subtitle), an optional offline banner, a
 * {@link RecyclerView} for the row list, and an empty-state placeholder for
 * the all-empty case. The adapter renders the rows; the view owns the
 * chrome that's NOT part of the row stack (header + banner + empty).
 */
public final class BootSkeletonView extends LinearLayout {

    private final View header;
    private final View divider;
    private final TextView headerTitle;
    private final TextView headerSubtitle;
    private final View offlineBanner;
    private final ImageView offlineIcon;
    private final TextView offlineTitle;
    private final TextView offlineBody;
    private final RecyclerView list;
    private final LinearLayout empty;
    private final ImageView emptyIcon;
    private final TextView emptyTitle;
    private final TextView emptyBody;

    private final BootSkeletonAdapter adapter;

    public BootSkeletonView(@NonNull Context context) {
        super(context);
        setOrientation(VERTICAL);
        // The layout is attached to this view, so the findViewById lookups below resolve against
        // its children.
        LayoutInflater.from(context).inflate(R.layout.boot_skeleton, this, true);

        header = findViewById(R.id.boot_header);
        divider = findViewById(R.id.boot_divider);
        headerTitle = findViewById(R.id.boot_header_title);
        headerSubtitle = findViewById(R.id.boot_header_subtitle);
        offlineBanner = findViewById(R.id.boot_offline);
        offlineIcon = findViewById(R.id.boot_offline_icon);
        offlineTitle = findViewById(R.id.boot_offline_title);
        offlineBody = findViewById(R.id.boot_offline_body);
        list = findViewById(R.id.boot_list);
        empty = findViewById(R.id.boot_empty);
        emptyIcon = findViewById(R.id.boot_empty_icon);
        emptyTitle = findViewById(R.id.boot_empty_title);
        emptyBody = findViewById(R.id.boot_empty_body);

        adapter = new BootSkeletonAdapter();
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // With no item animator, resubmitted or highlighted rows update in place without the
        // default change animations.
        list.setItemAnimator(null);
    }

    /**
     * Render the model + theme + offline state. A {@code null} or empty
     * model shows the empty placeholder; the offline banner follows
     * {@code offline}.
     */
    public void render(
            @Nullable BootSkeletonModel model,
            boolean dark,
            boolean offline
    ) {
        // The palette is rebuilt on every render, so a theme switch recolors the chrome as well as
        // the rows.
        BootPalette palette = BootPalette.of(getContext(), dark);
        setBackgroundColor(palette.bg);
        header.setBackgroundColor(palette.surface);
        headerTitle.setTextColor(palette.fg);
        headerSubtitle.setTextColor(palette.fgMuted);
        divider.setBackgroundColor(palette.border);
        offlineBanner.setBackgroundColor(palette.warningSoft);
        offlineIcon.setColorFilter(palette.warning);
        offlineTitle.setTextColor(palette.fg);
        offlineBody.setTextColor(palette.fg);

        emptyIcon.setColorFilter(palette.fgSubtle);
        emptyTitle.setTextColor(palette.fg);
        emptyBody.setTextColor(palette.fgSubtle);

        // The model is passed even when it is null or empty, so rows from an earlier render are
        // replaced.
        adapter.submit(model, palette);

        // Only a model with no sections counts as empty. Sections that have no rows still show the
        // list.
        boolean modelEmpty = model == null || model.isEmpty();
        list.setVisibility(modelEmpty ? View.GONE : View.VISIBLE);
        empty.setVisibility(modelEmpty ? View.VISIBLE : View.GONE);
        if (modelEmpty) {
            emptyTitle.setText(R.string.boot_empty_all_title);
            emptyBody.setText(
                    offline ? R.string.boot_empty_all_offline_body : R.string.boot_empty_all_body);
        }

        // The banner follows offline regardless of emptiness, so it can appear together with the
        // empty placeholder.
        setOffline(offline);
    }

    /** Show/hide the offline banner. */
    public void setOffline(boolean value) {
        offlineBanner.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /** Mark a row as active and scroll it into view when present. */
    public void highlight(@Nullable String rowId) {
        adapter.highlight(rowId);
        // The highlight is applied first. The list scrolls only when the adapter reports a
        // position.
        int pos = adapter.positionOf(rowId);
        if (pos != RecyclerView.NO_POSITION) {
            list.scrollToPosition(pos);
        }
    }

    /** Wipe the children + reset to the empty placeholder (no model). */
    public void clear() {
        // The offline banner is left as it is, and the body always uses the online text.
        adapter.clear();
        list.setVisibility(GONE);
        empty.setVisibility(VISIBLE);
        emptyTitle.setText(R.string.boot_empty_all_title);
        emptyBody.setText(R.string.boot_empty_all_body);
    }
}
